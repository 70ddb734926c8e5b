/*
 * Fills a RecyclerView of issue cells, each with a cover loaded by Glide, a title, and optional
 * favorite and delete icons. onCreateViewHolder inflates the cell and keeps the parent's context.
 * onBindViewHolder needs that context for image loading, colors and the label setting, and does
 * nothing until a holder has been created. Click listeners read the row position back from view
 * tags that each bind rewrites, so a recycled cell reports the issue it currently shows.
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
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflip.Favorite
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.NeoFlipConfigUtil
import java.util.Date

/**
 * lstIssue can be replaced from outside, and getItemCount and every click lookup read whichever
 * list is current at that moment.
 */
class NeoFlipHomeAdapter(
    var lstIssue: List<Issue>,
    private val lstFavorites: List<Favorite>?,
    private val fncClick: (Issue) -> Unit,
    private val fncClickFavorite: ((ImageView, Issue) -> Unit)?,
    private val fncClickDelete: ((ImageView, Issue) -> Unit)?
) : RecyclerView.Adapter<NeoFlipHomeHolder>() {

    /**
     * Taken from the parent in each onCreateViewHolder, so it is null only before the first holder
     * exists.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipHomeHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_home, parent, false)
        context = parent.context

        return NeoFlipHomeHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipHomeHolder, position: Int) {
        val issue = lstIssue[position]

        context?.let { context ->
            Glide.with(context).load(issue.capaedicao).into(holder.imgCover)
            holder.imgCover.setOnClickListener {
                // The tag is read at click time, so a holder first bound at position 3 and later
                // rebound at position 7 reports lstIssue[7].
                fncClick(lstIssue[holder.itemView.tag as Int])
            }
            holder.itemView.tag = position
            // With the ByDate label type the issue's data value is shown through
            // DateUtil.formatDefault; any other type shows titulo.
            holder.txtTitle.text = if (NeoFlipConfigUtil.getLabelType(context) == NeoFlipConfigUtil.LabelType.ByDate) DateUtil.formatDefault(Date(issue.data)) else issue.titulo
            holder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.neoFlipCorHintCelulaPadrao))

            // A null favorites list hides the icon entirely, while an empty list shows the
            // unselected icon on every cell.
            lstFavorites?.let { lstFavorites ->
                val favorite = lstFavorites.firstOrNull { it.ed == issue.ed }

                holder.imgFavorite.setImageDrawable(ContextCompat.getDrawable(context,
                    if (favorite != null) R.drawable.ic_neoflip_favorite_imagem_selected
                    else R.drawable.ic_neoflip_favorite_imagem))
                holder.imgFavorite.visibility = View.VISIBLE
                holder.imgFavorite.tag = position
                holder.imgFavorite.setOnClickListener { view ->
                    view as ImageView

                    // The icon stays visible even when fncClickFavorite is null, and the click
                    // then does nothing.
                    fncClickFavorite?.invoke(view, lstIssue[view.tag as Int])
                }
                holder.imgFavorite.bringToFront()
            } ?: run {
                holder.imgFavorite.visibility = View.GONE
            }

            // Passing a delete callback turns the delete icon on for every row, and a null one
            // hides it for all rows.
            if (fncClickDelete != null) {
                holder.imgDelete.visibility = View.VISIBLE
                holder.imgDelete.tag = position
                holder.imgDelete.setOnClickListener { view ->
                    view as ImageView

                    fncClickDelete.invoke(view, lstIssue[view.tag as Int])
                }
            } else {
                holder.imgDelete.visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int {
        return lstIssue.size
    }
}
