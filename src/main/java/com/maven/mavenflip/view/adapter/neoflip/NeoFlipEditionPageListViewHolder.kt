/*
 * Holds two cover images, each with its title, for one row of the page list, looked up once by id
 * so a row can show a pair of pages.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class NeoFlipEditionPageListViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
    var imgCover1 = itemView.findViewById(R.id.img1) as ImageView
    var txtTitle1 = itemView.findViewById(R.id.txt1) as TextView

    var imgCover2 = itemView.findViewById(R.id.img2) as ImageView
    var txtTitle2 = itemView.findViewById(R.id.txt2) as TextView
}
