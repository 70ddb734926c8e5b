/*
 * Robolectric tests that drive the NeoFlip screens and compare them with the local store and with
 * the HTTP service at BASE. Each test takes a synced app in sync, builds NeoFlipMainActivity,
 * NeoFlipEditionActivity or another screen, and acts on it through bottom-bar tabs, drawer
 * actions, search boxes and dialogs. Expected values are read from ds or fetched directly through
 * remote, get and searchTotal, so the screens are checked against the same data the app loads.
 * Helpers idle the looper after each action, and layout gives the window a fixed 1080×1920 size so
 * view holders exist. clearStore empties BillingClient.TestStore after every test, so products
 * added by one test do not reach the next.
 */
package com.maven.mavenflip.neoflip

import com.maven.mavenflip.TestSupport
import com.maven.mavenflip.TestSupport.idleUntil
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflip.LibraryCover
import com.maven.mavenflip.parser.IssuesXmlParser
import com.maven.mavenflip.standin.PublishingServiceStandIn
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.view.activity.SettingsActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipChoosePlanActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipClubActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipEditionPageListViewHolder
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipHomeAdapter
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipHomeHolder
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipHorizontalHolder
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipLibraryHomeHolder
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipLibraryResultsAdapter
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipEditionFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryFragment
import com.maven.noticias.WebViewActivity
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Date

/** Jobs N1–N15: the NeoFlip front end from its launcher, against the web-service stand-in. */
@RunWith(RobolectricTestRunner::class)
class NeoFlipTest {

    companion object {
        @BeforeClass @JvmStatic
        fun startService() = PublishingServiceStandIn.ensureStarted()

        /**
         * Prefix for every request the tests make themselves through remote, get and searchTotal.
         */
        const val BASE = "http://127.0.0.1:18089"
    }

    private lateinit var app: MavenFlipApp
    /**
     * A getter, so it always reads the store of the app set by the most recent sync.
     */
    private val ds get() = app.datasourcereadonly

    @Before
    fun sync() {
        // Runs before each test; syncedApp fills the store that ds reads.
        app = TestSupport.syncedApp()
    }

    /**
     * Runs after each test, so a product added to the billing test store cannot change the next
     * test's plan screen.
     */
    @After
    fun clearStore() = BillingClient.TestStore.clear()

    // ------------------------------------------------------------------ home and editions

    @Test
    fun n1_homeShowsNewestEditionItsSectionsAndTheGridWithFavouritesAndGates() {
        // main() builds and sets up the main activity and idles once, so the home tab has begun
        // loading.
        val main = main()
        // The first stored issue is the one the home screen treats as the newest.
        val newest = ds.allIssue[0]
        val sections = recycler(main, R.id.recyclerBooksEdition)
        // The sections list gets its adapter only after the newest edition's pages are fetched, so
        // the wait gives it up to 10000.
        idleUntil(10000) { sections.adapter != null }
        // The date label must equal DateUtil.formatCoverDate applied to the newest issue's
        // timestamp.
        assertEquals(DateUtil.formatCoverDate(Date(newest.data)), text(main, R.id.txtDate))
        // The progress bar is hidden once the sections have loaded.
        assertEquals(View.GONE, main.findViewById<View>(R.id.progressBar).visibility)
        // One row for each index entry of the edition as the service returns it.
        assertEquals(remote(newest.cd, newest.ed).indexes.size, sections.adapter!!.itemCount)
        val grid = recycler(main, R.id.recyclerLastEditions)
        // The grid lists every stored issue in store order, so a grid position equals an index
        // into ds.allIssue.
        assertEquals(ds.allIssue.map { it.ed }, (grid.adapter as NeoFlipHomeAdapter).lstIssue.map { it.ed })

        // Each tap toggles the favourite mark in the store: the first sets it and the second
        // clears it.
        main.findViewById<View>(R.id.imgFavorite).performClick()
        assertTrue(ds.isFavorite(newest.cd, newest.ed))
        main.findViewById<View>(R.id.imgFavorite).performClick()
        assertFalse(ds.isFavorite(newest.cd, newest.ed))

        // The newest edition is free: it opens without login; a subscribers' edition asks for it.
        assertEquals("gratuito", newest.acesso)
        // The free edition opens NeoFlipEditionActivity, and assertStarted also checks that "ed"
        // names it.
        main.findViewById<View>(R.id.btnOpenEdition).performClick()
        assertStarted(main, NeoFlipEditionActivity::class.java, newest.ed)
        // This index is used as a grid position, which is valid because the grid shows ds.allIssue
        // in the same order.
        val paid = ds.allIssue.indexOfFirst { it.acesso != "gratuito" }
        (grid.findViewHolderForAdapterPosition(paid) as NeoFlipHomeHolder).imgCover.performClick()
        // A paid edition opened from the grid goes to the login screen, still carrying its "ed".
        assertStarted(main, NeoFlipLoginCpfActivity::class.java, ds.allIssue[paid].ed)
        // Section row 1 is tapped through its cover image.
        sections.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.imgCover).performClick()
        val section = shadowOf(main).nextStartedActivity
        // The section opens at the pageId of index entry 1; the default of 0 makes a missing extra
        // fail.
        assertEquals(remote(newest.cd, newest.ed).indexes[1].pageId, section.getIntExtra("pageId", 0))
    }

    @Test
    fun n1_homeStaysUpWhenTheNewestEditionsSectionsCannotBeFetched() {
        // The newest edition belongs to another publication: its pages are asked under R.string.cd and none come.
        val other = ds.allIssue.first { it.cd != "diario" }
        // Giving this other publication's issue the current time makes it the newest when the home
        // screen orders issues.
        other.data = System.currentTimeMillis()
        ds.saveIssue(other)
        val main = main()
        // The condition never becomes true, so this waits the full 1500 and gives the failed fetch
        // time to complete.
        idleUntil(1500) { false }
        // When the pages cannot be fetched, the sections list never gets an adapter, and the
        // screen is still there to be checked.
        assertEquals(null, recycler(main, R.id.recyclerBooksEdition).adapter)
        // The grid still loads and starts with the moved issue, which shows it was taken as the
        // newest.
        assertEquals(other.ed, eds(recycler(main, R.id.recyclerLastEditions))[0])
    }

    @Test
    fun n1_homeLeftLetsGoOfTheSyncEventAndARefreshWithNoEditionStops() {
        // After leaving the home tab, no subscriber to EventUpdatedCompleted may remain on the
        // default EventBus.
        tab(main(), R.id.nav_editions)
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(EventUpdatedCompleted::class.java))
        // Deletes every stored issue before a fresh main activity is built.
        ds.writableDatabase.delete("issue", null, null)
        // A second main activity is built here, with the store already empty.
        val swipe = main().findViewById<SwipeRefreshLayout>(R.id.swipeHome)
        swipe.isRefreshing = true   // as a pull does, then its listener
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // With no edition to load, the refresh has to end on its own and turn the spinner off.
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun n2_editionsTabFiltersByYearAndMonthAndSearchesByMonthYearOrNumber() {
        val main = main()
        tab(main, R.id.nav_editions)
        val grid = recycler(main, R.id.recyclerAll)
        // The tab is expected to list the issues of the publication named by R.string.cd.
        val all = ds.getAllIssue(main.getString(R.string.cd))
        // The year of the first issue is the one to filter by.
        val year = cal(all[0]).get(Calendar.YEAR)
        val ofYear = all.filter { cal(it).get(Calendar.YEAR) == year }
        val years = main.findViewById<Spinner>(R.id.spinnerYear)
        // The first year in the spinner is the current calendar year.
        assertEquals("${Calendar.getInstance().get(Calendar.YEAR)}", years.getItemAtPosition(0))
        // Selects the spinner position whose label is that year.
        years.setSelection((0 until years.count).first { years.getItemAtPosition(it) == "$year" })
        // The grid reloads asynchronously; the wait ends when it equals the year's editions in
        // store order.
        idleUntil(10000) { eds(grid) == ofYear.map { it.ed } }
        assertEquals(ofYear.map { it.ed }, eds(grid))

        // Picks the first month of that year that does not cover all its editions, so filtering by
        // it must change the grid. For example, with months 2, 2 and 4, month 2 has 2 of 3 and is
        // picked.
        val month = ofYear.map { cal(it).get(Calendar.MONTH) }.first { m -> ofYear.count { cal(it).get(Calendar.MONTH) == m } < ofYear.size }
        // Calendar months count from 0 while the spinner is selected at month + 1; for example,
        // March is MONTH 2 and position 3.
        main.findViewById<Spinner>(R.id.spinnerMonth).setSelection(month + 1)
        // Waits for the grid's size to change, which the choice of month above guarantees.
        idleUntil(10000) { eds(grid).size != ofYear.size }
        val ofMonth = ofYear.filter { cal(it).get(Calendar.MONTH) == month }.map { it.ed }
        assertEquals(ofMonth, eds(grid))

        // Search box: "MM" by month of any year, "YYYY" by year (then by number); tabs hide meanwhile.
        submit(main.findViewById(R.id.txtSearch), "03")
        idleUntil(10000) { eds(grid) == all.filter { cal(it).get(Calendar.MONTH) == 2 }.map { it.ed } }
        assertEquals(all.filter { cal(it).get(Calendar.MONTH) == 2 }.map { it.ed }, eds(grid))
        // The edition tabs are hidden while a search result is shown.
        assertEquals(View.GONE, main.findViewById<View>(R.id.tabEditions).visibility)
        // A four-digit text is read as a year; the year before the first issue's year is used.
        submit(main.findViewById(R.id.txtSearch), "${year - 1}")
        idleUntil(10000) { eds(grid) == all.filter { cal(it).get(Calendar.YEAR) == year - 1 }.map { it.ed } }
        assertEquals(all.filter { cal(it).get(Calendar.YEAR) == year - 1 }.map { it.ed }, eds(grid))
        // "103" is a form the search does not accept, so only a toast comes back.
        submit(main.findViewById(R.id.txtSearch), "103")
        assertEquals("Formato não identificado", ShadowToast.getTextOfLatestToast())
        // Emptying the box ends the search without an editor action, and the tabs return.
        main.findViewById<EditText>(R.id.txtSearch).setText("")
        idleUntil(0) { true }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tabEditions).visibility)
        // After two searches, emptying the box brings back the grid from before them.
        assertEquals(ofMonth, eds(grid))
    }

    @Test
    fun n2_editionsTabWithNoStartYearComesUpWithoutAYearQuery() {
        // Built but not set up, so the activity's resources can be replaced before onCreate reads
        // them.
        val controller = Robolectric.buildActivity(NeoFlipMainActivity::class.java)
        val base = RuntimeEnvironment.getApplication().resources
        // Reflection sets AppCompatActivity's private mResources to a Resources that returns an
        // empty filtro_ano_inicial and passes every other string through.
        androidx.appcompat.app.AppCompatActivity::class.java.getDeclaredField("mResources").apply { isAccessible = true }.set(controller.get(),
            object : android.content.res.Resources(base.assets, base.displayMetrics, base.configuration) {
                override fun getString(id: Int): String = if (id == R.string.filtro_ano_inicial) "" else super.getString(id)
            })
        // Setup runs only after the replacement is in place.
        val main = controller.setup().get()
        tab(main, R.id.nav_editions)
        // With no start year, the year spinner has no entries.
        assertEquals(0, main.findViewById<Spinner>(R.id.spinnerYear).count)
        // The progress bar is still hidden, so an empty year list does not leave the screen
        // loading.
        assertEquals(View.GONE, main.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun n3_favouritesTabListsEditionsAndPagesOpensThemAndUnmarksAfterConfirming() {
        // A paid edition is used, so opening it from its favourite must go to login.
        val edition = ds.allIssue.first { it.acesso != "gratuito" }
        // The pageId of -1 marks the whole edition as a favourite.
        ds.insertFavorite(edition.cd, edition.ed, -1, edition.capaedicao, edition.data, edition.titulo)
        // Adds a favourite page of the same edition with pageId 555, which the page row must pass
        // on when opened.
        ds.insertFavorite(edition.cd, edition.ed, 555, "", edition.data, edition.titulo)
        val main = main()
        // The favourites drawer action lands on the favourites tab.
        drawer(main, R.id.action_favorites)
        val tabs = main.findViewById<TabLayout>(R.id.tabEditions)
        assertEquals(main.getString(R.string.neoflip_favorite), tabs.getTabAt(tabs.selectedTabPosition)!!.text)
        // Typing in the search box and emptying it again, with no search run, keeps the tab.
        main.findViewById<EditText>(R.id.txtSearch).apply { setText("1"); setText("") }
        // Idles so any handler the text change posted runs before the tab is checked again.
        idleUntil(0) { true }
        // The selected tab is still Favourites after the box is emptied.
        assertEquals(main.getString(R.string.neoflip_favorite), tabs.getTabAt(tabs.selectedTabPosition)!!.text)
        val editions = recycler(main, R.id.recyclerEdition)
        val pages = recycler(main, R.id.recyclerPages)
        // One edition row and one page row.
        assertEquals(1, editions.adapter!!.itemCount)
        assertEquals(1, pages.adapter!!.itemCount)

        (editions.findViewHolderForAdapterPosition(0) as NeoFlipHorizontalHolder).imgCover.performClick()
        // The edition row goes through login, as a paid edition anywhere does.
        assertStarted(main, NeoFlipLoginCpfActivity::class.java, edition.ed)
        (pages.findViewHolderForAdapterPosition(0) as NeoFlipHorizontalHolder).imgCover.performClick()
        // The page row opens the edition directly at pageId 555.
        assertEquals(555, assertStarted(main, NeoFlipEditionActivity::class.java, edition.ed).getIntExtra("pageId", 0))

        (editions.findViewHolderForAdapterPosition(0) as NeoFlipHorizontalHolder).imgFavorite.performClick()
        // Negative dismisses the confirmation, and the edition favourite stays.
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        // getFavorites(true) is the list that holds the edition favourite.
        assertEquals(1, ds.getFavorites(true).size)
        (editions.findViewHolderForAdapterPosition(0) as NeoFlipHorizontalHolder).imgFavorite.performClick()
        // Positive removes it, both from the store and from the row list.
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, ds.getFavorites(true).size)
        assertEquals(0, editions.adapter!!.itemCount)
        // The page favourite is still listed by getFavorites(false), so removing the edition
        // leaves its page favourite.
        assertEquals(1, ds.getFavorites(false).size)
    }

    @Test
    fun n4_downloadsTabListsADownloadWithItsSizeAndDeletesItAfterConfirming() {
        val issue = ds.allIssue[0]
        // The download is queued through the app's controller rather than through a screen.
        app.downloaderController.addIssueforDownload(issue.dbId)
        // The download must finish before the main activity is built, so the downloads list finds
        // it.
        idleUntil(20000) { ds.getIssueByEd(issue.ed).downloadStatus == 100 }
        val main = main()
        drawer(main, R.id.action_download)
        val list = recycler(main, R.id.recyclerEditions)
        // The downloaded edition is the only entry.
        assertEquals(listOf(issue.ed), eds(list))
        // The size label has one decimal and a K or M unit, for example "1,2 MB" or "350.0 KB";
        // the label itself is the failure message.
        assertTrue(text(main, R.id.txtTotalMB), text(main, R.id.txtTotalMB).matches(Regex("[0-9]+[.,][0-9] [KM]B")))

        (list.findViewHolderForAdapterPosition(0) as NeoFlipHomeHolder).imgDelete.performClick()
        // Confirming the dialog deletes the download.
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(ds.allIssueDownloads.isEmpty())
        // With nothing left, the total shows "0 B".
        assertEquals("0 B", text(main, R.id.txtTotalMB))
    }

    // ------------------------------------------------------------------ library

    @Test
    fun n5_libraryDashboardShowsTheThreeCoversAndEventsWithTheirEditions() {
        // The controller is kept so the lifecycle can be cycled before Back is pressed.
        val controller = Robolectric.buildActivity(NeoFlipMainActivity::class.java).setup()
        val main = controller.get()
        tab(main, R.id.nav_library)
        val events = recycler(main, R.id.recyclerMain)
        // The dashboard is ready once the events list has an adapter and the last of the three
        // cover labels is filled.
        idleUntil(10000) { events.adapter != null && text(main, R.id.txtFirstEdition).isNotEmpty() }
        // The same covers are fetched from the service, passing the publication as the "cd"
        // header, to know which edition each label shows.
        val covers = Gson().fromJson(get("/acervo/capas", "cd" to "diario"), LibraryCover::class.java).listEventEditionItem
        // The three labels, in this order, show the three covers' dates formatted by
        // DateUtil.formatDefault.
        assertEquals(listOf(R.id.txtOneYearAgo, R.id.txtMoreAccess, R.id.txtFirstEdition).map { text(main, it) },
            covers.map { DateUtil.formatDefault(Date(it.date)) })
        (main.findViewById<View>(R.id.imgMoreAccess).parent as View).performClick()
        // The middle cover opens login with its own "ed".
        assertStarted(main, NeoFlipLoginCpfActivity::class.java, covers[1].ed)
        main.findViewById<View>(R.id.imgFavoriteFirstEdition).performClick()
        // The favourite star of the last cover marks that edition for "diario".
        assertTrue(ds.isFavorite("diario", covers[2].ed))

        // Each event row fills its own list of editions after the outer list binds, so the wait
        // covers both.
        idleUntil(10000) { events.adapter!!.itemCount == 2 && (events.findViewHolderForAdapterPosition(0) as NeoFlipLibraryHomeHolder).recycler.adapter != null }
        val first = events.findViewHolderForAdapterPosition(0) as NeoFlipLibraryHomeHolder
        // The first event is titled "Copa do Mundo" and holds two editions.
        assertEquals("Copa do Mundo", first.txtTitle.text.toString())
        assertEquals(2, first.recycler.adapter!!.itemCount)

        // See all switches to the results view for that event.
        first.txtSeeAll.performClick()
        val results = recycler(main, R.id.recyclerResults)
        idleUntil(10000) { results.adapter != null }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layoutResults).visibility)
        // The results title is the event's title.
        assertEquals("Copa do Mundo", text(main, R.id.txtResultTitle))
        assertEquals(2, results.adapter!!.itemCount)
        // Back, also after an edition was opened over the list, returns to the dashboard.
        controller.pause().stop().restart().start().resume()
        // Back must return to the dashboard rather than leave the screen.
        main.onBackPressedDispatcher.onBackPressed()
        idleUntil(0) { true }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layoutDashboard).visibility)
    }

    @Test
    fun n6_libraryFreeSearchShowsResultsAndPagesInMoreAsTheListScrolls() {
        val main = main()
        tab(main, R.id.nav_library)
        // The results list belongs to the library tab and is there before any search.
        val results = recycler(main, R.id.recyclerResults)
        // submit sets the text and fires the keyboard's Done action.
        submit(main.findViewById(R.id.txtSearch), "economia")
        idleUntil(10000) { results.adapter != null }
        // A free search shows the generic results title.
        assertEquals(main.getString(R.string.neoflip_search_results), text(main, R.id.txtResultTitle))
        // The list shows as many results as the service's totalResult for the same keyword.
        assertEquals(searchTotal("keyWord" to "economia"), results.adapter!!.itemCount)

        // An empty text matches every page: ten a page, the next page when the list reaches its end.
        submit(main.findViewById(R.id.txtSearch), "")
        val total = searchTotal()
        // More than 20 results are needed so that at least three pages are fetched.
        assertTrue(total > 20)
        // Paging starts from the first 10 results of the new empty search.
        idleUntil(10000) { results.adapter!!.itemCount == 10 }
        val scroll = main.findViewById<NestedScrollView>(R.id.nestedScroll)
        // Each pass scrolls to the bottom and waits for one more page, which gives 20 after the
        // first pass and all results after the second.
        for (expected in listOf(20, total)) {
            // The largest scroll offset is the content height minus the viewport height; for
            // example, 3000 and 1920 give 1080.
            scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight - scroll.measuredHeight)
            idleUntil(10000) { results.adapter!!.itemCount == expected }
            assertEquals(expected, results.adapter!!.itemCount)
        }
        val items = (results.adapter as NeoFlipLibraryResultsAdapter).lstIssue
        // Every result has a distinct pageId, so no page of results was appended twice.
        assertEquals(total, items.map { it.pageId }.distinct().size)

        // A new search after paging starts again from its own first page.
        submit(main.findViewById(R.id.txtSearch), "economia")
        // Waits until the count differs from the full empty-search total, which shows the list was
        // reset.
        idleUntil(10000) { results.adapter!!.itemCount != total }
        assertEquals(searchTotal("keyWord" to "economia"), results.adapter!!.itemCount)
    }

    @Test
    fun n7_libraryAdvancedSearchSendsWordsOrderSectionAndDay() {
        val main = main()
        tab(main, R.id.nav_library)
        main.findViewById<View>(R.id.txtAdvancedSearch).performClick()
        // The section spinner exists only once the advanced-search view is up, hence the safe
        // call, and gets its adapter after the sections are fetched.
        idleUntil(10000) { main.findViewById<Spinner>(R.id.spinnerBooks)?.adapter != null }
        val books = main.findViewById<Spinner>(R.id.spinnerBooks).adapter
        // The first section entry is the all-sections choice.
        assertEquals("Todos os Cadernos/Editorias", books.getItem(0))
        assertTrue(books.count > 1)

        main.findViewById<EditText>(R.id.txtAllWords).setText("economia")
        main.findViewById<Spinner>(R.id.spinnerOrder).setSelection(0)   // "Mais antigas": ascending
        main.findViewById<Spinner>(R.id.spinnerBooks).setSelection((0 until books.count).first { books.getItem(it) == "Economia" })
        main.findViewById<View>(R.id.btnSearch).performClick()
        idleUntil(0) { true }
        val results = recycler(main, R.id.recyclerResults)
        idleUntil(10000) { results.adapter != null }
        // The expected results are fetched with page 1, ascending order and the Economia section
        // as request headers.
        val expected = Gson().fromJson(get("/acervo/pesquisa?keyWord=economia", "cd" to "diario", "page" to "1", "order" to "asc", "books" to "Economia"),
            com.maven.mavenflip.model.neoflip.LibrarySearch::class.java).listIssue
        // The screen shows the same pages in the same order as the service returns them.
        assertEquals(expected.map { it.pageId }, (results.adapter as NeoFlipLibraryResultsAdapter).lstIssue.map { it.pageId })
        // Ascending order puts the earlier dates first.
        assertTrue(expected.size > 1 && expected.first().date < expected.last().date)
        // Fewer results than the free search for the same word, so the section filter was applied.
        assertTrue(expected.size < searchTotal("keyWord" to "economia"))

        // A section with an accented name reaches the service intact: only its page has the word.
        main.findViewById<View>(R.id.txtAdvancedSearch).performClick()
        idleUntil(10000) { main.findViewById<Spinner>(R.id.spinnerBooks)?.adapter != null }
        val sections = main.findViewById<Spinner>(R.id.spinnerBooks).adapter
        main.findViewById<EditText>(R.id.txtAllWords).setText("municipal")
        main.findViewById<Spinner>(R.id.spinnerBooks).setSelection((0 until sections.count).first { sections.getItem(it) == "Diversão" })
        main.findViewById<View>(R.id.btnSearch).performClick()
        // Re-reads the list each time because its adapter may be replaced, and yields null while
        // there is no adapter.
        val pages = { (recycler(main, R.id.recyclerResults).adapter as NeoFlipLibraryResultsAdapter?)?.lstIssue?.map { it.pageId } }
        // Only the one page in that section is expected.
        idleUntil(10000) { pages() == listOf(100204) }
        assertEquals(listOf(100204), pages())
        // The word appears on more than one page overall, so the single result shows the section
        // was passed on intact.
        assertTrue(searchTotal("keyWord" to "municipal") > 1)

        // The Up arrow of the advanced search goes back to the library, and the app stays.
        main.findViewById<View>(R.id.txtAdvancedSearch).performClick()
        idleUntil(0) { true }
        // A RoboMenuItem with android.R.id.home stands for the Up arrow.
        main.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(android.R.id.home))
        idleUntil(0) { true }
        // The library fragment is back in the content area, and the activity is not finishing.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_content) is NeoFlipLibraryFragment)
        assertFalse(main.isFinishing)

        // A day with no edition finds nothing.
        main.findViewById<View>(R.id.txtAdvancedSearch).performClick()
        idleUntil(0) { true }
        // Choosing a day shows the day, month and year fields.
        main.findViewById<View>(R.id.radioDay).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layoutDay).visibility)
        main.findViewById<EditText>(R.id.txtDay).setText("2")
        main.findViewById<EditText>(R.id.txtMonth).setText("1")
        // A day with no edition.
        main.findViewById<EditText>(R.id.txtYear).setText("1990")
        main.findViewById<View>(R.id.btnSearch).performClick()
        // The empty answer is reported by a toast, so the wait ends when any toast appears.
        idleUntil(10000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(main.getString(R.string.neoflip_search_not_found), ShadowToast.getTextOfLatestToast())
    }

    // ------------------------------------------------------------------ edition

    @Test
    fun n8_freeEditionOpensWithPagerIndexFavouriteShareProgressNightModeAndReadAloud() {
        val issue = ds.allIssue[0]
        // edition() waits for the pager's adapter and lays the window out.
        val edition = edition(issue.ed)
        val pager = edition.findViewById<ViewPager>(R.id.viewPager)
        val remote = remote(issue.cd, issue.ed)
        // In portrait, the pager has one item for each page the service lists.
        assertEquals(remote.pages.size, pager.adapter!!.count)
        // The status bar shows the current section's title and the page number counted from 1.
        assertEquals("${remote.indexes[0].title} - Pág. 1", text(edition, R.id.txtStatusBar))
        // The action bar title is the issue's date as formatted by DateUtil.formatFullDate.
        assertEquals(DateUtil.formatFullDate(Date(issue.data)), edition.supportActionBar!!.title.toString())
        val index = recycler(edition, R.id.recyclerIndex)
        assertEquals(remote.indexes.size, index.adapter!!.itemCount)
        // The index list sits in the collapsed part of the bar: its row is bound off screen and tapped.
        val adapter = index.adapter!!
        // A holder is created and bound to index row 2 outside any layout, then tapped.
        adapter.createViewHolder(index, 0).also { adapter.bindViewHolder(it, 2) }.itemView.performClick()
        // The pager position of index entry 2's page, which the tap must select.
        val third = remote.pages.indexOfFirst { it.pageId == remote.indexes[2].pageId }
        assertEquals(third, pager.currentItem)
        // The status bar follows the new position: the title of entry 2 and that page's number
        // counted from 1.
        assertEquals("${remote.indexes[2].title} - Pág. ${third + 1}", text(edition, R.id.txtStatusBar))

        // The favourite is stored for the page currently shown, not for the first one.
        shadowOf(edition).clickMenuItem(R.id.action_edition_fav)
        assertTrue(ds.isFavorite(issue.cd, issue.ed, remote.pages[third].pageId))
        shadowOf(edition).clickMenuItem(R.id.action_edition_share)
        // Share starts a chooser whose EXTRA_INTENT holds the text intent.
        val share = shadowOf(edition).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is otherMsg, a space, the issue's linkshare and "&ipg=" with the current
        // page's pageId.
        assertEquals("${edition.getString(R.string.otherMsg)} ${issue.linkshare}&ipg=${remote.pages[third].pageId}", share.getStringExtra(Intent.EXTRA_TEXT))

        // Opening it queued the download: its progress shows until 100%.
        idleUntil(20000) { ds.getIssueByEd(issue.ed).downloadStatus == 100 }
        // The extra idle lets the last progress update reach the label.
        idleUntil(0) { true }
        assertEquals("100%", text(edition, R.id.txtProgress))

        // Night mode turns the expandable bar's background black.
        edition.findViewById<View>(R.id.imgMoon).performClick()
        assertEquals(android.graphics.Color.BLACK, (edition.findViewById<View>(R.id.barEditionReaderExpansible).background as android.graphics.drawable.ColorDrawable).color)
        // The current page is kept across the night-mode switch.
        assertEquals(third, pager.currentItem)

        // Read aloud: the play bar shows while the current page's text is spoken, and closes after it.
        edition.findViewById<View>(R.id.imgVol).performClick()
        // pt-BR is registered as available before init completes, so the language check succeeds.
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale("pt", "BR"))
        // The screen's TextToSpeech instance is taken from the shadow so that init can be
        // completed by hand.
        val tts = shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Completing init with SUCCESS is what starts speaking.
        tts.onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
        // The spoken text is the stored text of the current page.
        assertEquals(ds.getPageText(remote.pages[third].pageId).textContent, tts.lastSpokenText)
        // The play bar is visible while speaking.
        assertEquals(View.VISIBLE, edition.findViewById<View>(R.id.playBar).visibility)
        // After the idle, the play bar is hidden again.
        idleUntil(0) { true }
        assertEquals(View.GONE, edition.findViewById<View>(R.id.playBar).visibility)
    }

    @Test
    fun n8_landscapeSpreadsFavouriteShareAndReadTheirOwnPageAndARotationBeforeLoadingKeepsTheScreen() {
        val issue = ds.allIssue[0]
        // Rotated while the Wi-Fi question stands, before any page is loaded.
        app.config.setOnlyWifi(true)
        val waiting = Robolectric.buildActivity(NeoFlipEditionActivity::class.java, Intent().putExtra("ed", issue.ed)).setup()
        // The qualifier stays in force for the rest of this test, so every screen built later is
        // in landscape.
        RuntimeEnvironment.setQualifiers("+land")
        // The rotation happens while that question is still open.
        waiting.configurationChange()
        // The rotation must not end the screen.
        assertFalse(waiting.get().isFinishing)
        // Wi-Fi-only is switched off again so the next screen loads.
        app.config.setOnlyWifi(false)

        // First opened from the service, as it is not stored yet; spreads [1], [2, 3], [4].
        app.datasourceWrite.writableDatabase.delete("issue", "ed = ?", arrayOf(issue.ed))
        val edition = edition(issue.ed)
        val remote = remote(issue.cd, issue.ed)
        // The status bar still starts at page 1.
        assertEquals("${remote.indexes[0].title} - Pág. 1", text(edition, R.id.txtStatusBar))
        val pager = edition.findViewById<ViewPager>(R.id.viewPager)
        val index = recycler(edition, R.id.recyclerIndex)
        // Index entry 2 points at page 3, which sits in spread 1 of [1], [2, 3], [4].
        index.adapter!!.createViewHolder(index, 0).also { index.adapter!!.bindViewHolder(it, 2) }.itemView.performClick()
        assertEquals(1, pager.currentItem)
        // Spread 2 holds only page 4, so the status bar shows index entry 3 and "Pág. 4".
        pager.currentItem = 2
        assertEquals("${remote.indexes[3].title} - Pág. 4", text(edition, R.id.txtStatusBar))
        shadowOf(edition).clickMenuItem(R.id.action_edition_fav)
        // The favourite goes to the page of the spread that is shown, pages[3].
        assertTrue(ds.isFavorite(issue.cd, issue.ed, remote.pages[3].pageId))
        shadowOf(edition).clickMenuItem(R.id.action_edition_share)
        val share = shadowOf(edition).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Share also uses that page's pageId.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("&ipg=${remote.pages[3].pageId}"))
        // The download queued on opening must finish before Read Aloud is tried.
        idleUntil(20000) { ds.getIssueByEd(issue.ed).downloadStatus == 100 }
        // Read Aloud speaks the text of the same page.
        edition.findViewById<View>(R.id.imgVol).performClick()
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale("pt", "BR"))
        val tts = shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
        // Every action on a spread uses that spread's own page.
        assertEquals(ds.getPageText(remote.pages[3].pageId).textContent, tts.lastSpokenText)
        // Opened at page 3, it shows the spread holding it.
        val atPage = Robolectric.buildActivity(NeoFlipEditionActivity::class.java, Intent().putExtra("ed", issue.ed).putExtra("pageId", remote.pages[2].pageId)).setup().get()
        // Page 3 is in spread 1 of [1], [2, 3], [4].
        assertEquals(1, atPage.findViewById<ViewPager>(R.id.viewPager).currentItem)
    }

    @Test
    fun n9_pageGridOfADownloadedEditionOpensThePageTapped() {
        val issue = ds.allIssue[0]
        val edition = edition(issue.ed)
        // The page grid is checked after the download has finished.
        idleUntil(20000) { ds.getIssueByEd(issue.ed).downloadStatus == 100 }
        // The stored pages of the downloaded edition.
        val pages = ds.getAllPage(ds.getIssueByEd(issue.ed).dbId, false)
        edition.findViewById<View>(R.id.imgPages).performClick()
        idleUntil(0) { true }
        val grid = recycler(edition, R.id.recyclerPages)
        // The first page is alone in its row and the rest go in pairs, giving (n + 2) / 2 rows.
        // For example, 4 pages give [1], [2, 3], [4], three rows, and 5 pages give three rows too.
        assertEquals((pages.size + 2) / 2, grid.adapter!!.itemCount)
        val row = grid.findViewHolderForAdapterPosition(1) as NeoFlipEditionPageListViewHolder
        // Row 1's second slot is page 3.
        assertEquals("3", row.txtTitle2.text.toString())
        row.imgCover2.performClick()
        idleUntil(0) { true }
        // Tapping page 3 moves the pager to index 2.
        assertEquals(2, edition.findViewById<ViewPager>(R.id.viewPager).currentItem)

        // Up from the page grid returns to the edition, not out of it.
        edition.findViewById<View>(R.id.imgPages).performClick()
        idleUntil(0) { true }
        // Up is sent as the home menu item.
        edition.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(android.R.id.home))
        idleUntil(0) { true }
        // The edition fragment is back in the content area, and the activity keeps running.
        assertTrue(edition.supportFragmentManager.findFragmentById(R.id.fragment_content) is NeoFlipEditionFragment)
        assertFalse(edition.isFinishing)

        // A row bound anew to a page whose thumbnail is not stored yet opens that page, not the row's last one.
        edition.findViewById<View>(R.id.imgPages).performClick()
        idleUntil(0) { true }
        val again = recycler(edition, R.id.recyclerPages)
        // Deletes the stored thumbnail of the fourth page, pages[3].
        java.io.File(edition.filesDir, "${issue.cd}/${issue.ed}/${pages[3].pageId}THUMB").delete()
        val held = again.findViewHolderForAdapterPosition(1) as NeoFlipEditionPageListViewHolder
        // Row 2 holds pages 4 and 5, so the held holder now shows page 4 in its first slot.
        again.adapter!!.bindViewHolder(held, 2)
        held.imgCover1.performClick()
        idleUntil(0) { true }
        // The tap opens page 4, index 3, and not the page the holder showed before being rebound.
        assertEquals(3, edition.findViewById<ViewPager>(R.id.viewPager).currentItem)

        // Back from the page grid or the search returns to the edition, also after a stay in the background.
        for (button in listOf(R.id.imgPages, R.id.imgSearch)) {
            val c = Robolectric.buildActivity(NeoFlipEditionActivity::class.java, Intent().putExtra("ed", issue.ed)).setup()
            c.get().findViewById<View>(button).performClick()
            idleUntil(0) { true }
            // The screen goes into the background and comes back before Back is pressed.
            c.pause().stop().restart().start().resume()
            c.get().onBackPressedDispatcher.onBackPressed()
            idleUntil(0) { true }
            // Back returns to the edition fragment in both cases.
            assertTrue(c.get().supportFragmentManager.findFragmentById(R.id.fragment_content) is NeoFlipEditionFragment)
        }
    }

    @Test
    fun n10_searchInsideTheEditionOpensThePageFoundAndComesBackToTheSearch() {
        val issue = ds.allIssue[0]
        val edition = edition(issue.ed)
        // The in-edition search reads stored text, so the download must finish first.
        idleUntil(20000) { ds.getIssueByEd(issue.ed).downloadStatus == 100 }
        edition.findViewById<View>(R.id.imgSearch).performClick()
        idleUntil(0) { true }
        val word = "economia"
        submit(edition.findViewById(R.id.txtSearch), word)
        // The store's own search gives the expected results.
        val found = ds.searchWordInIssue(word, ds.getIssueByEd(issue.ed).dbId)
        assertTrue(found.isNotEmpty())
        val list = recycler(edition, R.id.recyclerSearch)
        assertEquals(found.size, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        // The caption reads "pg." with the page number, a dash and the issue's date from
        // DateUtil.formatDefault.
        assertEquals("pg.${found[0].number} - ${DateUtil.formatDefault(Date(issue.data))}", row.findViewById<TextView>(R.id.txtImageCaption).text.toString())
        row.performClick()
        idleUntil(0) { true }
        // Page numbers count from 1 and pager positions from 0, so page 3 is position 2.
        assertEquals(found[0].number - 1, edition.findViewById<ViewPager>(R.id.viewPager).currentItem)

        // Reopening the search keeps the word and the earlier results.
        edition.findViewById<View>(R.id.imgSearch).performClick()
        idleUntil(0) { true }
        assertEquals(word, text(edition, R.id.txtSearch))
        assertEquals(found.size, recycler(edition, R.id.recyclerSearch).adapter!!.itemCount)
    }

    // ------------------------------------------------------------------ club, sign-in, plans, settings, drawer

    @Test
    fun n11_cardClubShowsSubscriberAndCardsSearchesAndOpensACardsLink() {
        val main = main()
        // Without a stored login, the card club sends the reader to login.
        main.findViewById<View>(R.id.btnCardClub).performClick()
        assertEquals(NeoFlipLoginCpfActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // login() only writes the stored state; no request is made.
        login("12345678909")
        main.findViewById<View>(R.id.btnCardClub).performClick()
        // The club screen is built from the intent the main screen started.
        val club = Robolectric.buildActivity(NeoFlipClubActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val cards = recycler(club, R.id.recyclerClub)
        // The subscriber's data and the cards arrive separately, so the wait requires both.
        idleUntil(10000) { cards.adapter != null && text(club, R.id.txtName).isNotEmpty() }
        assertEquals("Maria da Silva", text(club, R.id.txtName))
        // The document number comes back masked with dots and a dash.
        assertEquals("123.456.789-09", text(club, R.id.txtCpf))
        assertEquals("31/12/2027", text(club, R.id.txtValidateAt))
        // Six cards before any search.
        assertEquals(6, cards.adapter!!.itemCount)

        submit(club.findViewById(R.id.txtSearch), "farmácia")
        // The search narrows the cards to one.
        idleUntil(10000) { cards.adapter!!.itemCount == 1 }
        assertEquals(1, cards.adapter!!.itemCount)
        // The window is laid out so that the holder for the remaining card exists.
        layout(club)
        cards.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imgCover).performClick()
        val link = shadowOf(club).nextStartedActivity
        // A card opens WebViewActivity with "title" and "url" extras.
        assertEquals(WebViewActivity::class.java.name, link.component!!.className)
        assertEquals("Farmácia Popular do Centro", link.getStringExtra("title"))
        val web = Robolectric.buildActivity(WebViewActivity::class.java, link).setup().get()
        // The web screen loads the "url" extra and shows the "title" extra in its action bar.
        assertEquals(link.getStringExtra("url"), shadowOf(web.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals("Farmácia Popular do Centro", web.supportActionBar!!.title)
    }

    @Test
    fun n12_signInByCpfMasksItNeedsFourteenCharactersAndIsRefused() {
        val login = Robolectric.buildActivity(NeoFlipLoginCpfActivity::class.java).setup().get()
        // In CPF mode, the user and password form is hidden.
        assertEquals(View.GONE, login.findViewById<View>(R.id.layLoginUser).visibility)
        val cpf = login.findViewById<EditText>(R.id.txtCpf)
        // Seven digits fall short of the masked length, and the screen refuses them itself.
        cpf.setText("1234567")
        login.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals("Preencha corretamente o CPF", text(login, R.id.txtMessage))
        cpf.setText("")
        "12345678909".forEach { cpf.append(it.toString()) }
        assertEquals("123.456.789-09", cpf.text.toString())
        login.findViewById<View>(R.id.btnLogin).performClick()
        // A well-formed number is sent to the service, which refuses it.
        idleUntil(10000) { text(login, R.id.txtMessage) == "Login inválido" }
        assertEquals("Login inválido", text(login, R.id.txtMessage))
        // A refused sign-in leaves the app logged out.
        assertFalse(app.isLogin)
    }

    @Test
    fun n12_signInByUserRefusesEmptyFieldsAndTheServiceRefusesTheRest() {
        // Built without setup, so the resources can be swapped before onCreate.
        val controller = Robolectric.buildActivity(NeoFlipLoginCpfActivity::class.java)
        val login = controller.get()
        // neoFlipLoginTipo is "CPF" in the app's settings; the user/password form is read as "USER".
        val base = RuntimeEnvironment.getApplication().resources
        // The private mResources field of AppCompatActivity is replaced by reflection.
        val field = androidx.appcompat.app.AppCompatActivity::class.java.getDeclaredField("mResources")
        field.isAccessible = true
        field.set(login, object : android.content.res.Resources(base.assets, base.displayMetrics, base.configuration) {
            override fun getString(id: Int): String = if (id == R.string.neoFlipLoginTipo) "USER" else super.getString(id)
        })
        // onCreate now reads "USER" for the login type.
        controller.setup()
        // In USER mode, the CPF form is hidden.
        assertEquals(View.GONE, login.findViewById<View>(R.id.layLoginCpf).visibility)
        login.findViewById<View>(R.id.btnLogin).performClick()
        // Each empty field is reported in its own message view, the user first.
        assertEquals("Preencha o usuário", text(login, R.id.txtMessageUser))
        login.findViewById<EditText>(R.id.txtUser).setText("maria")
        login.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals("Preencha a senha", text(login, R.id.txtMessagePassword))
        // Once the user field is filled, its message is hidden.
        assertEquals(View.GONE, login.findViewById<View>(R.id.txtMessageUser).visibility)
        login.findViewById<EditText>(R.id.txtPassword).setText("segredo")
        login.findViewById<View>(R.id.btnLogin).performClick()
        // The refusal is shown in a dialog, so the wait ends when one appears.
        idleUntil(10000) { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Usuário ou senha inválidos", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(app.isLogin)
        // Left while the sign-in runs, the screen shows no dialog when it is refused.
        val shown = ShadowDialog.getShownDialogs().size
        login.findViewById<View>(R.id.btnLogin).performClick()
        // Finishing right after the click leaves the request running.
        login.finish()
        // The progress bar is hidden once the request ends.
        idleUntil(10000) { login.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        // No dialog was shown after the screen finished.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun n13_choosePlanShowsTheStoresAnswerUnpaidAndListsStockedPlans() {
        // With no products in the test store, the plan screen shows the store's answer.
        val unpaid = Robolectric.buildActivity(NeoFlipChoosePlanActivity::class.java).setup().get()
        idleUntil(0) { true }
        // The message is the unavailable string filled with the response code and the debug
        // message the billing client reports.
        assertEquals(unpaid.getString(R.string.neoflip_choose_plan_unavailable, 3, "Billing service unavailable on device."),
            text(unpaid, R.id.txtMessage))

        // One subscription product is added before the second screen is built.
        BillingClient.TestStore.products.add(SkuDetails("""{"productId":"assinatura_mensal","type":"subs","price":"R$ 9,90","title":"Mensal"}"""))
        val plans = Robolectric.buildActivity(NeoFlipChoosePlanActivity::class.java).setup().get()
        idleUntil(0) { true }
        val layoutPlans = plans.findViewById<android.view.ViewGroup>(R.id.layoutPlans)
        // One row for each product in stock.
        assertEquals(1, layoutPlans.childCount)
        // A row reads the title, a dash and the price.
        assertEquals("Mensal - R$ 9,90", (layoutPlans.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun n14_settingsAreStoredAndOnlyWifiStopsReadingOverAnotherNetwork() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val onlyWifi = settings.findViewById<android.widget.CompoundButton>(R.id.switchOnlyWifi)
        // Wi-Fi-only starts unchecked.
        assertFalse(onlyWifi.isChecked)
        onlyWifi.performClick()
        settings.findViewById<View>(R.id.switchSinglePageLandscape).performClick()
        // Each switch is stored in app.config as soon as it is clicked.
        assertTrue(app.config.isOnlyWifi())
        assertTrue(app.config.isSinglePageLandscape())
        // A new settings screen reads the stored values back.
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(again.findViewById<android.widget.CompoundButton>(R.id.switchSinglePageLandscape).isChecked)

        // Robolectric's network is a connected mobile one: the edition asks for Wi-Fi instead.
        Robolectric.buildActivity(NeoFlipEditionActivity::class.java,
            Intent().putExtra("ed", ds.allIssue[0].ed)).setup()
        // Idles so the Wi-Fi question is shown before it is read.
        idleUntil(0) { true }
        // The edition shows the Wi-Fi-only message in a dialog instead of loading pages.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.neoflip_only_wifi_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // One page at a time in landscape: the pager holds every page, not the spreads.
        app.config.setOnlyWifi(false)
        // Single-page landscape was switched on above, so landscape must not pair pages.
        RuntimeEnvironment.setQualifiers("+land")
        val issue = ds.allIssue[0]
        // The pager count equals the page count, not the count of spreads.
        assertEquals(remote(issue.cd, issue.ed).pages.size, edition(issue.ed).findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
    }

    @Test
    fun n15_drawerGroupsLoginLinkAndLogoffFollowTheLoginState() {
        val controller = Robolectric.buildActivity(NeoFlipMainActivity::class.java).setup()
        val main = controller.get()
        val menu = main.findViewById<NavigationView>(R.id.navigationView).menu
        // Logged out: the login item is visible and the card club item hidden.
        assertTrue(menu.findItem(R.id.action_login).isVisible)
        assertFalse(menu.findItem(R.id.action_card_club).isVisible)
        // The login link shows and the logoff row is hidden.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.txtLoginLink).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.layoutLogoff).visibility)

        tab(main, R.id.nav_more)
        // Switching to the More tab hides the action bar.
        assertFalse(main.supportActionBar!!.isShowing)   // hidden while the right drawer opens
        drawer(main, R.id.action_buy)
        // Buy opens the plan screen.
        assertEquals(NeoFlipChoosePlanActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        login("12345678909")
        // Pausing and resuming makes the screen read the new login state.
        controller.pause().resume()
        // Logged in, the drawer swaps the login item for the card club item.
        assertFalse(menu.findItem(R.id.action_login).isVisible)
        assertTrue(menu.findItem(R.id.action_card_club).isVisible)
        // The login link is hidden and the logoff row shows.
        assertEquals(View.GONE, main.findViewById<View>(R.id.txtLoginLink).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layoutLogoff).visibility)

        main.findViewById<View>(R.id.layoutLogoff).performClick()
        // Logoff clears the login, and the drawer returns to its logged-out state without a pause
        // and resume.
        assertFalse(app.isLogin)
        assertTrue(menu.findItem(R.id.action_login).isVisible)
        assertEquals(View.GONE, main.findViewById<View>(R.id.layoutLogoff).visibility)
    }

    // ------------------------------------------------------------------ helpers

    /** Only tests set the stored login state (DESIGN.md "Gates"). */
    private fun login(user: String) {
        // Writes the stored login state directly, with no request to the service.
        ds.setConfig("LOGIN", "TRUE")
        ds.setConfig("USER", user)
    }

    /**
     * Sets up a new main activity on each call and idles once so its first posts run.
     */
    private fun main(): NeoFlipMainActivity =
        Robolectric.buildActivity(NeoFlipMainActivity::class.java).setup().get().also { idleUntil(0) { true } }

    /**
     * Opens the edition by its "ed" extra and waits up to 10000 for the pager's adapter.
     */
    private fun edition(ed: String): NeoFlipEditionActivity {
        val edition = Robolectric.buildActivity(NeoFlipEditionActivity::class.java, Intent().putExtra("ed", ed)).setup().get()
        idleUntil(10000) { edition.findViewById<ViewPager>(R.id.viewPager)?.adapter != null }
        // The layout makes the index and grid holders available to the test.
        layout(edition)
        return edition
    }

    private fun tab(main: NeoFlipMainActivity, id: Int) {
        // Setting selectedItemId runs the bottom bar's selection listener, as a tap does.
        main.findViewById<BottomNavigationView>(R.id.pagerHomeBottomBar).selectedItemId = id
        idleUntil(0) { true }
    }

    private fun drawer(main: NeoFlipMainActivity, id: Int) {
        // Runs the drawer item's handler without opening the drawer.
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(id, 0)
        idleUntil(0) { true }
    }

    private fun submit(edit: EditText, value: String) {
        // The text is set first, so the handler sees the new value.
        edit.setText(value)
        // onEditorAction with IME_ACTION_DONE calls the field's editor-action listener, as the
        // keyboard's Done key would.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idleUntil(0) { true }
    }

    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idleUntil(0) { true }
    }

    private fun assertStarted(from: android.app.Activity, cls: Class<*>, ed: String): Intent {
        // Takes the next started intent off the queue, so each call checks a different start.
        val intent = shadowOf(from).nextStartedActivity
        // Compares the target class and the "ed" extra, and returns the intent for further checks.
        assertEquals(cls.name, intent.component!!.className)
        assertEquals(ed, intent.getStringExtra("ed"))
        return intent
    }

    private fun recycler(activity: android.app.Activity, id: Int): RecyclerView = activity.findViewById(id)

    /**
     * Reads a TextView's current text as a String.
     */
    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Yields an empty list while the recycler has no adapter, so waits can compare it before data
     * arrives.
     */
    private fun eds(recycler: RecyclerView) = (recycler.adapter as NeoFlipHomeAdapter?)?.lstIssue?.map { it.ed } ?: emptyList()

    /**
     * A Calendar set to the issue's timestamp in the default time zone, used to read its year and
     * month.
     */
    private fun cal(issue: Issue) = Calendar.getInstance().apply { time = Date(issue.data) }

    /** The stand-in's edition with its pages and indexes. */
    private fun remote(cd: String, ed: String): Issue = URL("$BASE/edicoes?cd=$cd&ed=$ed").openStream().use { IssuesXmlParser().parseXml(it)[0] }

    /**
     * Joins the pairs as key=value with "&", asks for page 1 for "diario", and returns the
     * service's totalResult.
     */
    private fun searchTotal(vararg query: Pair<String, String>): Int =
        Gson().fromJson(get("/acervo/pesquisa?" + query.joinToString("&") { "${it.first}=${it.second}" }, "cd" to "diario", "page" to "1"),
            com.maven.mavenflip.model.neoflip.LibrarySearch::class.java).totalResult

    /**
     * Each pair becomes a request header, and the whole body is read as UTF-8.
     */
    private fun get(path: String, vararg headers: Pair<String, String>): String {
        val connection = URL(BASE + path).openConnection() as HttpURLConnection
        headers.forEach { connection.setRequestProperty(it.first, it.second) }
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    private fun layout(activity: android.app.Activity) {
        // Measured exactly at 1080×1920 and laid out at that size, so holders bind as on a phone
        // screen.
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        idleUntil(0) { true }
    }

}
