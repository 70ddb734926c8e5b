/*
 * Lists the edition's index entries as a row of menu labels. Each title is shown in upper case
 * using the default locale, in white in dark mode and black otherwise. A click on the row sends
 * that Index to fncClick.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index

import java.util.Locale

class NeoFlipEditionMenuBarAdapter (private val lstIndex: List<Index>,
                                    private val isDarkMode: Boolean,
                                    private val fncClick: (Index) -> Unit) : RecyclerView.Adapter<NeoFlipEditionMenuBarHolder>() {
    /**
     * Captured from the parent when a holder is created; binding skips setting the text colour
     * while it is null.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipEditionMenuBarHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_edition_menu, parent, false)
        context = parent.context

        return NeoFlipEditionMenuBarHolder(itemView)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: NeoFlipEditionMenuBarHolder, position: Int) {
        val index = lstIndex[position]

        holder.txtMenu.text = index.title.uppercase(Locale.getDefault())

        this.context?.let {
            holder.txtMenu.setTextColor(
                ContextCompat.getColor(
                   it, if (isDarkMode) {
                       android.R.color.white
                    } else {
                       android.R.color.black
                   }
                ))
        }

        // The position is stored on the row view and read back at click time, so a recycled row
        // reports the entry it shows now.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener {
            fncClick(lstIndex[it.tag as Int])
        }
    }

    override fun getItemCount(): Int = lstIndex.size
}
