/*
 * Binds a list of issues into cover cards, each showing a thumbnail, a caption and, when a
 * favorites list is supplied, a favorite star. The context is saved when the first holder is
 * created and reused at bind time, so binding does nothing until then. Clicks go back to the
 * caller's callbacks with the issue looked up through the position stored in a view tag.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.Favorite
import com.maven.mavenflip.model.neoflip.IssueInterface
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.NeoFlipConfigUtil
import java.util.Date

class NeoFlipLibraryResultsAdapter(
    var lstIssue: ArrayList<IssueInterface>,
    private val lstFavorites: List<Favorite>?,
    private val fncClick: (IssueInterface) -> Unit,
    private val fncClickFavorite: (ImageView, IssueInterface) -> Unit
) : RecyclerView.Adapter<NeoFlipLibraryResultsHolder>() {

    /**
     * Set in onCreateViewHolder; onBindViewHolder skips all of its work while this is null.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipLibraryResultsHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_home, parent, false)
        context = parent.context
        return NeoFlipLibraryResultsHolder(
            view
        )
    }

    override fun onBindViewHolder(holder: NeoFlipLibraryResultsHolder, position: Int) {
        val issue = lstIssue[position]
        context?.run ctx@{
            Glide.with(this)
                .load(issue.thumb)
                .into(holder.imgCover)

            // The listener reads the item view's tag when clicked, not the position captured now,
            // so a recycled holder reports the issue it was most recently bound to.
            holder.imgCover.setOnClickListener {
                fncClick(lstIssue[holder.itemView.tag as Int])
            }

            holder.itemView.tag = position

            // The caption is the issue date, formatted, when the configured label type is ByDate;
            // otherwise it is the issue title.
            holder.txtTitle.text = when (NeoFlipConfigUtil.getLabelType(this)) {
                NeoFlipConfigUtil.LabelType.ByDate -> DateUtil.formatDefault(Date(issue.date))
                else -> issue.title
            }

            // A null favorites list hides the star. A non-null list, even an empty one, shows it,
            // and it is drawn selected only when a favorite has the same ed as this issue.
            lstFavorites?.run {
                val favorite = this.firstOrNull {
                    it.ed == issue.ed
                }
                holder.imgFavorite.setImageDrawable(
                    ContextCompat.getDrawable(this@ctx, when(favorite){
                        null -> R.drawable.ic_neoflip_favorite_imagem
                        else -> R.drawable.ic_neoflip_favorite_imagem_selected
                    })
                )
                holder.imgFavorite.visibility = View.VISIBLE
                holder.imgFavorite.tag = position
                holder.imgFavorite.setOnClickListener {
                    // The clicked ImageView is passed along so the caller can swap its drawable
                    // after changing the favorite.
                    fncClickFavorite(it as ImageView, lstIssue[it.tag as Int])
                }
                holder.imgFavorite.bringToFront()
            } ?: run {
                holder.imgFavorite.visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int {
        return lstIssue.size
    }
}
