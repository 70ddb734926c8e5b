/*
 * Shows the downloaded editions in a grid, with the total size of the app's downloads folder. When
 * the view is created, createRecycler reads the app's read-only data source. It builds a
 * NeoFlipHomeAdapter from the downloaded issues and the favorites, and wires callbacks for
 * opening, favoriting and deleting an edition. reload runs the same build again. The size label is
 * recomputed on every build and after every confirmed delete by walking the external downloads
 * directory.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.content.res.Configuration
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipHomeAdapter
import java.io.File

class NeoFlipListEditionDownloadFragment:Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Lets the screen rotate freely; the column count is read from the current orientation
        // each time the grid is built.
        requireActivity().requestedOrientation = SCREEN_ORIENTATION_UNSPECIFIED
        return inflater.inflate(R.layout.fragment_neo_flip_list_edition_download,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        createRecycler()
    }

    /**
     * Calls createRecycler, which uses requireView, so this must only run while the fragment's
     * view exists.
     */
    fun reload(){
        createRecycler()
    }

    /**
     * Tablets get 7 columns in landscape and 5 in portrait; other devices get 3 in either
     * orientation.
     */
    private fun getSpanCount(): Int {
        return if (DeviceUtil.isTablet(requireContext()))
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 7 else 5
        else
            3
    }


    private fun createRecycler(){
        val dataSource = (requireActivity().application as MavenFlipApp).getDatasourcereadonly()
        val recycler: RecyclerView? = requireView().findViewById(R.id.recyclerEditions)
        // If the layout has no such recycler, no adapter or size label is set.
        if (recycler == null) return
        recycler.apply {
            adapter = NeoFlipHomeAdapter(dataSource.allIssueDownloads,
                dataSource.getFavorites(true) ,
                fncClick = { edicao -> openEdition(edicao.ed) },
                fncClickFavorite = { img: ImageView, edicao: Issue ->
                    var publishCd: String = edicao.cd ?: ""
                    if (publishCd.isNullOrEmpty()) {
                        // An issue without its own cd takes the code of its publication, so
                        // favorites are always keyed by a publication code plus the edition.
                        val publish = dataSource.getPublish(edicao.idPublish.toInt())
                        publishCd = publish.cd;
                    }
                    if (dataSource.isFavorite(publishCd, edicao.ed) ) {
                        // Only the tapped icon is redrawn; the favorites list handed to the
                        // adapter at build time is not re-read.
                        dataSource.deleteFavorite(publishCd, edicao.ed, -1);
                        img.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_favorite_imagem));
                    } else {
                        dataSource.insertFavorite(publishCd, edicao.ed, -1, edicao.capaedicao, edicao.data, edicao.titulo)
                        img.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_favorite_imagem_selected));
                    }
                } ,
                fncClickDelete = {img: ImageView, edicao: Issue ->
                    val newDialog = AlertDialog.Builder(requireContext()) // Get an instance of AlertDialog
                    newDialog.setMessage(getString(R.string.neoflip_wish_delete)).setPositiveButton(getString(R.string.neoflip_delete)) { dialog, which ->
                        (requireActivity().application as MavenFlipApp).deleteIssue(edicao.dbId)
                        // Once the delete runs, the adapter gets a freshly read downloads list and
                        // a full change notice. The size label is recomputed because files were
                        // removed.
                        val adapter: NeoFlipHomeAdapter? = recycler.adapter as NeoFlipHomeAdapter?
                        val list = dataSource.allIssueDownloads
                        adapter!!.lstIssue = list
                        adapter!!.notifyDataSetChanged()
                        val txtTotal =
                            requireView().findViewById<TextView>(R.id.txtTotalMB)
                        txtTotal.text = calculateTotalMB()
                    }
                        .setNegativeButton(R.string.cancel) { dialog, which -> /* User cancelled the dialog */}
                    newDialog.create()
                    newDialog.show()
                }
            )

            // The column count is fixed here, so a later rotation changes the grid only when
            // createRecycler runs again.
            val spanCount = getSpanCount()
            layoutManager = GridLayoutManager(requireContext(), spanCount)
            val txtTotal = requireView().findViewById<TextView>(R.id.txtTotalMB);
            txtTotal.text = calculateTotalMB();

        }
    }

    private fun calculateTotalMB(): String{
        val directory: File? = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        var totalSize:Long = 0;
        if (directory != null) {
            totalSize = dirSize(directory);
        }
        // Totals under 1024 are shown in bytes, e.g. 512 gives "512 B".
        if (totalSize < 1024) return "$totalSize B";
        // unit index from the highest set bit: 1 = K, 2 = M, ...
        val exp = (63 - totalSize.countLeadingZeroBits()) / 10
        // Example: 5,242,880 bytes has its highest set bit at 22, so exp is 22 / 10 = 2. The
        // divisor is 2^20, and " KMGTPE"[2] is 'M', giving "5.0 MB". The default locale sets the
        // decimal mark.
        return String.format("%.1f %sB", totalSize.toDouble() / (1L shl exp * 10), " KMGTPE"[exp])

    }

    private fun openEdition(ed:String){
        val intent = Intent(requireActivity(), NeoFlipEditionActivity::class.java);
        val bundle = Bundle();
        // NeoFlipEditionActivity receives the edition under the extra key "ed".
        bundle.putString("ed",ed);

        intent.putExtras(bundle);
        activity?.startActivity(intent)
    }

    /**
     * Sums regular file lengths recursively through subdirectories; a directory that does not
     * exist counts as 0.
     */
    private fun dirSize(dir: File): Long {
        Log.d("Debug","Dir->" + dir.absolutePath)
        var result: Long = 0
        if (dir.exists()) {
            for (file in dir.listFiles()) {
                if (file.isDirectory) {
                    result += dirSize(file)
                } else {
                    result += file.length()
                }
            }
        }
        return result // return the total size
    }
}
