/*
 * Shows issues as cover images with titles and passes a tapped issue to fncClick.
 * onCreateViewHolder inflates each row and keeps the parent's context, which onBindViewHolder then
 * uses to load the issue's cover into the holder's image with Glide.
 */
package com.maven.mavenflip.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue

class IssueListHomeAdapter(
    private val lstIssue: List<Issue>,
    private val fncClick: (Issue) -> Unit
) : RecyclerView.Adapter<IssueListHomeHolder>() {

    /**
     * Set by onCreateViewHolder, which always runs before any holder reaches onBindViewHolder, so
     * binding finds it already filled.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IssueListHomeHolder {
        return IssueListHomeHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.it_issue_list_home, parent, false
            )
        ).apply {
            context = parent.context
        }
    }

    override fun onBindViewHolder(holder: IssueListHomeHolder, position: Int) {
        val item = lstIssue[position]
        //carregar imagem
        Glide.with(context!!)
            .asBitmap()
            .load(item.capaedicao)
            .into(holder.imageView!!)
        //setar titulo
        holder.txtText?.text = item.titulo

        // The listener captures this position's item, so a recycled holder's click follows the
        // issue it was last bound to.
        holder.imageView?.setOnClickListener {
            //carregar issue
            fncClick.invoke(item)
        }
    }

    override fun getItemCount(): Int {
        return lstIssue.count()
    }
}
