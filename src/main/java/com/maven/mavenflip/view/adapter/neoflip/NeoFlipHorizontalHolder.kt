package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.cruzeirosul.R

/**
 * Holds the cover, title and favorite icon of a favorites cell. The views are found once by id
 * from br.com.cruzeirosul.R when the cell is inflated and are then reused on every bind.
 */
class NeoFlipHorizontalHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var imgFavorite: ImageView = itemView.findViewById(R.id.imgFavorite)
}
