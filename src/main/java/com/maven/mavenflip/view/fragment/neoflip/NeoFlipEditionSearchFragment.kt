/*
 * Searches the text of one issue for a word, lists the matches and opens the edition view at a
 * chosen match. The issue is named by the "ed" argument. search() asks the datasource for the
 * matches, pages and indexes and builds a new adapter on each call. When the arguments hold
 * "keyword", the field is filled, the search runs again and the list scrolls to "indexSearch". The
 * toolbar toggles the issue's favorite state and shares its link. Back returns to the edition view
 * through a handler that setListener adds, onStop removes and onStart adds again.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.extension.onSubmit
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipEditionSearchAdapter

class NeoFlipEditionSearchFragment : Fragment() {

    /**
     * Set in setListener during onViewCreated, so it is non-null from then on.
     */
    private var callback: OnBackPressedCallback? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_neo_flip_edition_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run here, after the view exists, because setListener finds its views through
        // requireView.
        setListener()

        // Makes the fragment take part in the options menu, so onCreateOptionsMenu is called.
        setHasOptionsMenu(true)

        // Rebuilds an earlier search: the saved keyword goes back into the field and the result
        // list is rebuilt from it.
        arguments?.getString("keyword")?.let { keyword->
            requireView().findViewById<EditText>(R.id.txtSearch).setText(keyword)

            search()

            // Bundle.getInt gives 0 for a missing key, so this block always runs, and without
            // "indexSearch" the list scrolls to position 0.
            arguments?.getInt("indexSearch")?.let { index->
                requireView().findViewById<RecyclerView>(R.id.recyclerSearch)?.scrollToPosition(index)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.neoflip_edition_toolbar, menu)

        // Every icon in the inflated menu is tinted black.
        val size = menu.size()
        val colorBar = android.R.color.black
        for (i in 0 until size) {
            val item = menu.getItem(i)
            val drawableItem = item.icon
            val contextoActual = requireContext()

            val itemColor = ContextCompat.getColor(contextoActual, colorBar)

            if (drawableItem != null) {
                // mutate gives this item its own drawable state, so the tint does not spread to
                // other users of the same drawable.
                drawableItem.mutate()
            }

            drawableItem?.colorFilter = PorterDuffColorFilter(itemColor, PorterDuff.Mode.SRC_IN)
        }

        // The favorite state is read from the issue named by "ed" together with its publication's
        // cd.
        val edition = (requireActivity().application as MavenFlipApp).datasourcereadonly.getIssueByEd(arguments?.getString("ed"))

        val idPublish = edition.idPublish
        val cd = (requireActivity().application as MavenFlipApp).datasourcereadonly.getPublish(idPublish).cd

        val isFav = (requireActivity().application as MavenFlipApp).datasourcereadonly.isFavorite(cd, edition.ed, -1)
        // The first menu item is treated as the favorite toggle; its icon shows the stored state.
        menu.getItem(0).icon = ContextCompat.getDrawable(requireContext(),
                when(isFav) {
                    false -> R.drawable.ic_neoflip_star
                    true -> R.drawable.ic_neoflip_favorite_selected
                }
        )
        // The checked flag records the stored state, and onOptionsItemSelected reads it to pick
        // insert or delete.
        menu.getItem(0).isChecked = isFav

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.action_edition_fav -> {
                val edition = (requireActivity().application as MavenFlipApp).datasourcereadonly.getIssueByEd(arguments?.getString("ed"))

                val idPublish = edition.idPublish
                val publish = (requireActivity().application as MavenFlipApp).datasourcereadonly.getPublish(idPublish)

                // The checked flag still holds the old state: a checked item sets favority to 0
                // and deletes the favorite, an unchecked one sets 1 and inserts it.
                edition.favority = if (menuItem.isChecked) 0 else 1

                when(menuItem.isChecked) {
                    false -> {
                        (requireActivity().application as MavenFlipApp).datasourcereadonly.insertFavorite(publish.cd, edition.ed, -1, edition.capaedicao, edition.data, edition.titulo)
                    }

                    true -> {
                        (requireActivity().application as MavenFlipApp).datasourcereadonly.deleteFavorite(publish.cd, edition.ed, -1)
                    }
                }

                // Rebuilds the menu, so onCreateOptionsMenu reads isFavorite again and resets the
                // icon and checked flag.
                requireActivity().invalidateOptionsMenu()
            }

            R.id.action_edition_share -> {
                val edition = (requireActivity().application as MavenFlipApp)
                        .datasourcereadonly
                        .getIssueByEd(arguments?.getString("ed"))

                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    val texto = resources.getString(R.string.otherMsg)
                    // The shared text is the otherMsg string, a space and the edition's share
                    // link.
                    putExtra(Intent.EXTRA_TEXT, "$texto ${edition.linkshare}")
                    type = "text/plain"
                }

                val shareIntent = Intent.createChooser(sendIntent, "Share using generico")
                startActivity(shareIntent)
            }
        }

        return super.onOptionsItemSelected(menuItem)
    }

    override fun onStart() {
        super.onStart()
        // The back handler removed in onStop is added again when the screen comes back; removing
        // it first keeps the one added in setListener from being held twice.
        callback?.let {
            it.remove()
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, it)
        }
    }

    override fun onStop() {
        super.onStop()
        callback?.remove()
    }

    private fun setListener() {
        // On submit the search runs, the keyboard closes and focus moves to the result list.
        requireView().findViewById<EditText>(R.id.txtSearch)?.onSubmit {
            search()
            // The keyboard is hidden through the window token of this fragment's view, which is
            // skipped while there is no view.
            view?.let {
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(it.windowToken, 0)
            }

            requireView().findViewById<RecyclerView>(R.id.recyclerSearch)?.requestFocus()
        }

        // Back returns to the edition view of the same issue
        callback = object : OnBackPressedCallback(true) {
            // Reads "ed" at press time and sends only that to a new edition fragment.
            override fun handleOnBackPressed() {
                (requireActivity() as NeoFlipEditionActivity).let {

                    arguments?.takeIf { it.containsKey("ed") }?.apply {

                        arguments?.getString("ed")?.let { ed->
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

        // Active only while the view is started. It is removed in onStop and added again in
        // onStart.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback!!)

    }

    /**
     * Each call reads the field's current text and replaces the list's adapter, so earlier results
     * are dropped.
     */
    private fun search() {
        val issue = (requireActivity().application as MavenFlipApp).datasourcereadonly.getIssueByEd(arguments?.getString("ed"))
        requireView().findViewById<EditText>(R.id.txtSearch).let {
            // The query is matched within the issue's database id, the same key used for its pages
            // and indexes.
            val listSearch = (requireActivity().application as MavenFlipApp).datasourcereadonly.searchWordInIssue(it.text.toString(), issue.dbId)

            val pages = (requireActivity().application as MavenFlipApp).datasourcereadonly.getAllPage(issue.dbId, false)
            val indexes = (requireActivity().application as MavenFlipApp).datasourcereadonly.getAllIndex(issue.dbId)

            // The adapter gets the issue, matches, pages, indexes and query text; its click lambda
            // gives back the page and the clicked index.
            val searchAdapter = NeoFlipEditionSearchAdapter(issue, listSearch, pages, indexes,
                    requireView().findViewById<EditText>(R.id.txtSearch).text.toString()) { page, clickedIndex ->
                openEdition(page, clickedIndex)
            }

            requireView().findViewById<RecyclerView>(R.id.recyclerSearch)?.apply {
                adapter = searchAdapter
                layoutManager = LinearLayoutManager(requireContext())
            }
        }
    }

    /**
     * Opens the edition view at the clicked page and passes the search state along, so the search
     * can be rebuilt from those arguments.
     */
    private fun openEdition(page: Page, indexClick: Int) {
        arguments?.takeIf { it.containsKey("ed") }?.apply {

            arguments?.getString("ed")?.let { ed ->
                val pages = (requireActivity().application as MavenFlipApp).datasourcereadonly.run {
                    val issue = getIssueByEd(ed)

                    getAllPage(issue.dbId, false)
                }

                // Finds the page's place in the full page list; for page ids 10, 11 and 12 and a
                // clicked id of 12 this gives 2, and an id not in the list gives -1.
                val pos = pages.indexOfFirst { cont-> cont.pageId == page.pageId }

                val args = Bundle().apply {
                    putString("ed", ed)
                    putInt("position", pos)
                    putInt("pageId", page.pageId)
                    // The keyword and the clicked index are the values that onViewCreated reads to
                    // run the search again and scroll to the clicked match.
                    putString("keyword", requireView().findViewById<EditText>(R.id.txtSearch).text.toString())
                    putInt("indexSearch", indexClick)
                }

                (requireActivity() as NeoFlipEditionActivity).setContainer(
                        NeoFlipEditionFragment().apply {
                            arguments = args
                        }
                )
            }
        }
    }
}
