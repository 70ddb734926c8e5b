/*
 * Lists every issue of the publication whose code arrives in the "cd" argument. They appear in a
 * grid of four columns on tablets and two otherwise, under the publication title. The adapter gets
 * the issues with the current favorites and downloads, plus three callbacks. One opens an edition,
 * one toggles a favorite in the datasource and hands the adapter a fresh favorites list, and one
 * either asks before deleting an issue or queues it for download.
 */
package com.maven.mavenflip.view.fragment.neoflip2

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2ListEditionAdapter

class NeoFlip2ListEditionFragment : Fragment() {

    private var txtTitle: TextView? = null
    private var recycler: RecyclerView? = null

    private fun setObjects(view: View) {
        recycler = view.findViewById(br.com.cruzeirosul.R.id.recyclerEditions)
        txtTitle = view.findViewById(br.com.cruzeirosul.R.id.txtTitle)
    }

    override fun onDestroy() {
        super.onDestroy()

        recycler = null
        txtTitle = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        var view: View? = inflater.inflate(R.layout.fragment_neo_flip2_list_edition, container, false)

        // Binds the fields before the setup() in onViewCreated uses them.
        setObjects(view!!)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    private fun setup() {
        var cd = arguments?.getString("cd")
        // Without a code nothing is loaded, and the grid and title stay empty.
        if(cd == null) {
            return
        }

        // Obtem aplicação
        var mavenFlipApp = requireActivity().applicationContext as MavenFlipApp

        var publish = mavenFlipApp.datasourcereadonly.getPublishByCd(cd)
        var lstIssue = mavenFlipApp.datasourcereadonly.getAllIssue(cd)
        var lstIssueDownloaded = mavenFlipApp.datasourcereadonly.getAllIssueDownloads()
        // Read once here. The favorite callback reloads favorites after each change, while the
        // downloads list is not reloaded in this class.
        var lstIssueFavorite = mavenFlipApp.datasourcereadonly.getFavorites(true)

        recycler?.adapter = NeoFlip2ListEditionAdapter(lstIssue, lstIssueFavorite, lstIssueDownloaded, { item -> NeoFlip2EditionActivity.openEdition(requireContext(), item.ed) },
            { item, favorite ->
                var adapter = this.recycler?.adapter as NeoFlip2ListEditionAdapter
                // favorite is the item's current state, so false means add and true means remove.
                if (!favorite) {
                    mavenFlipApp.datasourcereadonly.insertFavorite(cd , item.ed, -1, item.capaedicao, item.data, item.titulo)
                } else {
                    mavenFlipApp.datasourcereadonly.deleteFavorite(cd, item.ed, -1)
                }

                var lstFavorite = mavenFlipApp.datasourcereadonly.getFavorites(true)
                // Replaces the adapter's list with the reloaded one, so the adapter holds what the
                // datasource now stores.
                adapter.lstFavorite = lstFavorite

                true
            },
            { item, inDownload ->
                if (!inDownload) {
                    // When inDownload is false, a confirmation dialog is shown. deleteIssue runs
                    // only from the positive button; the negative button just closes the dialog.
                    val dialog: AlertDialog.Builder = AlertDialog.Builder(
                        requireContext()
                    )
                        .setMessage(getString(R.string.neoflip_wish_delete))
                        .setPositiveButton(
                            getString(R.string.neoflip_delete),
                            DialogInterface.OnClickListener { dialog, which ->
                                mavenFlipApp.deleteIssue(item.dbId)
                            })
                        .setNegativeButton(
                            R.string.cancel,
                            DialogInterface.OnClickListener { dialog, id ->
                            })

                    dialog.create()
                    dialog.show()
                } else {
                    // When inDownload is true, the issue's dbId goes straight to the download
                    // controller with no prompt.
                    mavenFlipApp.downloaderController.addIssueforDownload(item.dbId)
                }

                true
            })

        // The column count is chosen once, each time the view is set up.
        recycler?.layoutManager = GridLayoutManager(requireContext(), if(DeviceUtil.isTablet(requireContext())) 4 else 2)

        txtTitle?.text = publish.titulo
    }
}
