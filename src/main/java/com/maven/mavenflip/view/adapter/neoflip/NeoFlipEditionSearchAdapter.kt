/*
 * Lists keyword search hits, one row per TextItemSearch. Each row shows the page thumbnail from
 * filesDir, a caption with the page number and issue date, and a title. The title is the index
 * section that covers the page, or "Edição <date>" if none does. Below that is an excerpt around
 * the keyword with the match in bold. A tap finds the page by dbId and passes it and the row
 * position to fncClick.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.model.TextItemSearch
import com.maven.mavenflip.util.DateUtil.Companion.formatDefault
import java.util.Date
import java.util.Locale

class NeoFlipEditionSearchAdapter(
    private val issue: Issue,
    private val lstText: List<TextItemSearch>,
    private val lstPage: List<Page>,
    private val lstIndex: List<Index>,
    private val keyWord: String,
    private val fncClick: (page: Page, idxList: Int) -> Unit
) : RecyclerView.Adapter<NeoFlipEditionSearchViewHolder>() {

    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipEditionSearchViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.it_neoflip_editon_search, parent, false)
        return NeoFlipEditionSearchViewHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipEditionSearchViewHolder, position: Int) {
        // The position is kept in the tag so the listener reads the current row when tapped.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener { v ->
            val textItem = lstText[(v.tag as Int)]

            // If no page has a matching dbId, the tap does nothing.
            val page = lstPage.firstOrNull { pg -> pg.dbId == textItem.idPage }
            page?.let {
                fncClick.invoke(page, v.tag as Int)
            }
        }

        // Nothing is bound until onCreateViewHolder has set the context.
        if (context != null) {
            val textSearch = lstText[position]
            val path = "${context!!.filesDir}/${textSearch.cd}/${textSearch.ed}/${textSearch.pageid}THUMB"

            Glide.with(context!!).load(path).into(holder.imgCover)

            holder.txtImageCaption.text = "pg." + textSearch.number + " - " + formatDefault(Date(issue.data))

            // getBook takes a zero-based page index, hence number - 1.
            holder.txtTitle.text = getBook(textSearch.number - 1)?.let { it } ?: "Edição " + formatDefault(
                Date(
                    issue.data
                )
            )
            holder.txtDescription.text = getTextSpannable(textSearch.textContent)
        }
    }

    override fun getItemCount(): Int {
        return lstText.size
    }

    /**
     * Cuts a window from 70 characters before the match to 190 after its start. For example, a
     * match at 100 in a 250-character text gives substring(30, 250). If the keyword is not found,
     * indexOf is -1, so the window is the first 189 characters and nothing is bolded.
     */
    private fun getTextSpannable(textSearch: String): SpannableString {
        val upperTextSearch = textSearch.uppercase(Locale.getDefault())
        val uppercaseKeyWord = keyWord.uppercase(Locale.getDefault())

        val startTrimCha = 70 //Letras exibidas antes e depois do index encontrado
        val endTrimCha = 190

        val indexOf = upperTextSearch.indexOf(uppercaseKeyWord)
        var newTextCont = indexOf - startTrimCha
        if (newTextCont < 0) newTextCont = 0
        var newTextEndOf = indexOf + endTrimCha
        if (newTextEndOf > textSearch.length) newTextEndOf = textSearch.length

        val newText = textSearch.substring(newTextCont, newTextEndOf)
        // Each newline becomes a single space, so character offsets in the excerpt stay the same.
        val newText2 = newText.replace("\n", " ")
        val spannableString = SpannableString(newText2)

        // Both sides are uppercased, so the match ignores case.
        val indexOf2 = newText2.uppercase(Locale.getDefault()).indexOf(uppercaseKeyWord)
        if (indexOf2 > -1) {
            spannableString.setSpan(StyleSpan(Typeface.BOLD), indexOf2, indexOf2 + keyWord.length, 0)
        }

        return spannableString
    }

    /**
     * Walks the index from last to first and returns the first title whose start page (numberPage
     * - 1) is at or before idx. For example, entries at pages 1 and 5 give idx 6 the second title
     * and idx 0 the first. An idx before every entry returns null.
     */
    private fun getBook(idx: Int): String? {
        for (i in lstIndex.size - 1 downTo 0) {
            if (idx >= (lstIndex[i].numberPage - 1))
                return lstIndex[i].title
        }
        return null
    }
}
