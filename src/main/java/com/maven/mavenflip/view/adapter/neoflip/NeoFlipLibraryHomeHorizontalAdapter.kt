/*
 * Renders one event's editions as cards with a title, a cover image and an optional favorite
 * toggle, and hands card and favorite clicks to callbacks supplied by the caller. The title is
 * either the formatted edition date or the edition title, depending on NeoFlipConfigUtil's label
 * type for the context. The favorites list is only read during binding, so the favorite icons show
 * its contents as of the last bind.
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
import com.maven.mavenflip.model.neoflip.LibraryEventEditionItem
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.NeoFlipConfigUtil
import java.util.Date

class NeoFlipLibraryHomeHorizontalAdapter(
    var lstLibraryEventEditionItem: List<LibraryEventEditionItem>,
    private val lstFavorites: List<Favorite>?,
    private val fncClickFavorite: (imgFavorite: ImageView, edition: LibraryEventEditionItem) -> Unit,
    private val fncClick: (item: LibraryEventEditionItem) -> Unit
) : RecyclerView.Adapter<NeoFlipLibraryHomeHorizontalHolder>() {

    /**
     * Captured in onCreateViewHolder; binding is skipped while it is null.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipLibraryHomeHorizontalHolder {
        return NeoFlipLibraryHomeHorizontalHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.it_neoflip_library_main_horizontal, parent, false)
        ).also {
            context = parent.context
        }
    }

    override fun getItemCount(): Int {
        return lstLibraryEventEditionItem.size
    }

    override fun onBindViewHolder(holder: NeoFlipLibraryHomeHorizontalHolder, position: Int) {
        val item = lstLibraryEventEditionItem[position]
        val parent = context ?: return

        holder.txtTitle.text = if (NeoFlipConfigUtil.getLabelType(parent) == NeoFlipConfigUtil.LabelType.ByDate) {
            val date = Date(item.date)
            DateUtil.formatDefault(date)
        } else {
            item.title
        }

        // Because the holder's image view is reused, a new Glide load into it replaces any earlier
        // request for that view.
        Glide.with(parent).load(item.thumb).into(holder.imgCover)

        // The position goes in the tag and is resolved against lstLibraryEvent only when the card
        // is clicked.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener { view ->
            fncClick(lstLibraryEventEditionItem[view.tag as Int])
        }

        // A null favorites list hides the icon, while an empty list still shows it, in its
        // unselected state.
        lstFavorites?.let { lst ->
            val isFavorite = lst.firstOrNull {
                // Editions are matched by ed alone. A linear scan is run on each bind, and
                // duplicate entries still count as a single match.
                it.ed == item.ed
            } != null

            holder.imgFavorite.setImageDrawable(
                ContextCompat.getDrawable(
                    parent,
                    if (isFavorite) R.drawable.ic_neoflip_favorite_imagem_selected
                    else R.drawable.ic_neoflip_favorite_imagem
                )
            )

            holder.imgFavorite.visibility = View.VISIBLE
            holder.imgFavorite.tag = position
            holder.imgFavorite.setOnClickListener {
                val imgFavorite = it as ImageView
                fncClickFavorite(
                    imgFavorite,
                    lstLibraryEventEditionItem[imgFavorite.tag as Int]
                )
            }
            // This raises the icon above its siblings in the parent's drawing order, so it stays
            // on top of the cover.
            holder.imgFavorite.bringToFront()
        } ?: run {
            holder.imgFavorite.visibility = View.GONE
        }

    }

}
