/*
 * Holds a home-list row's cover image and caption, looked up once when the row view is created so
 * that binding can reuse them; each is null when the row's layout lacks that id.
 */
package com.maven.mavenflip.view.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R

class IssueListHomeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val imageView: ImageView? = itemView.findViewById(R.id.imgIssueListHome)
    val txtText: TextView? = itemView.findViewById(R.id.txtIssueListHome)
}
