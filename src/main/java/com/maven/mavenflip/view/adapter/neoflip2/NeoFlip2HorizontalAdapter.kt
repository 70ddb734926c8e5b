/*
 * Binds issues into horizontal cards that show a cover and a title, plus an options panel toggled
 * by an options icon. The cover's tag holds the bound position, and both the cover and panel click
 * handlers look up the issue through it. Binding needs the context saved when a holder is created.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue

class NeoFlip2HorizontalAdapter(
        var lstIssue: List<Issue>,
        private val fncClick: (Issue) -> Unit
) : RecyclerView.Adapter<NeoFlip2HorizontalHolder>() {

    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlip2HorizontalHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip2_horizontal, parent, false)
        context = parent.context
        return NeoFlip2HorizontalHolder(
                view
        )
    }

    override fun onBindViewHolder(holder: NeoFlip2HorizontalHolder, position: Int) {
        val issue = lstIssue[position]
        context?.run {
            holder.imgCover.tag = null
            Glide.with(this)
                    .load(issue.capaedicao)
                    .into(holder.imgCover)

            // Set only after the image load starts; both click handlers below read this tag to
            // find the current issue.
            holder.imgCover.tag = position

            holder.imgCover.setOnClickListener {
                fncClick(lstIssue[it.tag as Int])
            }

            holder.txtTitle.text = issue.titulo
            holder.txtTitle.setTextColor(ContextCompat.getColor(this, R.color.neoFlipCorHintCelulaPadrao))
            // Each bind resets the panel to hidden, so a recycled holder does not keep a panel
            // opened for another issue.
            holder.layoutOptions.visibility = View.GONE

            holder.layoutOptions.setOnClickListener {
                // When the panel is open, a click closes it; otherwise the issue is passed to
                // fncClick, the same as a cover click.
                val currentIssue = lstIssue[holder.imgCover.tag as Int]
                if(holder.layoutOptions.visibility == View.VISIBLE){
                    holder.layoutOptions.visibility = View.GONE
                } else {
                    fncClick(currentIssue)
                }
            }

            holder.imgOptions.setOnClickListener {
                holder.layoutOptions.visibility = if(holder.layoutOptions.visibility == View.VISIBLE){
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return lstIssue.size
    }
}
