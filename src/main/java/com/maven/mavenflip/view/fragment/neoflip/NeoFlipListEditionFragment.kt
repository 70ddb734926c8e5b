/*
 * Shows a search field above a three-page tab pager of edition lists: all editions, favorites and
 * downloads. Submitting the field asks IssueViewModel for issues from the publish web service by
 * month, year or number. The results go into the first page, and the tab bar is hidden while they
 * show. Emptying the field brings back the tab bar, the default list and the earlier page. The
 * field lastTabSelected links completeSearch to redoSearch, and a non-null tag on the pager stops
 * its page listener from reloading a page.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.CustomViewPager
import com.maven.mavenflip.util.extension.onSubmit
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipEditionPager
import com.maven.mavenflip.viewmodel.IssueViewModel

import java.util.Timer
import java.util.TimerTask

class NeoFlipListEditionFragment : Fragment() {

    /**
     * Index of the page shown before the current search, or -1 when no search results are on
     * screen.
     */
    private var lastTabSelected : Int = -1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_neo_flip_list_edition, container, false)
    }

    /**
     * Always puts a grey search icon on the left, and puts a close icon on the right only while
     * the field holds text. The close icon is turned into a bitmap and scaled to 84 by 84 pixels,
     * the same 84-pixel width the touch listener in onViewCreated treats as the clear zone. It
     * runs again after every text change, so the icon follows whether the field is empty.
     */
    private fun setCompoundDrawables(){
        val txtSearch = this.requireView().findViewById<EditText>(R.id.txtSearch)
        if (txtSearch != null) {
            var left = ResourcesCompat.getDrawable(resources, R.drawable.ic_neoflip_search, null)
            val size = txtSearch.text.length
            DrawableCompat.setTint(left!!, Color.parseColor("#838383"))
            var right : Drawable? = null
            if (size > 0){
                right = ResourcesCompat.getDrawable(resources, R.drawable.ic_neoflip_close, null)
                DrawableCompat.setTint(right!!, Color.parseColor("#838383"))
                var closeBitmap = right.toBitmap()
                // createScaledBitmap with filtering on smooths the resized close icon.
                right = BitmapDrawable(resources, Bitmap.createScaledBitmap(closeBitmap,84,84,true))
            }
            txtSearch.setCompoundDrawablesWithIntrinsicBounds(left, null,  right, null)
        }
    }

    /**
     * Runs each time the field becomes empty, even if no search was made, and puts the screen back
     * in browsing mode.
     */
    private fun redoSearch(){
        val viewPagerEditions = this.requireView().findViewById<CustomViewPager>(R.id.viewpagerEditions)
        if (viewPagerEditions != null) {
            var layoutTab = this.requireView().findViewById<TabLayout>(R.id.tabEditions)
            if (layoutTab != null) {
                // Only completeSearch sets GONE, so a hidden tab bar means search results are
                // showing in the first page and must be swapped for the default list.
                if (layoutTab.visibility == View.GONE) {
                    val adapter = viewPagerEditions.adapter as NeoFlipEditionPager
                    val allEditionsTab = adapter.getItem(0) as NeoFlipListEditionAllFragment
                    allEditionsTab.reloadDefault()
                    layoutTab.visibility = View.VISIBLE
                }
                // Only a search moves the tab, so only then is the tab from before it restored.
                if (lastTabSelected >= 0) viewPagerEditions.setCurrentItem(lastTabSelected)
                lastTabSelected = -1
                val txtSearch = this.requireView().findViewById<EditText>(R.id.txtSearch)
                txtSearch?.clearFocus()
                closeKeyboard()
            }
        }
    }

    private fun search() {

        val application = requireActivity().application
        val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
            .create(IssueViewModel::class.java)

        // Builds the base query. For example, the text "05" becomes this path plus "&mes=05", and
        // "2021" makes two requests, with "&ano=2021" and "&numero=2021". Text of one or three
        // characters only shows a toast.
        val path = resources.getString(R.string.urlWebservicePublish) + "?cd=" + resources.getString(R.string.cd)

        val size = this.requireView().findViewById<EditText>(R.id.txtSearch).text.toString().length

        // Two characters search by month; four or more search by year and then by number
        if (size == 2){
            // Observing with viewLifecycleOwner stops delivery once the view is destroyed. A null
            // result shows nothing and leaves the current list as it is.
            viewModel.getIssuesByUrl(path + "&mes=" + this.requireView().findViewById<EditText>(R.id.txtSearch).text).observe(viewLifecycleOwner) {
                if (it != null) {
                    completeSearch(it)
                }
            }
        }else if (size >= 4){

            // Both nested observers add to this one list, so completeSearch gets year matches
            // first and number matches after them.
            val listFinal = ArrayList<Issue>()

            viewModel.getIssuesByUrl(path + "&ano=" + this.requireView().findViewById<EditText>(R.id.txtSearch).text).observe(viewLifecycleOwner) { yearIssues ->
                if (yearIssues != null) {
                    listFinal.addAll(yearIssues)
                }
                // The number request goes out only after the year result arrives, and again each
                // time that result is delivered.
                viewModel.getIssuesByUrl(path + "&numero=" + this.requireView().findViewById<EditText>(R.id.txtSearch).text).observe(viewLifecycleOwner) { numberIssues ->
                    if (numberIssues != null) {
                        listFinal.addAll(numberIssues)
                    }
                    completeSearch(listFinal)
                }
            }
        }else{
            Toast.makeText(
                requireContext(),
                "Formato não identificado",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Shows a result list in the first page, hides the tab bar, drops focus from the field and
     * hides the keyboard.
     */
    private fun completeSearch(list: List<Issue>){

        val viewPagerEditions = this.requireView().findViewById<CustomViewPager>(R.id.viewpagerEditions)
        if (viewPagerEditions != null) {

            val adapter = viewPagerEditions.adapter as NeoFlipEditionPager
            val allEditionsTab = adapter.getItem(0) as NeoFlipListEditionAllFragment

            val layoutTab = this.requireView().findViewById<TabLayout>(R.id.tabEditions)
            if (layoutTab != null) { layoutTab.visibility = View.GONE }

            // Remembered by the first of several searches so redoSearch can return to this tab
            // once the search is cleared; it is -1 while no search has run.
            if (lastTabSelected < 0) lastTabSelected = viewPagerEditions.currentItem

            // The tag keeps the page change listener from reloading the tab
            viewPagerEditions.tag = 1
            viewPagerEditions.setCurrentItem(0)
            viewPagerEditions.tag = null

            // Loaded after the page switch, so the reload the listener skips cannot overwrite the
            // results.
            allEditionsTab.loadCompactSearch(list)

            val txtSearch = this.requireView().findViewById<EditText>(R.id.txtSearch)
            if (txtSearch != null) {
                txtSearch.clearFocus()
            }
            closeKeyboard()
        }
    }

    /**
     * Uses the fragment's root view for the window token and does nothing once the view is gone.
     */
    private fun closeKeyboard(){
        view?.let {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setCompoundDrawables()

        val txtSearch = this.requireView().findViewById<EditText>(R.id.txtSearch)
        if (txtSearch != null) {
            // Submitting the field starts a search. Which request it sends depends only on the
            // text length.
            txtSearch.onSubmit { search() }
            txtSearch.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                    setCompoundDrawables()

                    // Clearing by the close icon also comes here, because setText("") fires this
                    // watcher.
                    if (txtSearch.text.toString().isEmpty()) {
                        redoSearch()
                    }

                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            // Tapping the clear icon at the right edge empties the search field
            txtSearch.setOnTouchListener(OnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    // The 84-pixel zone matches the width of the scaled close icon. The 200 ms
                    // delay lets the touch finish before the text is cleared.
                    if (event.rawX >= txtSearch.getRight() - 84) {
                        val timer = Timer()
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                // Timer runs its task on a background thread, so the text is
                                // cleared on the UI thread; the emptied text then reaches
                                // afterTextChanged and redoSearch. The timer's thread ends with it.
                                timer.cancel()
                                activity?.runOnUiThread { txtSearch.setText("") }
                            }
                        }, 200)
                    }
                }
                // Returning false lets the EditText still handle the touch as usual, such as focus
                // and cursor placement.
                return@OnTouchListener false
            })
        }

        val viewPagerEditions = this.requireView().findViewById<CustomViewPager>(R.id.viewpagerEditions)
        if (viewPagerEditions != null) {
            val layoutTab = this.requireView().findViewById<TabLayout>(R.id.tabEditions)
            // The tab layout is linked to the pager, and the pages come from a NeoFlipEditionPager
            // built on the child fragment manager.
            layoutTab?.setupWithViewPager(viewPagerEditions)
            val adapter = NeoFlipEditionPager(requireContext(), childFragmentManager)
            viewPagerEditions.adapter = adapter
            arguments?.let {
                // The "pos" argument picks the start page with a smooth scroll. The listener is
                // added only after this call, so the start page is not reloaded by it.
                viewPagerEditions?.setCurrentItem(it.getInt("pos"), true)
            }
            viewPagerEditions.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {}
                // Reloads the page just selected. Positions 0, 1 and 2 map to the all, favorites
                // and downloads fragments, and any other position does nothing. While the tag is
                // set by completeSearch, the reload is skipped.
                override fun onPageSelected(position: Int) {
                    if (viewPagerEditions.tag == null) {
                        val adapter = viewPagerEditions.adapter as NeoFlipEditionPager
                        when (position) {
                            0 -> {
                                val allEditionsTab = adapter.getItem(0) as NeoFlipListEditionAllFragment
                                allEditionsTab.reload()
                            }
                            1 -> {
                                val favoritesTab = adapter.getItem(1) as NeoFlipListEditionFavoriteFragment
                                favoritesTab.reload()
                            }
                            2 -> {
                                val downloadsTab = adapter.getItem(2) as NeoFlipListEditionDownloadFragment
                                downloadsTab.reload()
                            }
                        }
                    }
                }
                override fun onPageScrollStateChanged(state: Int) {}
            })
        }

    }

}
