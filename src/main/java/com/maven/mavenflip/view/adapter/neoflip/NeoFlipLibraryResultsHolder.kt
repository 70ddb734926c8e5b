/*
 * Holds the cover image, title text and favorite icon of one library result card, found once by id
 * in the inflated item view.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.cruzeirosul.R

class NeoFlipLibraryResultsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var imgFavorite: ImageView = itemView.findViewById(R.id.imgFavorite)
}
