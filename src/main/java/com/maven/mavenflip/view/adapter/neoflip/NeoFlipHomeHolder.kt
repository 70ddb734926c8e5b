package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.cruzeirosul.R

/**
 * Caches the four views of an issue cell so that binding does not search the layout again. The
 * cover, title and favorite ids come from br.com.cruzeirosul.R, while imgDelete uses
 * com.maven.mavenflip.R.
 */
class NeoFlipHomeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var imgFavorite: ImageView = itemView.findViewById(R.id.imgFavorite)
    var imgDelete: ImageView = itemView.findViewById(com.maven.mavenflip.R.id.imgDelete)
}
