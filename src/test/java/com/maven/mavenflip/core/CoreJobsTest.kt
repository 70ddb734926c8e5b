/*
 * Runs each test against a freshly synced app. The class starts the local service once, and each
 * test's setup waits through TestSupport.syncedApp until the start-up sync has stored the
 * publications and editions. The tests drive work through the app's own objects (its data source,
 * download controller, login helpers and repositories) and wait on the main looper with idleUntil
 * wherever the work is asynchronous. Results are read back from the app's read-only data source or
 * from a fresh Repository.
 */
package com.maven.mavenflip.core

import com.maven.mavenflip.TestSupport
import com.maven.mavenflip.TestSupport.idleUntil
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.db.Config
import com.maven.mavenflip.db.Repository
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.standin.PublishingServiceStandIn
import com.maven.mavenflip.util.LoginUtil
import com.maven.mavenflip.viewmodel.SecurityViewModel
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Jobs C1–C4 through the app's own core against the web-service stand-in. */
@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {

    companion object {
        /**
         * The service is started once for the class, before any app syncs against it.
         */
        @BeforeClass @JvmStatic
        fun startService() = PublishingServiceStandIn.ensureStarted()
    }

    private lateinit var app: MavenFlipApp

    /**
     * Each test gets an app whose sync has finished, so the stored editions exist before the
     * assertions run.
     */
    @Before
    fun start() {
        app = TestSupport.syncedApp()
    }

    @Test
    fun c1_syncStoresPublicationsAndEditionsKeepsLocalStateAndPostsTheStickyEvent() {
        val ds = app.datasourcereadonly
        assertEquals(listOf("diario", "revista"), ds.allPublish.map { it.cd })
        val diario = ds.getAllIssue("diario")
        // getAllIssue lists one publication's editions with the highest ed first, 1006 down to
        // 1001.
        assertEquals(listOf("1006", "1005", "1004", "1003", "1002", "1001"), diario.map { it.ed })
        // Eleven editions in all: the six of diario leave five for revista, and index 0 is 1006,
        // the first across both publications.
        assertEquals(11, ds.allIssue.size)
        assertEquals("1006", ds.allIssue[0].ed)
        val revista = ds.getIssueByEd("2004")!!
        // The edition keeps its publication's database id, which maps back to cd "revista".
        assertEquals("revista", ds.getPublish(revista.idPublish!!)!!.cd)
        assertEquals("assinante", revista.acesso)
        // The cover is stored as a full address ending in this edition's file path on the service.
        assertTrue(revista.capaedicao.endsWith("/arquivos/revista/2004/capa.png"))

        // A restart syncs again: no duplicate, the edition's local download state stays.
        ds.setDownloadStatus(revista.dbId, 100)
        // The sticky event is removed first, so the wait below can only end on the event posted by
        // the new sync.
        EventBus.getDefault().removeStickyEvent(EventUpdatedCompleted::class.java)
        // onCreate is called directly on the same app, so the sync runs on a database that already
        // holds the editions.
        app.onCreate()
        idleUntil(20000) { !app.loadingIssues && EventBus.getDefault().getStickyEvent(EventUpdatedCompleted::class.java) != null }
        assertEquals(11, app.datasourcereadonly.allIssue.size)
        assertEquals(100, app.datasourcereadonly.getIssueByEd("2004")!!.downloadStatus)
    }

    @Test
    fun c2_downloadStoresEveryPagesPdfThumbAndTextReportsHundredAndDeleteRemovesThem() {
        val ds = app.datasourcereadonly
        val issue = ds.getIssueByEd("1004")!!
        assertTrue(ds.getAllPage(issue.dbId, false).isEmpty())
        // Cleared so that the event read below can only come from this download.
        EventBus.getDefault().removeStickyEvent(EventDownloadUpdated::class.java)

        app.downloaderController.addIssueforDownload(issue.dbId)
        // Waits up to 20 seconds for the stored status to reach 100.
        idleUntil(20000) { ds.getIssue(issue.dbId).downloadStatus == 100 }

        val event = EventBus.getDefault().getStickyEvent(EventDownloadUpdated::class.java)
        assertEquals("1004", event.ed)
        assertEquals(100, event.percent)
        assertEquals(listOf("1004"), ds.allIssueDownloads.map { it.ed })
        val pages = ds.getAllPage(issue.dbId, false)
        assertTrue(pages.size >= 2)
        // Each page yields two files: the PDF at the path PdfFileExecute derives from the page's
        // pdf address and ed, and a THUMB file under filesDir/diario/1004 named by the page id.
        val files = pages.flatMap { listOf(File(PdfFileExecute.getPdfPath(app, it.pdf, it.ed)), File(app.filesDir, "diario/1004/${it.pageId}THUMB")) }
        files.forEach { assertTrue(it.path, it.length() > 0) }
        // files[0] is the first page's PDF; decoding it as ISO-8859-1 maps each byte to one char,
        // so the "%PDF" header can be compared as text.
        assertTrue(String(files[0].readBytes(), Charsets.ISO_8859_1).startsWith("%PDF"))
        pages.forEach { assertTrue(ds.getPageText(it.pageId).textContent.isNotBlank()) }
        // The stored index resolves its entries to one-based page numbers, here 1 through 4.
        assertEquals(listOf(1, 2, 3, 4), ds.getAllIndex(issue.dbId).map { it.numberPage })

        // Deleting removes every file checked above, resets the status to 0, drops the edition
        // from the download list and empties the page text, while the edition itself can still be
        // read.
        app.deleteIssue(issue.dbId)
        files.forEach { assertFalse(it.path, it.exists()) }
        assertEquals(0, ds.getIssue(issue.dbId).downloadStatus)
        assertTrue(ds.allIssueDownloads.isEmpty())
        assertEquals("", ds.getPageText(pages[0].pageId).textContent)
    }

    @Test
    fun c3_signInIsRefusedByTheServiceAndLeavesTheAppLoggedOut() {
        // A sign-in with user and password is refused by the service and leaves a message to show.
        val login = LoginUtil(app, app).apply { user = "assinante"; password = "senha" }
        assertFalse(login.login(false, ""))
        assertTrue(login.message.isNotEmpty())

        var answer: Boolean? = null
        // The view model answers through LiveData; observeForever needs no lifecycle owner, and
        // the wait ends once any value arrives.
        SecurityViewModel(app).login("12345678909", "").observeForever { answer = it }
        idleUntil(10000) { answer != null }
        // Compared with false rather than assertFalse, so a missing answer (null after the
        // timeout) also fails.
        assertEquals(false, answer)

        assertFalse(app.isLogin)
        // A refused sign-in leaves the LOGIN config empty.
        assertEquals("", app.datasourcereadonly.getConfig("LOGIN"))
    }

    @Test
    fun c4_favouritesPagesIndexesAndConfigSurviveANewRepository() {
        // Writes go through one Repository that is then closed, so everything the second one reads
        // has come back from storage.
        val first = Repository(app)
        // Page -1 marks an edition favourite; the next insert is a page favourite with a null
        // image and title.
        first.insertFavorite("diario", "1003", -1, "capa.png", 5L, "Edição 1003")
        first.insertFavorite("diario", "1003", 100302, null, 5L, null)
        first.setConfig("LOGIN", "TRUE")
        // Config wraps a Repository, so the flag is stored through this first one.
        Config(first).isSinglePageLandscape = true
        // The cd is one known from the sync, so the stored edition is linked to that publication,
        // as idPublish shows below.
        val stored = first.createIssuePage(Issue().apply { cd = "diario"; ed = "9001"; titulo = "Local" },
            listOf(page(900101), page(900102)), listOf(Index().apply { pageId = 900102; title = "Esportes" }))
        // Only the second page is marked, so the reread flags are 0 then 1.
        val page = first.getAllPage(stored.dbId, false)[1].apply { favority = 1 }
        first.updatePage(page)
        first.close()

        val second = Repository(app)
        assertTrue(second.isFavorite("diario", "1003"))
        assertTrue(second.isFavorite("diario", "1003", 100302))
        // The only page favourite was inserted with a null image and reads back as an empty
        // string.
        assertEquals("", second.getFavorites(false)[0].imageUrl)
        assertTrue(Config(second).isSinglePageLandscape)
        assertFalse(Config(second).isOnlyWifi)
        // isLogin follows the LOGIN config set to TRUE through the first repository.
        assertTrue(app.isLogin)
        val reread = second.getIssueByEd("9001")!!
        assertEquals(app.datasourcereadonly.getPublishByCd("diario")!!.dbId, reread.idPublish)
        assertEquals(listOf(0, 1), second.getAllPage(reread.dbId, false).map { it.favority })
        // The index entry points at page id 900102, the second page, so its number is 2.
        assertEquals(listOf(2), second.getAllIndex(reread.dbId).map { it.numberPage })
    }

    /**
     * Builds a page whose pdf address lies on the local service at port 18089.
     */
    private fun page(id: Int) = Page().apply { pageId = id; pdf = "http://127.0.0.1:18089/arquivos/diario/9001/$id.pdf" }
}
