/*
 * Downloads editions on one background thread, one after another, each taking every page's PDF,
 * its thumbnail and its text. queued holds the ed of each edition that is waiting or running, so
 * the same edition is never queued twice, and isDownloading reads it. download stores each page's
 * files synchronously on the executor thread and raises the percent after each page; the first
 * page that fails stops that edition. deleteIssue removes the PDF and thumbnail directories and
 * calls Repository.resetDownload.
 */
package com.maven.mavenflip.downloader.pdf

import android.os.Environment
import android.util.Log
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.parser.IssuesXmlParser
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.util.Collections
import java.util.concurrent.Executors

/**
 * Downloads editions for offline reading, one at a time in queue order: every page's PDF
 * (PdfFileExecute.getPdfPath), its thumbnail (filesDir/cd/ed/<pageId>THUMB) and its text
 * (page.textContent). Each page raises the edition's downloadStatus and posts
 * EventDownloadUpdated(ed, percent) sticky; 100 means complete. An edition stored without pages
 * gets them first from urlWebservicePublish?cd=&ed=.
 */
class PdfController(private val app: MavenFlipApp) {

    /**
     * A single thread runs the downloads strictly in queue order; as a daemon it does not keep the
     * process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "PdfController").apply { isDaemon = true } }
    /**
     * Synchronized because callers add from their own thread while the executor thread removes.
     */
    private val queued: MutableSet<String> = Collections.synchronizedSet(HashSet())

    fun isDownloading(ed: String): Boolean = queued.contains(ed)

    fun addIssueforDownload(issueDbId: Int) {
        val issue = app.datasourceWrite.getIssue(issueDbId) ?: return
        // add returns false when the ed is already waiting or running, so a second request is
        // dropped.
        if (!queued.add(issue.ed)) return
        executor.execute {
            try {
                download(issue)
            } catch (e: Exception) {
                Log.e("PdfController", "download ${issue.ed}", e)
            } finally {
                // The ed is removed even after an early return or an exception, so the edition can
                // be queued again.
                queued.remove(issue.ed)
            }
        }
    }

    /** Removes the edition's files and its download state. */
    fun deleteIssue(issueDbId: Int) {
        val issue = app.datasourceWrite.getIssue(issueDbId) ?: return
        // The parent directory of PdfFileExecute.getPdfPath for this ed.
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), issue.ed).deleteRecursively()
        thumbDir(issue).deleteRecursively()
        app.datasourceWrite.resetDownload(issueDbId)
    }

    // The readers look thumbnails up under the cd of the edition's publication (R.string.cd when unknown).
    private fun thumbDir(issue: Issue): File {
        // When idPublish is null or 0, getPublish(0) finds no row, since AUTOINCREMENT ids start
        // at 1, and the fallback cd is used.
        val cd = app.datasourceWrite.getPublish(issue.idPublish ?: 0)?.cd ?: app.getString(R.string.cd)
        return File(app.filesDir, "$cd/${issue.ed}")
    }

    private fun download(issue: Issue) {
        val repository = app.datasourceWrite
        val service = MavenFlipApp.getService(1, app)
        var pages = repository.getAllPage(issue.dbId, false)
        if (pages.isEmpty()) {
            val url = app.getString(R.string.urlWebservicePublish) + "?cd=" + issue.cd + "&ed=" + issue.ed
            // An empty body, or a response without an edition, ends the download with the status
            // unchanged.
            val body = service.getGeneric(url).execute().body() ?: return
            val remote = body.use { IssuesXmlParser().parseXml(it.byteStream()).firstOrNull() } ?: return
            repository.createIssuePage(issue, remote.pages, remote.indexes)
            pages = repository.getAllPage(issue.dbId, false)
        }
        val thumbDir = thumbDir(issue)
        pages.forEachIndexed { i, page ->
            var stored = true
            if (!page.pdf.isNullOrEmpty()) {
                // run() executes on this thread, so the callback has set stored before the next
                // check.
                PdfFileExecute().downloadPdf(app, page.pdf, object : PdfFileExecute.DownloadPdfDelegate {
                    override fun Downloaded(localPath: String) {}
                    override fun DownloadError() {
                        stored = false
                    }
                }, issue.ed, false).run()
            }
            if (page.thumb.isNotEmpty()) {
                // The && short-circuits, so a page whose PDF failed does not save its thumbnail.
                stored = stored && PdfFileExecute.save(page.thumb, File(thumbDir, "${page.pageId}THUMB"))
            }
            if (page.textURL.isNotEmpty()) {
                val text = service.getGeneric(page.textURL).execute().body()?.use { it.string() }
                if (text == null) stored = false else repository.updatePageText(page.dbId, text)
            }
            // The edition stops at the first failed page; its downloadStatus keeps the previous
            // page's percent, which is below 100.
            if (!stored) {
                Log.e("PdfController", "page ${page.pageId} of ${issue.ed} not stored")
                return
            }
            // Integer percent: with 3 pages the steps are 33, 66 and 100, and only the last page
            // reaches 100.
            val percent = (i + 1) * 100 / pages.size
            repository.setDownloadStatus(issue.dbId, percent)
            EventBus.getDefault().postSticky(EventDownloadUpdated(issue.ed, percent))
        }
    }
}
