/*
 * Shows a grid of issues for one year, optionally narrowed to one month, chosen with two spinners.
 * On each resume the spinners are rebuilt and createRecycler queries IssueViewModel for the
 * selected year; when the LiveData delivers, the list is filtered by month and passed to loadGrid,
 * which builds a fresh adapter. loadCompactSearch hides the filter and shows search results,
 * keeping the earlier grid list in listBack, and reloadDefault shows the filter again and puts
 * that list back. Tapping an issue opens the edition or the login screen, and the favourite icon
 * toggles a stored favourite.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.util.extension.observeOnce
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipHomeAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class NeoFlipListEditionAllFragment : Fragment(), AdapterView.OnItemSelectedListener {

    /**
     * Grid list from before a compact search; null means no search is active or no grid existed
     * when it started.
     */
    private var listBack: List<Issue>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Phones are locked to portrait, so getSpanCount only has to check orientation on tablets.
        requireActivity().requestedOrientation =  if (DeviceUtil.isTablet(requireContext())) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        return inflater.inflate(R.layout.fragment_neo_flip_list_edition_all, container, false)
    }

    override fun onResume() {
        super.onResume()
        loadView()
    }

    /**
     * When listBack is null the grid keeps the search results, even though the filter is visible
     * again.
     */
    fun reloadDefault() {
        val layout : LinearLayout? = requireView().findViewById(R.id.layoutFilter)
        if (layout != null) {
            layout.visibility = VISIBLE
        }
        if (listBack != null) {
            loadGrid(listBack!!)
        }
        // Cleared so the next loadCompactSearch saves the grid as it is then.
        listBack = null
    }

    /**
     * Queries again with the current spinner selections, without rebuilding the spinners.
     */
    fun reload() {
        createRecycler()
    }

    fun loadCompactSearch(listIssue: List<Issue>) {
        val layout : LinearLayout? = requireView().findViewById(R.id.layoutFilter)
        if (layout != null) {
            layout.visibility = GONE
        }
        val recyclerView : RecyclerView? = requireView().findViewById(R.id.recyclerAll)
        if (recyclerView != null) {
            if (recyclerView.adapter != null && listBack == null) {
                // Only saved if a grid was already built, and by the first of several searches, so
                // reloadDefault restores the grid from before them.
                listBack = (recyclerView.adapter as NeoFlipHomeAdapter).lstIssue
            }
            loadGrid(listIssue)
        }
    }

    private fun loadView() {
        createSpinnerYear()
        createSpinnerMonth()
        createRecycler()
    }

    /**
     * Columns: 7 on a landscape tablet, 5 on a portrait tablet, 3 on a phone; read on every
     * loadGrid call.
     */
    private fun getSpanCount(): Int {
        val isTablet = DeviceUtil.isTablet(requireContext())
        val spanCount: Int = if (isTablet) {
            val orientation = this.resources.configuration.orientation
            val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
            if ( isLandscape ) 7 else 5
        } else {
            3
        }

        return spanCount
    }

    /**
     * Only the access value is lowercased, so the resource string matches only if it is already
     * lowercase.
     */
    private fun isFree(issue: Issue): Boolean {
        return issue.acesso.lowercase(Locale.getDefault()) == getString(R.string.type_access_free)
    }

    /**
     * With an empty start year the spinner keeps its previous adapter, if any; a non-numeric value
     * makes toInt throw.
     */
    private fun createSpinnerYear() {
        val anoInicial = this.resources.getString(R.string.filtro_ano_inicial)
        if (anoInicial.isNotEmpty()) {
            val years = ArrayList<String>()
            val calendar = Calendar.getInstance()
            val date = Date()
            calendar.time = date
            var beginYear = anoInicial.toInt()
            val endYear = calendar[Calendar.YEAR]
            // Newest year first
            if(beginYear <= endYear) {
                while(true) {
                    // Inserting at index 0 reverses the order: start 2021 with current year 2024
                    // gives 2024, 2023, 2022, 2021; a start year after the current one gives an
                    // empty list.
                    years.add(0, beginYear.toString())
                    if (beginYear == endYear) {
                        break
                    }
                    ++beginYear
                }
            }
            val spinnerYear: AppCompatSpinner? = requireView().findViewById(R.id.spinnerYear)
            if (spinnerYear != null) {
                val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, years)
                adapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item)
                spinnerYear.adapter = adapter
                spinnerYear.setSelection(0,false)
                spinnerYear.onItemSelectedListener = this
            }
        }
    }

    private fun createSpinnerMonth() {
        // Position n from 1 to 12 maps to Calendar.MONTH n-1 in createRecycler, so this order must
        // match the calendar.
        val months = arrayOf(
            "Todos",
            "Janeiro",
            "Fevereiro",
            "Março",
            "Abril",
            "Maio",
            "Junho",
            "Julho",
            "Agosto",
            "Setembro",
            "Outubro",
            "Novembro",
            "Dezembro"
        )
        val spinnerMonth: AppCompatSpinner? = requireView().findViewById(R.id.spinnerMonth)
        if (spinnerMonth != null) {
            val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, months)
            adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item)
            spinnerMonth.adapter = adapter
            spinnerMonth.setSelection(0,false)
            spinnerMonth.onItemSelectedListener = this
        }
    }

    /**
     * Both branches do the same thing, so any change to either spinner queries the selected year
     * again.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (id) {
            1L -> {
                createRecycler()
            }
            else -> {
                createRecycler()
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        val text = "Nada selecionado"
        Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()
    }

    /**
     * issue.data is read as epoch milliseconds and its month, from 0 to 11, is taken in the
     * default time zone. For a March issue MONTH is 2, which matches spinner position 3 minus 1.
     */
    private fun filterByMonth(lstEdition: List<Issue>, month: Int): List<Issue> {
        val listResult = ArrayList<Issue>()
        for (issue: Issue in lstEdition) {
            val calendarFilter = Calendar.getInstance()
            calendarFilter.time = Date(issue.data)
            val monthFilter = calendarFilter[Calendar.MONTH]
            if (monthFilter == month) {
                listResult.add(issue)
            }
        }
        return listResult
    }

    private fun createRecycler() {
        // factory.create builds a new IssueViewModel on each call instead of taking one from a
        // ViewModelStore.
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
        val issueViewModel = factory.create(IssueViewModel::class.java)
        val progressBar: RelativeLayout? = requireView().findViewById(R.id.progressBar)
        // Shown before the query and hidden in the callback, or right away when there is no year.
        progressBar?.visibility = VISIBLE
        val spinnerYear: AppCompatSpinner? = requireView().findViewById(R.id.spinnerYear)
        if (spinnerYear?.selectedItem == null) {
            // An empty start year leaves the year spinner without items, so there is no year to query.
            progressBar?.visibility = GONE
        } else {
            val yearItem = spinnerYear.selectedItem
            val liveData =
                issueViewModel.getIssueYear(yearItem as String)
            // The month is read when the data arrives, not when the query starts, so a month
            // change in between is applied to this year's data.
            liveData.observeOnce(viewLifecycleOwner) { listResult ->
                val spinnerMonth: AppCompatSpinner? =
                    requireView().findViewById(R.id.spinnerMonth)
                if (spinnerMonth != null) {
                    val monthItem = spinnerMonth.selectedItemPosition
                    // A null or empty result shows a toast and leaves the grid as it was.
                    if (!listResult.isNullOrEmpty()) {
                        var newList: List<Issue> = listResult
                        // Position 0 is "Todos"; months start at position 1
                        if (monthItem > 0) {
                            // For example, position 5 ("Maio") filters on month 4.
                            newList = filterByMonth(newList, monthItem-1)
                        }
                        val layoutFilter: LinearLayout? = requireView().findViewById(R.id.layoutFilter)
                        // Results are dropped while the filter is hidden, so a year query that
                        // finishes during a compact search cannot overwrite the search results,
                        // and when another year has been chosen since this query started.
                        if (layoutFilter != null && layoutFilter.visibility == VISIBLE && spinnerYear.selectedItem == yearItem) {
                            loadGrid(newList)
                        }

                    } else {
                        val text = "Sem resultados"
                        Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()
                    }
                }
                val progressBarInner: RelativeLayout? = requireView().findViewById(R.id.progressBar)
                // Hidden in every branch, including when the month spinner is missing.
                progressBarInner?.visibility = GONE
            }
        }
    }

    /**
     * Each call replaces the adapter and layout manager; favourites are read once here, so the
     * icons show that snapshot.
     */
    private fun loadGrid(listIssue: List<Issue>) {
        val mainApp = requireActivity().application as MavenFlipApp
        val dataManager = mainApp.datasourcereadonly

        val listFavorite = dataManager.getFavorites(true)

        val adapter = NeoFlipHomeAdapter(listIssue, listFavorite, fncClick = {
            val mApp = requireActivity().application as MavenFlipApp
            if (mApp.isLogin || isFree(it)) {
                openEdition(it.ed)
            } else {
                openLogin(it.ed)
            }
        }, fncClickFavorite = { imgView, issue ->

            val cd = if (!issue.cd.isNullOrEmpty()) { issue.cd } else {
                dataManager.getPublish(issue.idPublish).cd
            }

            if (dataManager.isFavorite(cd, issue.ed)) {
                dataManager.deleteFavorite(cd,issue.ed,-1)
                imgView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_favorite_imagem))
            } else {
                dataManager.insertFavorite(cd, issue.ed, -1, issue.capaedicao, issue.data, issue.titulo)
                imgView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_favorite_imagem_selected))
            }
        }, null )

        val recyclerView : RecyclerView? = requireView().findViewById(R.id.recyclerAll)
        if (recyclerView != null) {
            recyclerView.adapter = adapter
            recyclerView.layoutManager = GridLayoutManager(requireContext(), getSpanCount())
        }
    }

    /**
     * Passes the edition id under "ed" and adds FLAG_ACTIVITY_CLEAR_TOP.
     */
    private fun openLogin(ed: String) {
        val intent = Intent(context, NeoFlipLoginCpfActivity::class.java)
        val bundle = Bundle()
        bundle.putString("ed", ed)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtras(bundle)
        activity?.startActivity(intent)
    }

    /**
     * Opens the reader for the edition, with its id stored under "ed" in the extras.
     */
    private fun openEdition(ed: String) {
        val intent = Intent(requireActivity(), NeoFlipEditionActivity::class.java)
        val bundle = Bundle()
        bundle.putString("ed", ed)
        intent.putExtras(bundle)
        activity?.startActivity(intent)
    }
}
