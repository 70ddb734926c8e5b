/*
 * Searches through the data source when the query is submitted and lists one row per matching
 * page. Each result is paired with its edition's dbId so the tap handler can open the right
 * edition, and the 1-based page number becomes a pager position. fromReader, read from the calling
 * activity, decides whether a tap answers the caller or opens the reader.
 */
package com.maven.mavenflip.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.TextItemSearch
import com.maven.mavenflip.util.extension.onSubmit

/**
 * Text search. Called by the reader (for PdfViewActivity.SEARCH_RESULT) it searches the reader's
 * edition (App.actualIssue) and returns the chosen result's "page_number"; otherwise it searches
 * every downloaded edition and opens the reader on the chosen page.
 */
class SearchActivity : MavenFlipBaseActivity() {

    /**
     * callingActivity is set only for startActivityForResult, as onSearchRequested uses; a plain
     * startActivity leaves it null, so fromReader is false.
     */
    private val fromReader: Boolean
        get() = callingActivity?.className == PdfViewActivity::class.java.name

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.search_title)

        val txtQuery = findViewById<EditText>(R.id.txtSearchQuery)
        txtQuery.onSubmit { search(txtQuery.text.toString()) }
        findViewById<Button>(R.id.btnSearchQuery).setOnClickListener { search(txtQuery.text.toString()) }
    }

    private fun search(query: String) {
        // A blank query such as "   " leaves the previous results in place.
        if (query.isBlank()) return
        val db = App.datasourcereadonly
        // When called from the reader with no actualIssue, the search falls back to all downloads.
        val issues = App.actualIssue.takeIf { fromReader }?.let { listOf(it) } ?: db.allIssueDownloads
        val results = mutableListOf<Pair<Int, TextItemSearch>>()
        // Results keep the edition order first, then the order searchWordInIssue returns.
        issues.forEach { issue -> db.searchWordInIssue(query, issue.dbId).forEach { results.add(Pair(issue.dbId, it)) } }

        val list = findViewById<ListView>(R.id.listSearchResults)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, results.map {
            getString(R.string.search_result, it.second.ed, it.second.number, excerpt(it.second.textContent, query))
        })
        list.setOnItemClickListener { _, _, position, _ ->
            // number is 1-based; the reader's page_number is a pager position.
            val pageNumber = results[position].second.number - 1
            if (fromReader) {
                setResult(Activity.RESULT_OK, Intent().putExtra("page_number", pageNumber))
            } else {
                startActivity(Intent(this, PdfViewActivity::class.java)
                    .putExtra("id_issue", results[position].first)
                    .putExtra("page_number", pageNumber))
            }
            // Finishing returns the result to the reader, or leaves the newly opened reader on
            // top.
            finish()
        }
        findViewById<TextView>(R.id.txtSearchEmpty).visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Up to 40 characters on each side of the first match. */
    private fun excerpt(text: String, query: String): String {
        // With no match, indexOf gives -1, which is clamped to 0, so the excerpt starts at the
        // beginning of the text. A match at 100 with a 5-letter query keeps characters 60 to 144.
        val at = text.indexOf(query, ignoreCase = true).coerceAtLeast(0)
        return text.substring((at - 40).coerceAtLeast(0), (at + query.length + 40).coerceAtMost(text.length)).replace('\n', ' ')
    }
}
