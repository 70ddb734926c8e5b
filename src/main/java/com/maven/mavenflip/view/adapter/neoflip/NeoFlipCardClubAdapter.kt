/*
 * Shows a list of card club offers in a RecyclerView. Each row gets its cover image loaded by
 * Glide, its title and its discount text. A click on the cover passes that row's CardClubItem to
 * the callback given at construction. The inflating context is kept from onCreateViewHolder so
 * binding can use it.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.CardClubItem

class NeoFlipCardClubAdapter (private val lstCardClub: List<CardClubItem>,
                              private val fncClick: (CardClubItem) -> Unit) : RecyclerView.Adapter<NeoFlipCardClubHolder>() {
    /**
     * Set in onCreateViewHolder; onBindViewHolder skips the image load while it is still null.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipCardClubHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_card_club, parent, false)
        context = parent.context

        return NeoFlipCardClubHolder(itemView)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: NeoFlipCardClubHolder, position: Int) {
        val card= lstCardClub[position]

        this.context?.let {
            // The cover's tag is cleared before the Glide load and is set to the row position only
            // after it.
            holder.imgCover.tag = null
            Glide.with(it)
                .asBitmap()
                .load(card.image)
                .into(holder.imgCover)
        }

        holder.txtTitle.text = card.title

        holder.txtDiscount.text = card.discount

        holder.imgCover.tag = position
        // The position is read back from the tag at click time, so a recycled view reports the
        // item it is bound to now.
        holder.imgCover.setOnClickListener {
            fncClick(lstCardClub[it.tag as Int])
        }
    }

    override fun getItemCount(): Int = lstCardClub.size
}
