/*
 * Shows an edition's page thumbnails two to a row, like facing pages in a spread. A blank entry is
 * put in front of the pages, so row 0 has an empty left slot and page 1 on the right. After that,
 * row n shows list indices 2n and 2n+1. Each thumbnail is loaded by Glide from
 * filesDir/cd/ed/pageId + "THUMB". The page id is stored in the image view's tag, and a tap passes
 * that tag to fncClick. The context is captured in onCreateViewHolder, and binding depends on it.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Page
import java.io.File

class NeoFlipEditionPagesAdapter(
    val cd: String,
    lstPageOriginal: List<Page>,
    private val fncClick: (pageId: Int) -> Unit
) : RecyclerView.Adapter<NeoFlipEditionPageListViewHolder>() {

    private var context: Context? = null
    /**
     * The list is copied, so inserting the placeholder leaves the caller's list unchanged.
     */
    private var lstPage: ArrayList<Page> = ArrayList(lstPageOriginal)

    init {
        // With the placeholder in front, each list index equals the page number shown in the
        // titles. For example, pages A, B, C become [blank, A, B, C].
        lstPage.add(0, Page())
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipEditionPageListViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.it_neoflip_edition_pages, parent, false)
        return NeoFlipEditionPageListViewHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipEditionPageListViewHolder, position: Int) {
        // A recycled holder may have hidden a title earlier, so both titles are made visible again
        // before each bind.
        holder.txtTitle1.visibility = View.VISIBLE
        holder.txtTitle2.visibility = View.VISIBLE

        if (position == 0) {
            holder.txtTitle1.text = " "
            holder.imgCover1.setImageBitmap(null)
            // A recycled holder's blank left slot must not open the page it showed before.
            holder.imgCover1.tag = null
            holder.imgCover1.setOnClickListener(null)

            // Reads the first real page, so the list must hold at least one page when row 0 is
            // bound.
            val page = lstPage[1]
            holder.txtTitle1.visibility = View.GONE
            holder.txtTitle2.text = "1"
            context!!.let {
                val pathImage = it.filesDir.toString() + "/" + cd + "/" + page.ed + "/" + page.pageId + "THUMB"
                holder.imgCover2.tag = null
                Glide.with(it).asBitmap().load(pathImage).into(holder.imgCover2)
                holder.imgCover2.tag = page.pageId
                // The page id is read from the tag when the tap happens, not captured when the row
                // is bound.
                holder.imgCover2.setOnClickListener { v -> fncClick.invoke(v.tag as Int) }
            }
        } else {
            // Row n starts at list index 2n. For example, row 2 shows indices 4 and 5, titled "4"
            // and "5".
            val idxPage = position * 2

            val page1 = lstPage[idxPage]
            holder.txtTitle1.text = "" + (idxPage)
            context!!.let {

                val pathImage1 = it.filesDir.toString() + "/" + cd + "/" + page1.ed + "/" + page1.pageId + "THUMB"
                if (fileExists(pathImage1)) {
                    holder.imgCover1.tag = null
                    Glide.with(it).asBitmap().load(pathImage1).into(holder.imgCover1)
                } else {
                    // Without its thumbnail on disk yet, the slot shows no image, not a recycled row's one.
                    Glide.with(it).clear(holder.imgCover1)
                    holder.imgCover1.setImageBitmap(null)
                }
                holder.imgCover1.tag = page1.pageId
                holder.imgCover1.setOnClickListener { v -> fncClick.invoke(v.tag as Int) }
            }

            val idxPage2 = idxPage + 1
            // The last row can have only a left page. For example, 4 pages make a list of size 5,
            // and row 2 has index 4 but no index 5.
            if (idxPage2 < lstPage.size) {
                val page2 = lstPage[idxPage2]
                holder.txtTitle2.text = "" + (idxPage2)
                context!!.let {

                    val pathImage2 = it.filesDir.toString() + "/" + cd + "/" + page2.ed + "/" + page2.pageId + "THUMB"
                    if (fileExists(pathImage2)) {
                        holder.imgCover2.tag = null
                        Glide.with(it).asBitmap().load(pathImage2).into(holder.imgCover2)
                    } else {
                        // Without its thumbnail on disk yet, the slot shows no image, not a recycled row's one.
                        Glide.with(it).clear(holder.imgCover2)
                        holder.imgCover2.setImageBitmap(null)
                    }
                    holder.imgCover2.tag = page2.pageId
                    holder.imgCover2.setOnClickListener { v -> fncClick.invoke(v.tag as Int) }
                }
            } else {
                // The empty right slot loses its image, tag and listener, so it cannot open a page
                // left over from a recycled row.
                holder.txtTitle2.visibility = View.GONE
                holder.imgCover2.setImageBitmap(null)
                holder.imgCover2.tag = null
                holder.imgCover2.setOnClickListener(null)
            }
        }

    }

    override fun getItemCount(): Int {
        // Rounds half the list size up. For example, size 5 gives 2 + 1 = 3 rows.
        return lstPage.size / 2 + lstPage.size % 2
    }

    private fun fileExists(path: String): Boolean {
        return File(path).exists()
    }


}
