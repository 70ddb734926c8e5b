/*
 * Rebuilds the list on every resume from the downloaded editions: one row per edition, or one row
 * per favourite page in favourites mode. Each row carries the edition's dbId and, for pages, a
 * pager position, which the tap handler passes to the reader. Rebuilding in onResume picks up
 * downloads and favourites changed on other screens.
 */
package com.maven.mavenflip.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DateUtil
import java.util.Date

/**
 * Extra "content": "downloads" lists the downloaded editions, "favorites" the pages marked
 * favourite in the reader (Page.favority). A tap opens the reader (on that page).
 */
class MyDownloadsActivity : MavenFlipBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_downloads)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        val db = App.datasourcereadonly
        // Any other content value, or none, shows the downloads list.
        val favorites = intent.getStringExtra("content") == "favorites"
        setTitle(if (favorites) R.string.my_favorites_title else R.string.my_downloads_title)

        // Each entry: its text, the edition's dbId and the reader position (null = the start).
        val entries = mutableListOf<Triple<String, Int, Int?>>()
        db.allIssueDownloads.forEach { issue ->
            if (favorites) {
                // position is the page's index in the list getAllPage returns and is passed as the
                // reader's page_number; the label shows position + 1, so index 4 reads as page 5.
                db.getAllPage(issue.dbId, true).forEachIndexed { position, page ->
                    if (page.favority == 1)
                        entries.add(Triple(getString(R.string.my_favorites_page, issue.titulo ?: issue.ed, position + 1), issue.dbId, position))
                }
            } else {
                // A null titulo falls back to ed.
                entries.add(Triple("${issue.titulo ?: issue.ed} · ${DateUtil.formatDefault(Date(issue.data))}", issue.dbId, null))
            }
        }

        val list = findViewById<ListView>(R.id.listMyDownloads)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, entries.map { it.first })
        // entries and the adapter's strings share indexes, so position picks the matching row.
        list.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent(this, PdfViewActivity::class.java)
            intent.putExtra("id_issue", entries[position].second)
            // Edition rows pass no page_number, so the reader opens at its default page.
            entries[position].third?.let { intent.putExtra("page_number", it) }
            startActivity(intent)
        }
        findViewById<TextView>(R.id.txtMyDownloadsEmpty).visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
    }
}
