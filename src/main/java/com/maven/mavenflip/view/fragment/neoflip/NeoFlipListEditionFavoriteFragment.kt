/*
 * Shows the user's saved favorites in two horizontal lists, one for whole editions and one for
 * single pages. Both lists are read from the app's read-only repository each time the fragment
 * resumes or reload is called. createRecyclers builds each list with two callbacks: one to open an
 * item and one to delete it. Deleting asks for confirmation through showAlert, removes the
 * favorite, then refetches only that list and refreshes its adapter. Edition favorites open only
 * for a logged-in user and otherwise go to the login screen with the edition id; page favorites
 * open directly at their page.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.db.Repository
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflip.Favorite
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipHorizontalAdapter
import java.util.Locale

class NeoFlipListEditionFavoriteFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_neo_flip_list_edition_favorite, container, false)
    }

    /**
     * Rebuilding both lists here means favorites added or removed on other screens show up
     * whenever the user comes back.
     */
    override fun onResume() {
        super.onResume()
        createRecyclers()

    }

    /**
     * Lets whoever holds this fragment trigger the same full rebuild that onResume does.
     */
    fun reload(){
        createRecyclers()
    }

    /**
     * fncResultOk runs only when the positive button is pressed; the cancel button has an empty
     * handler, so the dialog just closes.
     */
    private fun showAlert(fncResultOk: () -> Unit) {
        var builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setMessage(getString(R.string.neoflip_favorite_unmark))
                .setPositiveButton(
                    getString(R.string.neoflip_unmark),
                    { dialogInterface, i ->
                        fncResultOk()
                    })
            .setNegativeButton(
                R.string.cancel,
                { dialogInterface, i -> })

        builder.create()
        builder.show()
    }

    private fun createRecyclers(){
        // The flag passed to getFavorites picks the list: true fills the editions list and false
        // fills the pages list.
        val datasource: Repository = (requireActivity().application as MavenFlipApp).datasourcereadonly
        val lstFavOfEditions = datasource.getFavorites(true)
        val lstFavOfPages = datasource.getFavorites(false)

        // view!! relies on the view existing, which holds from onResume onward because
        // onCreateView always inflates a layout.
        val recyclerEdition = this@NeoFlipListEditionFavoriteFragment.view!!.findViewById<RecyclerView>((R.id.recyclerEdition))
        if (recyclerEdition != null){
            // The login flag is read at tap time, not when the list is built, so a login made
            // after the list appeared is taken into account.
            val fncModelResultOk : (model: Favorite) -> Unit = { model ->
                if ((this@NeoFlipListEditionFavoriteFragment.requireActivity().application as MavenFlipApp).isLogin) {
                    this@NeoFlipListEditionFavoriteFragment.openEdition(model)
                } else {
                    this@NeoFlipListEditionFavoriteFragment.openLogin(model.ed)
                }
            }
            val fncModelDeleteResultOk : (model: Favorite) -> Unit = { model ->
                this@NeoFlipListEditionFavoriteFragment.showAlert({
                    var cd = ""
                    if (!model.cd.isNullOrEmpty())
                        cd =  model.cd!!
                    else{
                        // Without its own cd, the favorite takes the cd of the edition's publication
                        val issue = datasource.getIssueByEd(model.ed)
                        cd =  datasource.getPublish(issue.idPublish!!).cd
                    }

                    // Passes -1 as the page for edition favorites, the same value that openEdition
                    // treats as meaning no page.
                    datasource.deleteFavorite(cd, model.ed, -1)
                    var editionsAdapter = recyclerEdition.adapter as NeoFlipHorizontalAdapter
                    // Only the editions list is refetched and redrawn; the pages list keeps the
                    // data it already has.
                    var lst = datasource.getFavorites(true)
                    editionsAdapter.lstFavorite = lst
                    editionsAdapter.notifyDataSetChanged()
                })
            }
            recyclerEdition.apply { layoutManager = LinearLayoutManager(this@NeoFlipListEditionFavoriteFragment.requireContext(), LinearLayoutManager.HORIZONTAL, false)
                adapter = NeoFlipHorizontalAdapter(lstFavOfEditions, fncModelResultOk, fncModelDeleteResultOk)
            }
        }
        val recyclerPages = this@NeoFlipListEditionFavoriteFragment.view!!.findViewById<RecyclerView>((R.id.recyclerPages))
        if (recyclerPages != null){
            // Unlike edition favorites, page favorites skip the login check and always open the
            // edition directly.
            val fncModelResultOk : (model: Favorite) -> Unit = { model ->
                    this@NeoFlipListEditionFavoriteFragment.openEdition(model)
            }
            val fncModelDeleteResultOk : (model: Favorite) -> Unit = { model ->
                this@NeoFlipListEditionFavoriteFragment.showAlert({
                    var cd = ""
                    if (!model.cd.isNullOrEmpty())
                        cd =  model.cd!!
                    else{
                        val issue = datasource.getIssueByEd(model.ed)
                        cd =  datasource.getPublish(issue.idPublish!!).cd
                    }
                    // Passes the favorite's own page instead of -1, so the delete is made for that
                    // page of the edition.
                    datasource.deleteFavorite(cd, model.ed, model.page)
                    var pagesAdapter = recyclerPages.adapter as NeoFlipHorizontalAdapter
                    var lst = datasource.getFavorites(false)
                    pagesAdapter.lstFavorite = lst
                    pagesAdapter.notifyDataSetChanged()
                })
            }
            recyclerPages.apply {
                layoutManager = LinearLayoutManager(this@NeoFlipListEditionFavoriteFragment.requireContext(), LinearLayoutManager.HORIZONTAL, false)
                adapter = NeoFlipHorizontalAdapter(lstFavOfPages, fncModelResultOk, fncModelDeleteResultOk)
            }
        }
    }

    private fun isFree(issue: Issue): Boolean {
        return issue.acesso.lowercase(Locale.getDefault()) == getString(R.string.type_access_free)
    }

    private fun openLogin(ed : String?) {
        val intent = Intent(this.context, NeoFlipLoginCpfActivity::class.java)
        intent.also {
            val bundle = Bundle()
            bundle.putString("ed", ed)
            // With CLEAR_TOP, if the login activity is already in the task, the activities above
            // it are closed rather than a second copy being stacked.
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            it.putExtras(bundle)
            activity?.startActivity(it)
        }
    }

    private fun openEdition(favModel: Favorite) {
        val bundle = Bundle()
        bundle.putString("ed", favModel.ed)
        // Page 0 and above are sent as pageId, for example page 5 gives pageId 5. At -1 no pageId
        // extra is added and the edition activity gets only "ed".
        if (favModel.page > -1)
            bundle.putInt("pageId", favModel.page)
        var intent = Intent(requireActivity(), NeoFlipEditionActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }

}
