package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.cruzeirosul.R

/**
 * Holds the cover and title views of a table-of-contents cell. Both are looked up once by id from
 * br.com.cruzeirosul.R, and each lookup must find a view when the holder is built.
 */
class NeoFlipHomeBookHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
}
