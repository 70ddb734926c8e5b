/*
 * Holds the views of one edition row, each looked up by id once when the holder is built, so each
 * bind can use them directly.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.cruzeirosul.R

class NeoFlip2ListEditionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Cover, title and favorite resolve through the imported R, and the rest through
     * com.maven.mavenflip.R. A missing id fails at construction because the properties are
     * non-null.
     */
    var imgCover: ImageView = itemView.findViewById<ImageView>(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById<TextView>(R.id.txtTitle)
    var imgOptions: ImageView = itemView.findViewById<ImageView>(com.maven.mavenflip.R.id.imgOptions)
    var layoutOptions: ViewGroup = itemView.findViewById<ViewGroup>(com.maven.mavenflip.R.id.layoutOptions)
    var imgFavorite: ImageView = itemView.findViewById<ImageView>(R.id.imgFavorite)
    var imgShare: ImageView = itemView.findViewById<ImageView>(com.maven.mavenflip.R.id.imgShare)
    var imgDownload: ImageView = itemView.findViewById<ImageView>(com.maven.mavenflip.R.id.imgDownload)
}
