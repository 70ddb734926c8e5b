/*
 * Shows a fixed list of strings as header rows, one row per entry, placing each string in the
 * holder's text view; the row count follows the list size.
 */
package com.maven.mavenflip.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R

class IssueListNavigationAdapter(
    private val lstData: List<String>
) : RecyclerView.Adapter<IssueListNavigationHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IssueListNavigationHolder {
        return IssueListNavigationHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.it_issue_list_navigation_header, parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: IssueListNavigationHolder, position: Int) {
        // Rows map one-to-one to list indexes, and no click handling is attached.
        val item = lstData[position]
        holder.txtText?.text = item
    }

    override fun getItemCount(): Int {
        return lstData.count()
    }
}
