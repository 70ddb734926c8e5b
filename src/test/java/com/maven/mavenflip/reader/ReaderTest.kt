/*
 * Exercises PdfViewActivity under Robolectric. It covers reading an edition downloaded in setUp by
 * its id_issue, reading online from an Issue passed in the intent, spreads after rotation, the
 * bars, thumbnails and index, favourites, speech, night mode, sharing, search, and link and video
 * hotspots. setUp syncs the app, downloads edition "1006" and keeps its pages, and each test
 * builds the reader through open or by hand, storing the controller for close. Pages are reached
 * through the adapter's instantiateItem; progressOf and drawn wait for a page's progress view to
 * go GONE before its PDFView is touched. rotate changes the qualifiers and pushes a configuration
 * change through the controller.
 */
package com.maven.mavenflip.reader

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.TestSupport
import com.maven.mavenflip.TestSupport.download
import com.maven.mavenflip.TestSupport.idleUntil
import com.maven.mavenflip.TestSupport.issue
import com.maven.mavenflip.TestSupport.layout
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.standin.PublishingServiceStandIn
import com.maven.mavenflip.util.CustomViewPager
import com.maven.mavenflip.view.activity.PdfViewActivity
import com.maven.mavenflip.view.activity.SearchActivity
import com.maven.mavenflip.view.activity.VideoActivity
import com.maven.mavenflip.view.fragment.PdfViewFragment
import com.maven.mavenflip.view.fragment.PdfViewLandscapeFragment
import java.io.File
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech

/** Jobs R1–R11: the reader on an edition downloaded from the stand-in, and online. */
@RunWith(RobolectricTestRunner::class)
class ReaderTest {

    companion object {
        /**
         * Runs once for the class, so every test finds the service already running.
         */
        @BeforeClass @JvmStatic
        fun startService() = PublishingServiceStandIn.ensureStarted()
    }

    private lateinit var app: MavenFlipApp
    private lateinit var edition: Issue
    private lateinit var pages: List<Page>
    /**
     * The controller is nullable because close must cope with tests that failed before opening;
     * reader's !! throws if it is used before a controller is set.
     */
    private var controller: ActivityController<PdfViewActivity>? = null
    /**
     * These are getters, so each use looks the view up again on the current activity.
     */
    private val reader get() = controller!!.get()
    private val pager get() = reader.findViewById<CustomViewPager>(R.id.pagerPdf)
    private val bottomBar get() = reader.findViewById<BottomNavigationView>(R.id.pagerPdfBottomBar)

    @Before
    fun setUp() {
        app = TestSupport.syncedApp()
        edition = download(app, "1006")
        pages = app.datasourcereadonly.getAllPage(edition.dbId, true)
    }

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun r1_readsTheDownloadedEditionPageByPage() {
        open(Intent().putExtra("id_issue", edition.dbId))
        // Portrait gives one pager item per page, and this edition has four.
        assertEquals(4, pager.adapter!!.count)
        assertEquals(edition.titulo, reader.supportActionBar!!.subtitle)
        // The index is 1-based: current item 0 reads "1/4", and item 1 reads "2/4".
        assertEquals("1/4", pageIndex())
        // The test waits up to 3 s for page 0 to finish loading, then asserts, so a timeout
        // surfaces as a failed check.
        idleUntil(3000) { progressOf(0) == View.GONE }
        assertEquals(View.GONE, progressOf(0))
        pager.currentItem = 1
        assertEquals("2/4", pageIndex())
    }

    @Test
    fun r2_readsOnlineDownloadingEachPageOnDemand() {
        val online = issue(app, "1003")
        // Online, the intent carries the Issue itself under "issue" with the online flag, and the
        // adapter arrives later, hence the wait.
        open(Intent().putExtra("online", true).putExtra("issue", online))
        idleUntil(5000) { pager.adapter != null }
        assertEquals(4, pager.adapter!!.count)
        // Search is disabled while reading online.
        assertFalse(bottomBar.menu.findItem(R.id.nav_search).isEnabled)
        val first = (fragmentOf(0).requireArguments().getSerializable("page") as Page)
        assertEquals("100301", first.pageId.toString())
        idleUntil(5000) { progressOf(0) == View.GONE }
        // The page's PDF must be stored at the temporary path that PdfFileExecute derives from the
        // page's pdf value.
        assertTrue(File(PdfFileExecute.getPdfPathTemporary(reader, first.pdf)).exists())
        assertEquals(View.GONE, progressOf(0))
        // Thumbnails are fetched for the page strip too.
        select(R.id.nav_choose_book)
        // Strip positions are offset by one from the pager: strip position 2 holds tag 1 and moves
        // the pager to item 1.
        thumbnail(reader.findViewById(R.id.pdfReaderPagesViewPager), 2).performClick()
        assertEquals(1, pager.currentItem)
        select(R.id.nav_choose_book)
        // The second tab shows the index, where entry 3 leads to pager item 2.
        reader.findViewById<TabLayout>(R.id.pdfReaderPagesTabLayout).getTabAt(1)!!.select()
        thumbnail(reader.findViewById(R.id.pdfReaderPagesViewPager), 3).performClick()
        assertEquals(2, pager.currentItem)

        // Read aloud online: the page's text comes from the service; search stays off afterwards.
        select(R.id.nav_dynamic_read)
        // The speech engine is created asynchronously, so the test waits until Robolectric holds
        // an instance.
        idleUntil(5000) { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = engineReady()
        // Reporting the engine ready starts reading, and the spoken text is the page text returned
        // by the service.
        assertTrue(tts.lastSpokenText!!.contains("Futebol feminino"))
        reader.findViewById<View>(R.id.btn_stop_read).performClick()
        idleUntil(0) { true }
        // After stop, the first bottom item is usable again, while search stays disabled online.
        assertTrue(bottomBar.menu.getItem(0).isEnabled)
        assertFalse(bottomBar.menu.findItem(R.id.nav_search).isEnabled)
    }

    @Test
    fun r3_landscapeShowsSpreadsAndTheRotationKeepsThePage() {
        // page_number is a zero-based pager index, so 2 opens the third page, item 2 in portrait.
        open(Intent().putExtra("id_issue", edition.dbId).putExtra("page_number", 2))
        rotate(Configuration.ORIENTATION_LANDSCAPE)
        // Landscape packs four pages into three items: the first page alone, pages 2–3, then page
        // 4. Portrait item 2 therefore lands on spread 1.
        assertEquals(3, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
        assertEquals("2-3/4", pageIndex())
        // In landscape the second and third bottom items are disabled; the second is the
        // favourite, as r6 shows.
        assertFalse(bottomBar.menu.getItem(1).isEnabled)
        assertFalse(bottomBar.menu.getItem(2).isEnabled)
        // The spread fragment is picked out by the pageId of its first page, and its second page
        // sits under "page2".
        val spread = reader.supportFragmentManager.fragments.filterIsInstance<PdfViewLandscapeFragment>()
            .first { (it.requireArguments().getSerializable("page") as Page).pageId == 100602 }
        assertEquals(100603, (spread.requireArguments().getSerializable("page2") as Page).pageId)
        // The two pages' PDFs merged into one file.
        assertTrue(reader.externalCacheDir!!.list()!!.any { it.contains("100602_") && it.endsWith("100603.pdf") })
        // The left page's video hotspot plays (drawing the right page keeps it).
        val pdfView = drawn(1)
        // The video rectangle is shifted by the view's current offsets, so the tap hits the spot
        // where the hotspot was drawn.
        val video = fragmentOf(1).videosRect!![0]
        tap(pdfView, video.centerX() + pdfView.currentXOffset, video.centerY() + pdfView.currentYOffset)
        assertEquals("MF1006video", shadowOf(reader).nextStartedActivity.getStringExtra("video_id"))

        // Spread 2 holds only page 4, so it reads "4/4", and rotating back lands on portrait item
        // 3.
        pager.currentItem = 2
        assertEquals("4/4", pageIndex())
        rotate(Configuration.ORIENTATION_PORTRAIT)
        assertEquals(4, pager.adapter!!.count)
        assertEquals(3, pager.currentItem)

        // With single pages forced in landscape, the page stays as it is.
        app.config.setSinglePageLandscape(true)
        // With single pages forced in landscape, the pager keeps four items and rotation leaves
        // item 2 in place in both directions.
        pager.currentItem = 2
        rotate(Configuration.ORIENTATION_LANDSCAPE)
        assertEquals(4, pager.adapter!!.count)
        assertEquals(2, pager.currentItem)
        rotate(Configuration.ORIENTATION_PORTRAIT)
        assertEquals(2, pager.currentItem)
    }

    @Test
    fun r3_onlineSpreadsLoadBothPagesAndAFullLastSpreadIsTitledWithBoth() {
        // create() alone leaves the activity stopped, so the two rotations below happen before any
        // page is shown.
        controller = Robolectric.buildActivity(PdfViewActivity::class.java, Intent().putExtra("online", true).putExtra("issue", issue(app, "2005"))).create()
        // Turned while the pages still load (they reach the screen once it starts).
        rotate(Configuration.ORIENTATION_LANDSCAPE)
        rotate(Configuration.ORIENTATION_PORTRAIT)
        // These finish the lifecycle that setup() would have run, and also mark the activity as
        // top resumed.
        controller!!.start().postCreate(null).resume().visible().topActivityResumed(true)
        idleUntil(5000) { pager.adapter != null }
        // The portrait pages load first: a download finishing during the rotation reloads a page left behind.
        idleUntil(5000) { progressOf(0) == View.GONE && progressOf(1) == View.GONE }
        rotate(Configuration.ORIENTATION_LANDSCAPE)
        pager.currentItem = 1
        // This edition has three pages, so spread 1 is the full last spread and carries both
        // numbers.
        assertEquals("2-3/3", pageIndex())
        // Online, both pages of the spread are fetched and merged.
        idleUntil(5000) { reader.externalCacheDir!!.list()!!.any { it.contains("200502_") && it.endsWith("200503.pdf") } }
        assertTrue(reader.externalCacheDir!!.list()!!.any { it.contains("200502_") && it.endsWith("200503.pdf") })
    }

    @Test
    fun r3_aPageOpenedInLandscapeShowsItsSpread() {
        // The qualifier is set before opening, so the reader starts in landscape and page_number 2
        // maps straight to spread 1.
        RuntimeEnvironment.setQualifiers("+land")
        open(Intent().putExtra("id_issue", edition.dbId).putExtra("page_number", 2))
        assertEquals(1, pager.currentItem)
        assertEquals("2-3/4", pageIndex())
    }

    @Test
    fun r4_aTapOnThePageTogglesTheBars() {
        open(Intent().putExtra("id_issue", edition.dbId).putExtra("page_number", 2))
        val pdfView = drawn(2)
        val main = reader.findViewById<View>(R.id.pagerPdfLayoutMain)
        // The tap falls at the bottom centre of the page, two pixels above the edge.
        tap(pdfView, pdfView.width / 2f, pdfView.height - 2f)
        assertFalse(reader.supportActionBar!!.isShowing)
        assertEquals(View.GONE, bottomBar.visibility)
        // Hiding the bars also drops the layout's bottom margin to zero.
        assertEquals(0, (main.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
        tap(pdfView, pdfView.width / 2f, pdfView.height - 2f)
        assertTrue(reader.supportActionBar!!.isShowing)
        assertEquals(View.VISIBLE, bottomBar.visibility)
        // Shown again, the margin is 55 dp in pixels, for example 55 at density 1.0 and 110 at
        // density 2.0.
        assertEquals((55 * reader.resources.displayMetrics.density).toInt(), (main.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
    }

    @Test
    fun r5_thumbnailsAndIndexEntriesMoveThePager() {
        open(Intent().putExtra("id_issue", edition.dbId))
        select(R.id.nav_choose_book)
        val strip = reader.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)
        // The strip has two more items than the edition's four pages: here, 6.
        assertEquals(6, strip.adapter!!.count)
        // Strip position 4 carries tag 3 and moves the pager to item 3.
        thumbnail(strip, 4).performClick()
        assertEquals(3, pager.currentItem)

        // The index tab: each entry shows the page where its section starts and goes there.
        select(R.id.nav_choose_book)
        reader.findViewById<TabLayout>(R.id.pdfReaderPagesTabLayout).getTabAt(1)!!.select()
        idleUntil(0) { true }
        val sections = reader.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)
        // The index tab likewise holds two items beyond its entries.
        assertEquals(app.datasourcereadonly.getAllIndex(edition.dbId).size + 2, sections.adapter!!.count)
        val entry = thumbnail(sections, 3)
        // Robolectric's bitmap description records where the image came from, which shows the
        // entry displays the thumbnail of the page its section starts on.
        assertTrue(shadowOf((entry.drawable as BitmapDrawable).bitmap).description.contains("100603THUMB"))
        entry.performClick()
        assertEquals(2, pager.currentItem)
    }

    @Test
    fun r6_favouriteIsStoredAndTheIconFollows() {
        open(Intent().putExtra("id_issue", edition.dbId).putExtra("page_number", 1))
        select(R.id.nav_favorite)
        // The favourite is stored on the page at index 1, the page shown at open.
        assertEquals(1, app.datasourcereadonly.getAllPage(edition.dbId, true)[1].favority)
        assertEquals(R.drawable.ic_favorite, shadowOf(bottomBar.menu.getItem(1).icon).createdFromResId)
        // The icon follows the current page: page 0 shows the unselected icon, and returning to
        // page 1 shows it selected.
        pager.currentItem = 0
        assertEquals(R.drawable.ic_favorite_no_selected, shadowOf(bottomBar.menu.getItem(1).icon).createdFromResId)
        pager.currentItem = 1
        select(R.id.nav_favorite)
        assertEquals(0, app.datasourcereadonly.getAllPage(edition.dbId, true)[1].favority)
        assertEquals(R.drawable.ic_favorite_no_selected, shadowOf(bottomBar.menu.getItem(1).icon).createdFromResId)
    }

    @Test
    fun r7_readsAloudUntilTheEndPageAfterPageAndStops() {
        open(Intent().putExtra("id_issue", edition.dbId))
        select(R.id.nav_dynamic_read)
        // An engine that fails to start (no voice) leaves the reader as it was; a second press starts another.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.ERROR)
        assertEquals(View.GONE, reader.findViewById<View>(R.id.playBar).visibility)
        select(R.id.nav_dynamic_read)
        // This chooses to read through to the last page.
        reader.findViewById<View>(R.id.btn_read_end).performClick()
        val tts = engineReady()
        assertEquals(pages[0].textContent, tts.lastSpokenText)
        assertEquals(View.VISIBLE, reader.findViewById<View>(R.id.playBar).visibility)
        // The first bottom item stays disabled while reading.
        assertFalse(bottomBar.menu.getItem(0).isEnabled)

        // Robolectric's engine reports the text read: the pager moves on and reads the next page.
        idleUntil(0) { true }
        // Once the engine reports the first text as read, the pager advances to item 1.
        assertEquals(1, pager.currentItem)
        // engineReady reads the latest engine instance, so next may be a different shadow from
        // tts.
        val next = engineReady()
        assertEquals(pages[1].textContent, next.lastSpokenText)

        reader.findViewById<View>(R.id.btn_stop_read).performClick()
        idleUntil(0) { true }
        assertTrue(next.isStopped)
        assertEquals(View.GONE, reader.findViewById<View>(R.id.playBar).visibility)
        assertTrue(bottomBar.menu.getItem(0).isEnabled)
    }

    @Test
    fun r8_nightModeReachesThePages() {
        open(Intent().putExtra("id_issue", edition.dbId))
        select(R.id.nav_mode_view)
        // The fourth bottom item's icon switches to ic_normal_view_mode.
        assertEquals(R.drawable.ic_normal_view_mode, shadowOf(bottomBar.menu.getItem(3).icon).createdFromResId)
        val shown = reader.supportFragmentManager.fragments.filterIsInstance<PdfViewFragment>()
        assertTrue(shown.isNotEmpty())
        // Every PdfViewFragment held by the fragment manager takes on night mode, and the second
        // toggle clears it from all of them.
        assertTrue(shown.all { it.nightMode })
        select(R.id.nav_mode_view)
        assertTrue(reader.supportFragmentManager.fragments.filterIsInstance<PdfViewFragment>().none { it.nightMode })
    }

    @Test
    fun r9_sharesThePageLink() {
        open(Intent().putExtra("id_issue", edition.dbId).putExtra("page_number", 1))
        // Share sits in the options menu, not in the bottom bar.
        shadowOf(reader).clickMenuItem(R.id.nav_share)
        val chooser = shadowOf(reader).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        // The shared text is otherMsg, a space, the edition's linkshare, then "&ipg=" and the
        // pageId of the page at index 1.
        assertEquals(reader.getString(R.string.otherMsg) + " " + edition.linkshare + "&ipg=100602",
            send.getStringExtra(Intent.EXTRA_TEXT))

        // A spread shares its first page: spread 2 is page 4.
        rotate(Configuration.ORIENTATION_LANDSCAPE)
        // Spread 2 holds only page 4, so the link ends with that page's id.
        pager.currentItem = 2
        shadowOf(reader).clickMenuItem(R.id.nav_share)
        assertTrue(shadowOf(reader).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("&ipg=100604"))
    }

    @Test
    fun r10_searchInTheEditionMovesThePagerToTheResult() {
        open(Intent().putExtra("id_issue", edition.dbId))
        select(R.id.nav_search)
        // Search is started for a result, and the app's actualIssue must point at the open
        // edition.
        val started = shadowOf(reader).nextStartedActivityForResult
        assertEquals(SearchActivity::class.java.name, started.intent.component!!.className)
        assertEquals("1006", app.actualIssue!!.ed)

        val search = Robolectric.buildActivity(SearchActivity::class.java, started.intent).setup().get()
        // Setting the calling activity gives the search activity a caller to return its result to.
        shadowOf(search).setCallingActivity(ComponentName(reader, PdfViewActivity::class.java))
        search.findViewById<TextView>(R.id.txtSearchQuery).setText("livro")
        search.findViewById<View>(R.id.btnSearchQuery).performClick()
        val results = search.findViewById<ListView>(R.id.listSearchResults)
        // The query "livro" finds a single result, and tapping it returns RESULT_OK and finishes
        // the search activity.
        assertEquals(1, results.count)
        results.performItemClick(null, 0, 0)
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        assertTrue(search.isFinishing)

        // The result is delivered back by hand, and the pager then moves to item 3.
        shadowOf(reader).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(search).resultIntent)
        idleUntil(0) { true }
        assertEquals(3, pager.currentItem)
    }

    @Test
    fun r11_linksGoToTheirPageOrOpenAndVideoHotspotsPlay() {
        // A web address holding "anch", and a video icon that cannot be fetched.
        val db = app.datasourcereadonly.writableDatabase
        // Every href that starts with http gains "&branch=1", so the tap on links[1] must still
        // open it as a web address.
        db.execSQL("UPDATE link SET href = href || ? WHERE href LIKE ?", arrayOf("&branch=1", "http%"))
        // The video icon points at an address that cannot be reached, yet the hotspot must still
        // start playback.
        db.execSQL("UPDATE video SET icon = ?", arrayOf("http://127.0.0.1:1/video.png"))
        // The pages are read again so the expected hrefs include the appended text.
        pages = app.datasourcereadonly.getAllPage(edition.dbId, true)
        open(Intent().putExtra("id_issue", edition.dbId))
        var pdfView = drawn(0)
        val links = fragmentOf(0).linksRect!!
        tap(pdfView, links[1].centerX() + pdfView.currentXOffset, links[1].centerY() + pdfView.currentYOffset)
        val url = shadowOf(reader).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, url.action)
        assertEquals(pages[0].links[1].href, url.dataString)
        tap(pdfView, links[0].centerX() + pdfView.currentXOffset, links[0].centerY() + pdfView.currentYOffset)
        // The other link jumps within the edition, to pager item 2.
        assertEquals(2, pager.currentItem)

        pager.currentItem = 1
        pdfView = drawn(1)
        val video = fragmentOf(1).videosRect!![0]
        tap(pdfView, video.centerX() + pdfView.currentXOffset, video.centerY() + pdfView.currentYOffset)
        val play = shadowOf(reader).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, play.component!!.className)
        assertEquals("MF1006video", play.getStringExtra("video_id"))
        // The intent carries online set to 1, the edition's ed and the page's first video href.
        assertEquals(1, play.getIntExtra("online", 0))
        assertEquals("1006", play.getStringExtra("ed"))
        assertEquals(pages[1].videos[0].href, play.getStringExtra("href"))
    }

    /** The platform's speech engine (Robolectric's) reports itself ready, with a pt-BR voice. */
    private fun engineReady(): ShadowTextToSpeech {
        // The pt-BR voice is made available before the init success is reported.
        ShadowTextToSpeech.addLanguageAvailability(Locale("pt", "BR"))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts
    }

    private fun open(intent: Intent) {
        // setup() runs the whole lifecycle up to visible before the idle.
        controller = Robolectric.buildActivity(PdfViewActivity::class.java, intent).setup()
        idleUntil(0) { true }
    }

    private fun select(id: Int) {
        // performIdentifierAction runs the item's listener as a tap would.
        bottomBar.menu.performIdentifierAction(id, 0)
        idleUntil(0) { true }
    }

    /** The "k/N" item in the action bar. */
    private fun pageIndex(): String {
        idleUntil(0) { true }
        // The index is the title of a menu item in the appcompat action bar, found through its
        // library id.
        val bar = reader.window.decorView.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar)
        return bar.menu.findItem(R.id.nav_page_index).title.toString()
    }

    private fun fragmentOf(position: Int): PdfViewFragment =
        (pager.adapter!!.instantiateItem(pager, position) as PdfViewFragment).also { pager.adapter!!.finishUpdate(pager) }

    /**
     * requireView throws if the fragment has no view yet.
     */
    private fun progressOf(position: Int): Int = fragmentOf(position).requireView().findViewById<View>(R.id.pdfViewProgress).visibility

    /** Lays the reader out and draws the page at [position], so its links and videos get their places. */
    private fun drawn(position: Int): PDFView {
        // Layout must come before drawing, because the bitmap takes the view's width and height
        // and cannot be created at zero size.
        idleUntil(3000) { progressOf(position) == View.GONE }
        layout(reader.window.decorView)
        val pdfView = fragmentOf(position).requireView().findViewById<PDFView>(R.id.readerPdfView)
        pdfView.draw(Canvas(Bitmap.createBitmap(pdfView.width, pdfView.height, Bitmap.Config.ARGB_8888)))
        return pdfView
    }

    private fun tap(view: View, x: Float, y: Float) {
        // DOWN and UP at the same point, 50 ms apart, make a single tap. The idle afterwards lets
        // the tap's results, such as a page change or a started activity, take place.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idleUntil(0) { true }
    }

    private fun rotate(orientation: Int) {
        // Any orientation other than landscape counts as portrait.
        RuntimeEnvironment.setQualifiers(if (orientation == Configuration.ORIENTATION_LANDSCAPE) "+land" else "+port")
        // The configuration is read from the application's resources after the qualifiers change,
        // so it carries the new orientation.
        controller!!.configurationChange(Configuration(RuntimeEnvironment.getApplication().resources.configuration))
        idleUntil(0) { true }
    }

    /** The strip's thumbnail at a pager position (tagged with its page's index), once its file is there. */
    private fun thumbnail(strip: ViewPager, position: Int): ImageView {
        var image: ImageView? = null
        // Each round of the wait lays the screen out again, so the strip's children exist and are
        // bound before they are searched.
        idleUntil(5000) {
            layout(reader.window.decorView)
            val views = (0 until strip.childCount).map { strip.getChildAt(it).findViewById<ImageView>(R.id.pdfReaderPagesImage) }
            // Tags are one less than the strip position: position 4 needs tag 3, and only a
            // visible image counts.
            image = views.firstOrNull { it.visibility == View.VISIBLE && it.tag == position - 1 }
            image != null
        }
        return image!!
    }
}
