/*
 * Holds the views of one horizontal issue card: the cover, title, options icon and panel, and the
 * favorite, share and download icons. The ids come from two R classes.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.cruzeirosul.R

class NeoFlip2HorizontalHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var imgOptions: ImageView = itemView.findViewById(com.maven.mavenflip.R.id.imgOptions)
    var layoutOptions: ViewGroup = itemView.findViewById(com.maven.mavenflip.R.id.layoutOptions)
    var imgFavorite: ImageView = itemView.findViewById(R.id.imgFavorite)
    var imgShare: ImageView = itemView.findViewById(com.maven.mavenflip.R.id.imgShare)
    var imgDownload: ImageView = itemView.findViewById(com.maven.mavenflip.R.id.imgDownload)
}
