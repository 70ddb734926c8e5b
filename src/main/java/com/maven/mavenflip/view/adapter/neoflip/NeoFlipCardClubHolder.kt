/*
 * Holds the cover image, title and discount views of one card club row, looked up once by id so
 * the adapter can fill them on each bind.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.cruzeirosul.R

class NeoFlipCardClubHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
    var imgCover = itemView.findViewById(R.id.imgCover) as ImageView
    var txtTitle = itemView.findViewById(R.id.txtTitle) as TextView
    var txtDiscount = itemView.findViewById(com.maven.mavenflip.R.id.txtDiscount) as TextView
}
