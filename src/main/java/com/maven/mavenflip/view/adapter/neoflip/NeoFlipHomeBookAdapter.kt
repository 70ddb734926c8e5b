/*
 * Lists table-of-contents entries as cells showing a title and the thumbnail of the page each
 * entry points to. The adapter finds that thumbnail by matching the entry's pageId against
 * lstPages. As in the other adapters, the context comes from onCreateViewHolder, and each cover
 * click finds its entry through the position stored in the cover's tag at bind time.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Page

class NeoFlipHomeBookAdapter(
    private val lstPages: List<Page>,
    private val lstIndex: List<Index>,
    private val fncClick: (Index) -> Unit
) : RecyclerView.Adapter<NeoFlipHomeBookHolder>() {

    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipHomeBookHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_home_book, parent, false)
        context = parent.context

        return NeoFlipHomeBookHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipHomeBookHolder, position: Int) {
        // If two pages share a pageId, the first page's thumb is used, because the lookup scans
        // lstPages with firstOrNull.
        val index = lstIndex[position]

        context?.let { context ->
            holder.imgCover.tag = null
            // If no page has this pageId, the null load clears the cover of an earlier bind.
            Glide.with(context).load(lstPages.firstOrNull { it.pageId == index.pageId }?.thumb).into(holder.imgCover)
            holder.txtTitle.text = index.title
            holder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.neoFlipCorHintCelulaPadrao))

            holder.imgCover.tag = position
            // Only the cover reacts to taps, passing lstIndex[tag], and the title has no listener.
            holder.imgCover.setOnClickListener { view ->
                fncClick(lstIndex[view.tag as Int])
            }
        }
    }

    /**
     * The row count follows lstIndex alone, so lstPages may be longer, shorter or in any order.
     */
    override fun getItemCount(): Int {
        return lstIndex.size
    }
}
