/*
 * Caches the header text view of a navigation row for RecyclerView binding; it is null when the
 * row's layout has no such id.
 */
package com.maven.mavenflip.view.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R

class IssueListNavigationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val txtText: TextView? = itemView.findViewById(R.id.txtIssueListNavigationHeader)
}
