/*
 * Shows one edition loaded from the local store by dbId and switches its buttons between a
 * downloaded set and a not-downloaded set. Download and online reading must first pass canOpen;
 * otherwise the sign-in screen opens. While the screen is started, progress arrives as sticky
 * EventDownloadUpdated events, and reaching 100 triggers refresh. Deletion and completion both go
 * through refresh, which reads the edition from the store again before setting the buttons.
 */
package com.maven.mavenflip.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DateUtil
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * One edition (extra "id_issue" = Issue.dbId): cover, title and date; read it when downloaded,
 * download it (progress from EventDownloadUpdated), read it online, or delete it. A paid edition
 * opens only when logged in.
 */
class IssueDetailActivity : MavenFlipBaseActivity() {

    /**
     * Reassigned by refresh, and the click handlers read the field when clicked, so they use the
     * latest stored copy.
     */
    private lateinit var issue: Issue
    /**
     * Lazy so the lookup runs after setContentView; resolving it before the layout is set would
     * fail.
     */
    private val txtProgress: TextView by lazy { findViewById<TextView>(R.id.txtIssueDetailProgress) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_issue_detail)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        issue = App.datasourcereadonly.getIssue(intent.getIntExtra("id_issue", 0))
        title = issue.titulo ?: ""

        Glide.with(this).asBitmap().load(issue.capaedicao).into(findViewById<ImageView>(R.id.imgIssueDetailCover))
        findViewById<TextView>(R.id.txtIssueDetailTitle).text = issue.titulo
        findViewById<TextView>(R.id.txtIssueDetailDate).text = DateUtil.formatCoverDate(Date(issue.data))

        findViewById<Button>(R.id.btnIssueDetailRead).setOnClickListener {
            startActivity(Intent(this, PdfViewActivity::class.java).putExtra("id_issue", issue.dbId))
        }
        findViewById<Button>(R.id.btnIssueDetailDownload).setOnClickListener {
            // A paid edition without a sign-in opens the login screen and queues nothing.
            if (!canOpen()) openLogin(false)
            else {
                txtProgress.visibility = View.VISIBLE
                // Shows 0% at once, before the first progress event arrives.
                txtProgress.text = "0%"
                App.downloaderController.addIssueforDownload(issue.dbId)
            }
        }
        findViewById<Button>(R.id.btnIssueDetailOnline).setOnClickListener {
            // Online reading hands over the whole Serializable Issue instead of its dbId.
            if (!canOpen()) openLogin(false)
            else startActivity(Intent(this, PdfViewActivity::class.java).putExtra("online", true).putExtra("issue", issue))
        }
        findViewById<Button>(R.id.btnIssueDetailDelete).setOnClickListener {
            App.deleteIssue(issue.dbId)
            // refresh reads the edition again, so the buttons follow its new downloadStatus.
            refresh()
        }
        refresh()
    }

    override fun onStart() {
        super.onStart()
        // With a sticky subscriber, registering here delivers the last progress event at once, so
        // a download that started before this screen opened still shows its percent.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventDownloadUpdated) {
        // Events for other editions are ignored by comparing ed. For example, 45 shows "45%"; 100
        // hides the label and calls refresh, which reads downloadStatus again.
        if (event.ed != issue.ed) return
        txtProgress.visibility = if (event.percent < 100) View.VISIBLE else View.GONE
        txtProgress.text = "${event.percent}%"
        if (event.percent == 100) refresh()
    }

    private fun canOpen(): Boolean {
        // Signed-in users can open any edition. Otherwise acesso must equal the free-access
        // string, ignoring case.
        return App.isLogin || issue.acesso.lowercase() == getString(R.string.type_access_free).lowercase()
    }

    /** Downloaded: read and delete; otherwise download and read online. */
    private fun refresh() {
        issue = App.datasourcereadonly.getIssue(issue.dbId)
        // Read and Delete show only when downloadStatus is exactly 100; a partial download such as
        // 60 still shows Download and Online.
        val downloaded = issue.downloadStatus == 100
        findViewById<Button>(R.id.btnIssueDetailRead).visibility = if (downloaded) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.btnIssueDetailDelete).visibility = if (downloaded) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.btnIssueDetailDownload).visibility = if (downloaded) View.GONE else View.VISIBLE
        findViewById<Button>(R.id.btnIssueDetailOnline).visibility = if (downloaded) View.GONE else View.VISIBLE
    }
}
