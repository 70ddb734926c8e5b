/*
 * Holds the cover, title and favorite views of one edition card, looked up once when the holder is
 * created so that every bind reuses them.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.cruzeirosul.R

class NeoFlipLibraryHomeHorizontalHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var imgFavorite: ImageView = itemView.findViewById(R.id.imgFavorite)
}
