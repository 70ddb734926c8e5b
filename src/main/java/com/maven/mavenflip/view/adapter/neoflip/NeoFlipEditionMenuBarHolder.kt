/*
 * Holds the single text view of one edition menu row, looked up once by id.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class NeoFlipEditionMenuBarHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
    var txtMenu = itemView.findViewById(R.id.txtMenu) as TextView
}
