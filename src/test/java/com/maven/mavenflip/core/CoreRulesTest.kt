/*
 * Checks the smaller rules under the core jobs, each test starting from a synced app. One fixed
 * XML document, holding two editions with pages, a link, a video and an index entry, feeds both
 * the parser checks and storeParsed. storeParsed stores the first edition and sets page texts, so
 * storage and search are checked on known data. The other tests cover favourites, a failing
 * download, file paths, the digit mask and view models whose calls yield nothing; valueOf reads
 * one LiveData value for them.
 */
package com.maven.mavenflip.core

import com.maven.mavenflip.TestSupport
import com.maven.mavenflip.TestSupport.idleUntil
import android.widget.EditText
import androidx.lifecycle.LiveData
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.parser.IssuesXmlParser
import com.maven.mavenflip.standin.PublishingServiceStandIn
import com.maven.mavenflip.util.Mask
import com.maven.mavenflip.viewmodel.IssueViewModel
import com.maven.mavenflip.viewmodel.LibraryViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** The rules the core jobs rest on: parsing, local search and favourites, downloads' errors, view models' empty answers. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    /**
     * The local service starts once per class, and each test syncs against it in start.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun startService() = PublishingServiceStandIn.ensureStarted()

        /**
         * The first edition has two pages, the first with one link and one video, plus one index
         * entry; the second edition has none. The escaped "&amp;" in linkshare must come out as a
         * plain "&".
         */
        const val XML = """<?xml version="1.0" encoding="UTF-8"?>
<edicoes>
 <edicao cd="diario" ed="1003" numero="103" titulo="Diário 103" capaedicao="http://h/capa.png" data="2025-03-14" acesso="gratuito" linkshare="http://h/ler?cd=diario&amp;ed=1003">
  <pagina id="100301" pdf="http://h/1.pdf" thumb="http://h/1.png" texto="http://h/1.txt" largura="600" altura="800">
   <link x="10" y="20" largura="100" altura="40" href="anch100303"/>
   <video x="200" y="300" largura="120" altura="90" icon="http://h/v.png" href="https://www.youtube.com/watch?v=XX" video_id="XX" online="1"/>
  </pagina>
  <pagina id="100302" pdf="http://h/2.pdf" thumb="" texto="http://h/2.txt" largura="600" altura="800"/>
  <indice pagina="100302" titulo="Esportes"/>
 </edicao>
 <edicao cd="diario" ed="1002" numero="102" titulo="Diário 102" capaedicao="" data="2025-02-01" acesso="assinante" linkshare=""/>
</edicoes>"""
    }

    private lateinit var app: MavenFlipApp

    @Before
    fun start() {
        app = TestSupport.syncedApp()
    }

    @Test
    fun parserReadsEditionsPagesLinksVideosAndIndexesAndNeverReturnsNull() {
        // Editions come back in document order.
        val issues = IssuesXmlParser().parseXml(XML.byteInputStream())
        assertEquals(listOf("1003", "1002"), issues.map { it.ed })
        val issue = issues[0]
        assertEquals("103", issue.numero)
        assertEquals("gratuito", issue.acesso)
        assertEquals("http://h/ler?cd=diario&ed=1003", issue.linkshare)
        // The date becomes epoch milliseconds at local midnight of that day; clear() zeroes every
        // field, so only year, month and day are set.
        assertEquals(Calendar.getInstance().apply { clear(); set(2025, Calendar.MARCH, 14) }.timeInMillis, issue.data)
        assertEquals(listOf(100301, 100302), issue.pages.map { it.pageId })
        val page = issue.pages[0]
        // Each page takes its edition's cd and ed.
        assertEquals(listOf("diario", "1003", "http://h/1.pdf", "http://h/1.png", "http://h/1.txt"), listOf(page.cd, page.ed, page.pdf, page.thumb, page.textURL))
        assertEquals(listOf(600, 800), listOf(page.width, page.height))
        // Link boxes are read as x, y and the largura and altura attributes as width and height.
        assertEquals(listOf(10, 20, 100, 40), page.links.map { listOf(it.x, it.y, it.width, it.height) }.single())
        assertEquals("anch100303", page.links[0].href)
        val video = page.videos.single()
        assertEquals(listOf("http://h/v.png", "https://www.youtube.com/watch?v=XX", "XX"), listOf(video.icon, video.href, video.video_id))
        // online is parsed to an int, here 1.
        assertEquals(listOf(200, 300, 120, 90, 1), listOf(video.x, video.y, video.width, video.height, video.online))
        // A page element with no children yields empty link and video lists, not null.
        assertTrue(issue.pages[1].links.isEmpty() && issue.pages[1].videos.isEmpty())
        assertEquals(listOf(100302 to "Esportes"), issue.indexes.map { it.pageId to it.title })
        // An edition element without pages gives an empty page list.
        assertTrue(issues[1].pages.isEmpty())

        // Null input and non-XML text both give an empty list rather than null.
        assertTrue(IssuesXmlParser().parseXml(null).isEmpty())
        assertTrue(IssuesXmlParser().parseXml("not found".byteInputStream()).isEmpty())
        // parsePublications maps each publicacao element's cd and titulo.
        assertEquals(listOf("diario" to "Diário"), IssuesXmlParser()
            .parsePublications("""<publicacoes><publicacao cd="diario" titulo="Diário" sobre="x"/></publicacoes>""".byteInputStream())
            .map { it.cd to it.titulo })
    }

    /**
     * Stores the first parsed edition and writes texts into its stored pages; the text set on the
     * parsed page is later replaced by updatePageText, so reads see the later text.
     */
    private fun storeParsed(): Issue {
        val issue = IssuesXmlParser().parseXml(XML.byteInputStream())[0]
        issue.pages[0].textContent = "Prefeitura anuncia OBRAS"
        // createIssuePage returns the edition with its database id, and the pages are re-read to
        // get their own ids.
        val stored = app.datasourceWrite.createIssuePage(issue, issue.pages, issue.indexes)
        val pages = app.datasourceWrite.getAllPage(stored.dbId, false)
        app.datasourceWrite.updatePageText(pages[0].dbId, "Prefeitura anuncia OBRAS no centro")
        app.datasourceWrite.updatePageText(pages[1].dbId, "Obras terminam; futebol no domingo")
        return stored
    }

    @Test
    fun storedEditionKeepsPageOrderHotspotsAndIndexNumbersAndIsReplacedWhole() {
        val stored = storeParsed()
        val pages = app.datasourcereadonly.getAllPage(stored.dbId, false)
        assertEquals(listOf(100301, 100302), pages.map { it.pageId })
        assertEquals("anch100303", pages[0].links.single().href)
        assertEquals("XX", pages[0].videos.single().video_id)
        // Read with false, the pages come back without text; read with true, the stored text is
        // filled in.
        assertEquals("", pages[0].textContent)
        assertEquals("Prefeitura anuncia OBRAS no centro", app.datasourcereadonly.getAllPage(stored.dbId, true)[0].textContent)
        // The index points at page id 100302, the second page, so its number is 2.
        assertEquals(listOf(2), app.datasourcereadonly.getAllIndex(stored.dbId).map { it.numberPage })

        // Storing the same cd and ed again reuses the edition's dbId and replaces its pages and
        // index whole.
        val again = app.datasourceWrite.createIssuePage(Issue().apply { cd = "diario"; ed = "1003" },
            listOf(Page().apply { pageId = 7 }), listOf(Index().apply { pageId = 99; title = "Fora" }))
        assertEquals(stored.dbId, again.dbId)
        assertEquals(listOf(7), app.datasourcereadonly.getAllPage(stored.dbId, false).map { it.pageId })
        // An index entry whose page id (99) is not among the pages gets number 0.
        assertEquals(listOf(0), app.datasourcereadonly.getAllIndex(stored.dbId).map { it.numberPage })
        // An unknown page id, a null ed and publication id 0 give empty text or null instead of
        // throwing.
        assertEquals("", app.datasourcereadonly.getPageText(123456).textContent)
        assertNull(app.datasourcereadonly.getIssueByEd(null))
        assertNull(app.datasourcereadonly.getPublish(0))
    }

    @Test
    fun searchFindsTheWordInThisEditionsPagesIgnoringCaseWithOneBasedNumbers() {
        val stored = storeParsed()
        // A second edition holding the same word shows that the search stays inside the given
        // edition.
        val other = app.datasourceWrite.createIssuePage(Issue().apply { cd = "diario"; ed = "1001" }, listOf(Page().apply { pageId = 5 }), listOf())
        app.datasourceWrite.updatePageText(app.datasourcereadonly.getAllPage(other.dbId, false)[0].dbId, "obras")

        val hits = app.datasourcereadonly.searchWordInIssue("obras", stored.dbId)
        // Hits are numbered from 1 by page position; "OBRAS" on page one and "Obras" on page two
        // both match, giving 1 and 2, and idPage holds each page's dbId.
        assertEquals(listOf(1, 2), hits.map { it.number })
        assertEquals(app.datasourcereadonly.getAllPage(stored.dbId, false).map { it.dbId }, hits.map { it.idPage })
        assertEquals(listOf("diario", "1003", "100302"), hits[1].run { listOf(cd, ed, pageid.toString()) })
        // Case is ignored: "FUTEBOL" matches "futebol", which appears only on page 2.
        assertEquals(listOf(2), app.datasourcereadonly.searchWordInIssue("FUTEBOL", stored.dbId).map { it.number })
        // A word found on no page gives an empty list.
        assertTrue(app.datasourcereadonly.searchWordInIssue("eleição", stored.dbId).isEmpty())
    }

    @Test
    fun favouritesSplitEditionsFromPagesAndTheTwoArgumentFormMeansTheEdition() {
        val ds = app.datasourcereadonly
        // Page -1 marks an edition favourite; any other value marks a page.
        ds.insertFavorite("diario", "1003", -1, "capa", 10L, "Edição")
        ds.insertFavorite("diario", "1003", 100301, "p1", 10L, "Edição")
        ds.insertFavorite("revista", "2004", -1, "capa", 20L, "Revista")
        // The repeated insert must not add a second entry, as the two-item list below shows.
        ds.insertFavorite("revista", "2004", -1, "capa", 20L, "Revista")

        // Edition favourites list each edition once, 2004 before 1003, and leave page entries out.
        assertEquals(listOf("2004", "1003"), ds.getFavorites(true).map { it.ed })
        assertEquals(listOf(100301), ds.getFavorites(false).map { it.page })
        assertTrue(ds.isFavorite("diario", "1003"))
        assertTrue(ds.isFavorite("diario", "1003", 100301))
        assertFalse(ds.isFavorite("diario", "1003", 100302))
        // A favourite matches on cd and ed together: ed 1003 under revista is not one.
        assertFalse(ds.isFavorite("revista", "1003"))

        // Deleting page -1 drops the edition favourite and keeps the page favourite of the same
        // edition.
        ds.deleteFavorite("diario", "1003", -1)
        assertFalse(ds.isFavorite("diario", "1003"))
        assertTrue(ds.isFavorite("diario", "1003", 100301))
    }

    @Test
    fun aDownloadWhosePageCannotBeFetchedStopsShortOfHundred() {
        // An edition whose one page has a PDF address the service does not serve.
        val issue = app.datasourceWrite.createIssuePage(Issue().apply { cd = "diario"; ed = "9002" },
            listOf(Page().apply { pageId = 1; pdf = "http://127.0.0.1:18089/arquivos/diario/9002/none.pdf" }), listOf())
        app.downloaderController.addIssueforDownload(issue.dbId)
        // Waits, at most 10 seconds, until the controller no longer reports 9002 as downloading.
        idleUntil(10000) { !app.downloaderController.isDownloading("9002") }
        // The failed page leaves the status at 0 rather than a partial percent, and the edition
        // stays out of the download list.
        assertEquals(0, app.datasourcereadonly.getIssue(issue.dbId).downloadStatus)
        assertTrue(app.datasourcereadonly.allIssueDownloads.none { it.ed == "9002" })
    }

    @Test
    fun filesOfDifferentEditionsNeverShareAPath() {
        // Both addresses end in 1.pdf but belong to different editions, so their temporary file
        // names must differ.
        val a = PdfFileExecute.getPdfPathTemporary(app, "http://h/arquivos/diario/1003/1.pdf")
        val b = PdfFileExecute.getPdfPathTemporary(app, "http://h/arquivos/diario/1002/1.pdf")
        assertNotEquals(PdfFileExecute.extractFileName(a), PdfFileExecute.extractFileName(b))
        // The final path sits in a subfolder named by ed under the app's external Download
        // directory.
        assertTrue(PdfFileExecute.getPdfPath(app, "http://h/1.pdf", "1003").startsWith(app.getExternalFilesDir("Download")!!.path + "/1003/"))
    }

    @Test
    fun cpfMaskFormatsTheDigitsTyped() {
        val field = EditText(app)
        // Each "#" takes one typed digit, and the pattern's other characters are inserted between
        // them.
        field.addTextChangedListener(Mask.insert("###.###.###-##", "", field))
        field.setText("12345678909")
        assertEquals("123.456.789-09", field.text.toString())
        // Four digits fill the first group and pass the dot before the fourth, so "1234" becomes
        // "123.4".
        field.setText("1234")
        assertEquals("123.4", field.text.toString())
    }

    /**
     * Reads one LiveData value; Unit marks that nothing has arrived yet, so a delivered null still
     * ends the wait and is returned.
     */
    private fun <T> valueOf(data: LiveData<T>): T? {
        var result: Any? = Unit
        data.observeForever { result = it }
        idleUntil(10000) { result != Unit }
        @Suppress("UNCHECKED_CAST")
        return result as T?
    }

    @Test
    fun viewModelsAnswerNullOrEmptyWhenTheServiceHasNothingOrFails() {
        val issues = IssueViewModel(app)
        // A year with no editions and an unreachable port both answer null instead of throwing.
        assertNull(valueOf(issues.getIssuesByUrl("http://127.0.0.1:18089/edicoes?cd=diario&ano=1990")))
        assertNull(valueOf(issues.getIssuesByUrl("http://127.0.0.1:1/edicoes")))
        // An unknown edition and a missing text file also answer null.
        assertNull(valueOf(issues.getIssue("9999")))
        assertNull(valueOf(issues.getPageText("http://127.0.0.1:18089/arquivos/diario/1003/none.txt")))
        // The service's page list for diario 1003 has four pages.
        assertEquals(4, valueOf(issues.getPages("diario", "1003"))!!.pages.size)
        // For 2026 the year's editions are 1006, 1005 and 1004, highest first.
        assertEquals(listOf("1006", "1005", "1004"), valueOf(issues.getIssueYear("2026"))!!.map { it.ed })

        val library = LibraryViewModel(app)
        // The library cover for diario holds three entries, and event id -1 gives an empty list,
        // not null.
        assertEquals(3, valueOf(library.getLibraryCover("diario"))!!.size)
        assertTrue(valueOf(library.getLibraryEventEdition("diario", -1))!!.isEmpty())
    }
}
