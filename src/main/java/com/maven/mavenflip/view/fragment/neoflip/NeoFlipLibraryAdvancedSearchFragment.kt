/*
 * Shows an advanced search form for the library. The period radio group switches between a
 * single-day entry and a date range, and a book spinner is filled from LibraryViewModel. On
 * search, sendSearch gathers the text fields, dates, selected book and sort order into a
 * LibraryAdvancedBag. That bag goes to a new NeoFlipLibraryFragment as the serializable
 * "advancedBag" argument, placed through NeoFlipMainActivity.setContainer. The host activity must
 * be NeoFlipMainActivity, since both navigation paths cast to it.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.LibraryAdvancedBag
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.extension.transformIntoDatePicker
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.viewmodel.LibraryViewModel

import java.util.Date

class NeoFlipLibraryAdvancedSearchFragment: Fragment() {

    /**
     * Kept in a field so onDestroy can remove it; onViewCreated also ties it to the view
     * lifecycle.
     */
    var callback: OnBackPressedCallback? = null

    override fun onDestroy() {
        super.onDestroy()
        callback?.remove()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_neo_flip_library_advanced_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListeners()
        loadData()

        (requireActivity() as NeoFlipMainActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Enabled from the start, so back press replaces this screen with a NeoFlipLibraryFragment
        // that has no arguments, meaning no advanced filters.
        callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                (requireActivity() as NeoFlipMainActivity).setContainer(NeoFlipLibraryFragment())
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this.viewLifecycleOwner, callback!!)
    }

    private fun setListeners() {

        val rgPeriod = requireView().findViewById<RadioGroup>(R.id.radioGroupPeriod)
        // The checked button's tag picks the layout: "1" shows the day grid and "0" shows the
        // range grid. sendSearch later reads layoutDay's visibility to choose which date inputs to
        // parse, so this listener sets the date mode.
        rgPeriod?.setOnCheckedChangeListener { _, checkedId ->
            val rbSelected = rgPeriod.findViewById<View>(checkedId) as RadioButton
            requireView().findViewById<GridLayout>(R.id.layoutDay)?.visibility =
                if(rbSelected.tag == "1") View.VISIBLE else View.GONE
            requireView().findViewById<GridLayout>(R.id.layoutPeriod)?.visibility =
                if(rbSelected.tag == "0") View.VISIBLE else View.GONE
        }

        // Both range fields use dd/MM/yyyy, the same shape the day branch builds before calling
        // DateUtil.getDate.
        requireView().findViewById<EditText>(R.id.txtDate1)?.transformIntoDatePicker(requireContext(), "dd/MM/yyyy")
        requireView().findViewById<EditText>(R.id.txtDate2)?.transformIntoDatePicker(requireContext(), "dd/MM/yyyy")

        requireView().findViewById<Button>(R.id.btnSearch)?.apply {
            setOnClickListener {
                sendSearch()
            }
            setTextColor(ContextCompat.getColor(requireContext(), R.color.neoFlipCorHintBotaoPadrao))
        }

        // sendSearch maps position 0 to "asc" and any other position to "desc", so this list order
        // must stay matched to that mapping.
        requireView().findViewById<Spinner>(R.id.spinnerOrder)?.apply {
            adapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_item,
                listOf("Mais antigas", "Mais Recentes")
            )
        }
    }

    private fun sendSearch() {

        // The four fields are read in a fixed order: all words, exact phrase, any words, none
        // words. Empty strings are kept, so each position in the bag's list always means the same
        // field.
        val searchWords = mutableListOf<String>()
        val lstSearchEditTexts = arrayListOf(
            requireView().findViewById<EditText>(R.id.txtAllWords),
            requireView().findViewById<EditText>(R.id.txtPhraseMatch),
            requireView().findViewById<EditText>(R.id.txtAnyWords),
            requireView().findViewById<EditText>(R.id.txtNoneWords)
        )

        for (editText in lstSearchEditTexts) {
            editText?.apply{
                searchWords.add(this.text.toString())
            }
        }

        var startDate: Date? = null
        var endDate: Date? = null
        var book: String? = null

        // In day mode, day, month and year must all be non-empty. Each part is left-padded to two
        // digits, so day 5, month 3 and year 2021 give "05/03/2021". Start and end are the same
        // date, so the search covers one day.
        if(requireView().findViewById<GridLayout>(R.id.layoutDay)?.visibility == View.VISIBLE) {
            val day = requireView().findViewById<EditText>(R.id.txtDay)
            val month = requireView().findViewById<EditText>(R.id.txtMonth)
            val year = requireView().findViewById<EditText>(R.id.txtYear)

            if(day != null
                && month != null
                && year != null
                && !day.text.isNullOrEmpty()
                && !month.text.isNullOrEmpty()
                && !year.text.isNullOrEmpty()) {

                    startDate = DateUtil.Companion.getDate(day.text.padStart(2, '0').toString() +
                            "/" + month.text.padStart(2, '0') +
                            "/" + year.text.padStart(2, '0'))
                endDate = startDate
            }
        }else {
            val txtDate1 = requireView().findViewById<EditText>(R.id.txtDate1)
            if(txtDate1 != null && !txtDate1.text.isNullOrEmpty())
                startDate = DateUtil.Companion.getDate(txtDate1.text.toString())

            val txtDate2 = requireView().findViewById<EditText>(R.id.txtDate2)
            if(!txtDate2.text.isNullOrEmpty())
                endDate = DateUtil.Companion.getDate(txtDate2.text.toString())
        }

        val spinnerBooks = requireView().findViewById<Spinner>(R.id.spinnerBooks)
        // Position 0 is the "all" entry added in loadData, so it leaves book null.
        if(spinnerBooks != null && spinnerBooks.selectedItemPosition > 0)
            book = spinnerBooks.selectedItem as String

        // The joined text is empty only when every text field is empty. If there is also no date
        // and no book, a toast is shown and no navigation happens.
        if(searchWords.joinToString("") { it }.isEmpty()
            && startDate == null
            && endDate == null
            && book == null) {
            Toast.makeText(requireContext(), "Preencha algum filtro", Toast.LENGTH_LONG).show()
        }else {

            // The order stays empty if the order spinner is not found in the view.
            var order = ""
            requireView().findViewById<Spinner>(R.id.spinnerOrder)?.apply {
                order = if(selectedItemPosition == 0) "asc" else "desc"
            }

            val advancedBag = LibraryAdvancedBag(
                searchWords.toList(),
                order,
                startDate,
                endDate,
                book
            )
            (requireActivity() as NeoFlipMainActivity).setContainer(NeoFlipLibraryFragment().apply {
                arguments = Bundle().apply { putSerializable("advancedBag", advancedBag) }
            })
        }
    }

    private fun loadData() {

        // The cd string resource decides which book list getBooks asks for.
        val cdCode = requireContext().getString(R.string.cd)

        // The factory's create is called directly, so this instance is not stored in a
        // ViewModelStore and a new one is made on each loadData call.
        ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
            .create(LibraryViewModel::class.java)
            .getBooks(cdCode)
            .observe(viewLifecycleOwner) {

                // A null result is treated as a failed load. A toast is shown and the book spinner
                // gets no adapter.
                if (it != null) {
                    val books = it.map { f -> f.name }.toMutableList()
                    requireView().findViewById<Spinner>(R.id.spinnerBooks)?.apply {
                        // The "all" entry is inserted at index 0, which shifts the real books up
                        // by one; sendSearch relies on this to treat position 0 as no book filter.
                        books.add(0, "Todos os Cadernos/Editorias")

                        adapter = ArrayAdapter(
                            requireContext(),
                            android.R.layout.simple_spinner_item,
                            books
                        )
                    }
                } else {
                    Toast.makeText(
                        requireContext(),
                        "Não foi possível buscar os cadernos",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
    }
}
