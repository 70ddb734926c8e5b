/*
 * Holds the four views of a search-result row, looked up once so binding reuses them.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.cruzeirosul.R

class NeoFlipEditionSearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * imgCover and txtTitle resolve ids from br.com.cruzeirosul.R. The other two use
     * com.maven.mavenflip.R.
     */
    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var txtDescription: TextView = itemView.findViewById(com.maven.mavenflip.R.id.txtDescription)
    var txtImageCaption: TextView = itemView.findViewById(com.maven.mavenflip.R.id.txtImageCaption)
}
