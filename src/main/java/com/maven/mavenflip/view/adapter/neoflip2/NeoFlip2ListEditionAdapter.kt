/*
 * Displays editions as cards, each showing a cover, a title and a hidden options panel with
 * favorite and download buttons. Taps on a card go to the three callbacks passed in. The favorite
 * and download callbacks return whether the action took effect, and the card changes its icon only
 * when they return true. Favorite and download state comes from matching each issue's ed against
 * lstFavorite and lstDownload, which this adapter only reads. onBindViewHolder needs the context
 * that onCreateViewHolder stores.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflip.Favorite

/**
 * fncFavoriteClick gets the issue and whether it is a favorite now. fncDownloadClick gets the
 * issue and true when the issue is not yet in lstDownload.
 */
class NeoFlip2ListEditionAdapter(
    var lstIssue: List<Issue>,
    var lstFavorite: List<Favorite>,
    var lstDownload: List<Issue>,
    private val fncClick: (Issue) -> Unit,
    private val fncFavoriteClick: (Issue, Boolean) -> Boolean,
    private val fncDownloadClick: (Issue, Boolean) -> Boolean
) : RecyclerView.Adapter<NeoFlip2ListEditionHolder>() {
    /**
     * Stays null until the first onCreateViewHolder call, then holds the most recent parent's
     * context.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlip2ListEditionHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip2_list_edition, parent, false)
        context = parent.context
        return NeoFlip2ListEditionHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlip2ListEditionHolder, position: Int) {
        val issue = lstIssue[position]

        // Binding is skipped entirely while no holder has been created.
        if (context == null) { return } // Just in case
        val context = context!!

        // The cover's tag holds the bound position, which the cover and panel listeners use to
        // look up the issue at tap time.
        holder.imgCover.tag = null
        Glide.with(context).load(issue.capaedicao).into(holder.imgCover)

        holder.imgCover.tag = position
        holder.imgCover.setOnClickListener { view ->
            val pos = view.tag as Int
            val currentIssue = lstIssue[pos]

            fncClick(currentIssue)
        }

        holder.txtTitle.text = issue.titulo
        holder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.neoFlipCorHintCelulaPadrao))
        // Every bind hides the panel, so a recycled row never keeps a panel left open by its
        // previous item.
        holder.layoutOptions.visibility = View.GONE

        // A tap on the open panel closes it, while a tap on the hidden panel opens the issue the
        // same way the cover does.
        holder.layoutOptions.setOnClickListener { view ->
            val currentIssue = lstIssue[holder.imgCover.tag as Int]

            if (holder.layoutOptions.visibility == View.VISIBLE)
                holder.layoutOptions.visibility = View.GONE
            else
                fncClick(currentIssue)
        }

        holder.imgOptions.setOnClickListener { view ->
            holder.layoutOptions.visibility =
                if (holder.layoutOptions.visibility == View.VISIBLE) View.GONE
                else View.VISIBLE
        }

        val isFavorite: Boolean = lstFavorite.find { it.ed == issue.ed } != null
        holder.imgFavorite.setImageResource(
            if (isFavorite) R.drawable.ic_neoflip2_favorite_marked
            else R.drawable.ic_neoflip2_favorite
        )
        // The tag holds ed, not a position, and the listener rereads the lists on each click.
        // first throws if lstIssue has no issue with that ed.
        holder.imgFavorite.tag = issue.ed
        holder.imgFavorite.setOnClickListener { view ->
            val itemEd = view.tag as String
            val itemFavorite: Boolean = lstFavorite.find { it.ed == itemEd } != null
            val itemIssue = lstIssue.first { it.ed == itemEd }

            // The callback gets the current state. For example, an issue that is not a favorite
            // switches to the marked icon when the callback returns true. lstFavorite is not
            // changed here, so a second tap sees the old state until the caller replaces the list.
            val resultadoFavoritar = fncFavoriteClick(itemIssue, itemFavorite)
            if (resultadoFavoritar) {
                holder.imgFavorite.setImageResource(
                    if (!itemFavorite) R.drawable.ic_neoflip2_favorite_marked
                    else R.drawable.ic_neoflip2_favorite
                )
            }
        }

        val isDownloaded: Boolean = lstDownload.find { it.ed == issue.ed } != null
        holder.imgDownload.setImageResource(
            if (isDownloaded) R.drawable.ic_neoflip2_remove_edition
            else R.drawable.ic_neoflip2_download
        )
        holder.imgDownload.tag = issue.ed
        holder.imgDownload.setOnClickListener { view ->
            val itemEd = view.tag as String
            val itemIsDownloaded: Boolean = lstDownload.find { it.ed == itemEd } != null
            val itemIssue = lstIssue.first { it.ed == itemEd }

            // Passes true when the issue is absent from lstDownload. A true result swaps the icon
            // to the remove icon.
            val downloadResult = fncDownloadClick(itemIssue, !itemIsDownloaded)
            if (downloadResult) {
                holder.imgDownload.setImageResource(
                    if (!itemIsDownloaded) R.drawable.ic_neoflip2_remove_edition
                    else R.drawable.ic_neoflip2_download
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return lstIssue.size
    }
}
