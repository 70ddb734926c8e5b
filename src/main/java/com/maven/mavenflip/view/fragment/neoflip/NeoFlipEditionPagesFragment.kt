/*
 * Shows the pages of one issue as a vertical list and opens the edition view at the page the user
 * taps. The issue is named by the "ed" argument; the datasource gives its pages and its
 * publication code, and both go to the adapter. A tap and a Back press each replace the activity's
 * container with a new NeoFlipEditionFragment that carries "ed". The Back handler follows the view
 * lifecycle: it is removed in onStop and added again in onStart.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipEditionPagesAdapter

class NeoFlipEditionPagesFragment : Fragment() {

    /**
     * Built in onViewCreated only when the arguments hold "ed"; while it is null, onStart and
     * onStop do nothing.
     */
    private var callback: OnBackPressedCallback? = null

    /**
     * Pages of the current issue, filled in onViewCreated and handed to the adapter as its
     * original list.
     */
    private var pages: List<Page>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Clears any fixed orientation requested earlier, so the device may rotate while this list
        // is shown.
        super.requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_neo_flip_edition_pages, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without an "ed" argument nothing is set up: no list, no adapter and no Back handler.
        arguments?.takeIf { it.containsKey("ed") }?.apply {

            arguments?.getString("ed")?.let { ed ->

                val datasource = (this@NeoFlipEditionPagesFragment.requireActivity().application as MavenFlipApp).datasourcereadonly
                // The issue's dbId keys the page query and its idPublish keys the publication
                // lookup in getCd.
                val issue = datasource.getIssueByEd(ed)

                // Pages are fetched by the issue's database id, not by its ed string.
                pages = datasource.getAllPage(issue.dbId, false)

                // The adapter gets the publication code and the page list; its click lambda
                // receives only the tapped page's id.
                val pagesAdapter = NeoFlipEditionPagesAdapter(
                    cd = getCd(issue.idPublish),
                    lstPageOriginal = pages!!
                ) { pageId ->

                    ed?.let {
                        // A fresh Bundle is built for each tap, so the new edition fragment gets
                        // only these two values.
                        val args = Bundle().apply {
                            putString("ed", ed)
                            // The tapped page's id is sent under "pageId". The search screen
                            // sends a separate "position" as well.
                            putInt("pageId", pageId)
                        }

                        (requireActivity() as NeoFlipEditionActivity).setContainer(
                            NeoFlipEditionFragment().apply {
                                arguments = args
                            }
                        )
                    }
                }

                // A LinearLayoutManager shows the pages in a single vertical column.
                view.findViewById<RecyclerView>(R.id.recyclerPages)?.apply {
                    layoutManager = LinearLayoutManager(requireContext())
                    adapter = pagesAdapter
                }

                // Back returns to the edition view of the same issue
                callback = object : OnBackPressedCallback(true) {
                    // Runs only while the callback is enabled and added to the dispatcher, which
                    // onStop and onStart control.
                    override fun handleOnBackPressed() {
                        (requireActivity() as NeoFlipEditionActivity).let {

                            // Reads "ed" from the fragment's arguments at press time; the Bundle
                            // it sends holds "ed" and no page id.
                            arguments?.takeIf { it.containsKey("ed") }?.apply {

                                arguments?.getString("ed")?.let { ed ->
                                    val args = Bundle().apply {
                                        putString("ed", ed)
                                    }

                                    it.setContainer(
                                        NeoFlipEditionFragment().apply {
                                            arguments = args
                                        }
                                    )
                                }
                            }
                        }
                    }
                }

                // Tied to viewLifecycleOwner, so the dispatcher drops the callback when the view
                // is destroyed.
                requireActivity().onBackPressedDispatcher.addCallback(
                    viewLifecycleOwner,
                    callback!!
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The back handler removed in onStop is added again when the screen comes back; removing
        // it first keeps the one added in onViewCreated from being held twice.
        callback?.let {
            it.remove()
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, it)
        }
    }

    override fun onStop() {
        super.onStop()
        // Removed here, the callback is added again by onStart on restart.
        callback?.remove()
    }

    /**
     * Looks up the publication by its id and returns its cd code, which the adapter needs.
     */
    private fun getCd(idPublish: Int): String {
        return (requireActivity().application as MavenFlipApp).datasourcereadonly
            .getPublish(idPublish).cd
    }
}
