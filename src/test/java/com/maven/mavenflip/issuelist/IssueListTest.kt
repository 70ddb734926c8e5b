/*
 * Robolectric tests that drive the issue-list screens through their views and check the results.
 * Before each test, launch gets an app from TestSupport.syncedApp and sets up IssueListActivity.
 * The tests click views, fire navigation-menu actions or move the ViewPager, then read the started
 * intent through shadowOf. Where it matters, they build the target activity from that intent and
 * check what it shows or loads. The helpers select, selectTab, settle and homeRecycler lay out the
 * window and idle the looper, so list data that arrives later is bound before any assertion. close
 * tears down the main activity and any detail screen that detail() built.
 */
package com.maven.mavenflip.issuelist

import com.maven.mavenflip.TestSupport
import android.Manifest
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.TestSupport.download
import com.maven.mavenflip.TestSupport.idleUntil
import com.maven.mavenflip.TestSupport.issue
import com.maven.mavenflip.TestSupport.layout
import com.maven.mavenflip.standin.PublishingServiceStandIn
import com.maven.mavenflip.view.activity.ContactCustomActivity
import com.maven.mavenflip.view.activity.IssueDetailActivity
import com.maven.mavenflip.view.activity.MyDownloadsActivity
import com.maven.mavenflip.view.activity.PdfViewActivity
import com.maven.mavenflip.view.activity.SearchActivity
import com.maven.mavenflip.view.activity.VideoActivity
import com.maven.mavenflip.view.activity.issueList.IssueListActivity
import com.maven.mavenflip.view.activity.issueList.Panel360WebViewActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.adapter.IssueListHomeHolder
import com.maven.mavenflip.view.adapter.IssueListVideoAdapter
import com.maven.mavenflip.view.adapter.IssueListVideoHolder
import com.maven.mavenflip.view.fragment.issueList.HomeListFragment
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Jobs L1–L10: the issue-list front end from its launcher, against the stand-in's data. */
@RunWith(RobolectricTestRunner::class)
class IssueListTest {

    companion object {
        @BeforeClass @JvmStatic
        fun startService() = PublishingServiceStandIn.ensureStarted()
    }

    /**
     * Replaced in every launch; its datasourcereadonly is the store the tests compare the screens
     * against and write login or favourite state into.
     */
    private lateinit var app: MavenFlipApp
    /**
     * Holds the activity's lifecycle, so close can pause, stop and destroy it and l5 can recreate
     * it.
     */
    private lateinit var controller: ActivityController<IssueListActivity>
    /**
     * A getter, not a stored value, so after controller.recreate() in l5 it returns the new
     * activity rather than the destroyed one.
     */
    private val main get() = controller.get()

    @Before
    fun launch() {
        // The synced app is prepared before the activity is built, so the grid finds the stored
        // issues when it first binds, as l1's count check expects.
        app = TestSupport.syncedApp()
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(IssueListActivity::class.java).setup()
        // The condition already holds, so this only lets work posted during setup run before the
        // test body.
        idleUntil(0) { true }
    }

    @After
    fun close() {
        // Ends the main activity after every test, so the next launch starts from a fresh
        // instance.
        controller.pause().stop().destroy()
        // The detail screen listens to the (process-wide) EventBus until it stops.
        detailController?.pause()?.stop()?.destroy()
    }

    @Test
    fun l1_gridShowsStoredEditionsInTwoColumnsAndACoverOpensItsDetail() {
        // The tab labels are compared in order, so reordering the tabs fails this line as well as
        // renaming one.
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Edições", "Vídeos", "360°"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val recycler = homeRecycler()
        // The adapter is expected to hold the stored issues in this same order, which is why
        // issues[1] is checked against the holder at position 1.
        val issues = app.datasourcereadonly.allIssue
        assertEquals(issues.size, recycler.adapter!!.itemCount)
        // A span count of 2 on the GridLayoutManager is what makes two columns.
        assertEquals(2, (recycler.layoutManager as GridLayoutManager).spanCount)
        // findViewHolderForAdapterPosition returns only holders that are laid out; homeRecycler's
        // layout pass is what makes position 1 available here.
        val holder = recycler.findViewHolderForAdapterPosition(1) as IssueListHomeHolder
        assertEquals(issues[1].titulo, holder.txtText!!.text.toString())

        // A tap on the cover is expected to start IssueDetailActivity with "id_issue" set to the
        // issue's dbId; the default of -1 makes a missing extra fail the check.
        holder.imageView!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(IssueDetailActivity::class.java.name, intent.component!!.className)
        assertEquals(issues[1].dbId, intent.getIntExtra("id_issue", -1))
    }

    @Test
    fun l2_detailShowsTheEditionAndDownloadsReadsOnlineAndDeletes() {
        // issue() looks up the stored edition by its code; the test relies on this edition opening
        // online without a login.
        val free = issue(app, "1006")
        val detail = detail(free)
        assertEquals(free.titulo, detail.findViewById<TextView>(R.id.txtIssueDetailTitle).text.toString())
        // Only a fragment of the date label is checked, so any surrounding text does not matter.
        assertTrue(detail.findViewById<TextView>(R.id.txtIssueDetailDate).text.contains("20/11/2026"))
        // Before any download, the Read button is hidden and only Online and Download are offered.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.btnIssueDetailRead).visibility)

        // Reading online starts PdfViewActivity with "online" set to true and the whole Issue
        // passed as a Serializable under "issue".
        detail.findViewById<View>(R.id.btnIssueDetailOnline).performClick()
        val online = shadowOf(detail).nextStartedActivity
        assertEquals(PdfViewActivity::class.java.name, online.component!!.className)
        assertTrue(online.getBooleanExtra("online", false))
        assertEquals("1006", (online.getSerializableExtra("issue") as Issue).ed)

        // Download: progress from the controller's events, then read and delete take over.
        detail.findViewById<View>(R.id.btnIssueDetailDownload).performClick()
        // The wait allows up to 20000 and ends as soon as Read becomes visible; the checks that
        // follow assume the download has finished by then.
        idleUntil(20000) { detail.findViewById<View>(R.id.btnIssueDetailRead).visibility == View.VISIBLE }
        // Progress is checked at its final value: the label reads "100%" once every event from the
        // download controller has arrived.
        assertEquals("100%", detail.findViewById<TextView>(R.id.txtIssueDetailProgress).text.toString())
        // The stored downloadStatus reaches 100 as well, so the screen and the database agree.
        assertEquals(100, app.datasourcereadonly.getIssue(free.dbId).downloadStatus)
        // After the download, its button is hidden and Read takes its place.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.btnIssueDetailDownload).visibility)
        // Reading the stored copy passes the same dbId.
        detail.findViewById<View>(R.id.btnIssueDetailRead).performClick()
        val read = shadowOf(detail).nextStartedActivity
        assertEquals(free.dbId, read.getIntExtra("id_issue", -1))
        // For the local read, "online" must be false. Since the default is also false, a missing
        // extra passes too.
        assertFalse(read.getBooleanExtra("online", false))

        // Delete is expected to take effect right away: there is no idle between the click and the
        // checks.
        detail.findViewById<View>(R.id.btnIssueDetailDelete).performClick()
        // Deleting resets the stored downloadStatus to 0, and the Download button comes back.
        assertEquals(0, app.datasourcereadonly.getIssue(free.dbId).downloadStatus)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.btnIssueDetailDownload).visibility)
    }

    @Test
    fun l2_paidEditionAsksForTheSubscriberLoginUntilLoggedIn() {
        // The test relies on this edition being for subscribers only.
        val paid = issue(app, "1005")
        // detail() keeps the controller, so close destroys this screen too.
        val detail = detail(paid)
        detail.findViewById<View>(R.id.btnIssueDetailOnline).performClick()
        // While LOGIN is not "TRUE" in the store, both Online and Download send the reader to
        // NeoFlipLoginCpfActivity.
        assertEquals(NeoFlipLoginCpfActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
        detail.findViewById<View>(R.id.btnIssueDetailDownload).performClick()
        assertEquals(NeoFlipLoginCpfActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)

        // The config is written straight into the store with no relaunch, so the next click has to
        // read the login state when it happens.
        app.datasourcereadonly.setConfig("LOGIN", "TRUE")
        detail.findViewById<View>(R.id.btnIssueDetailOnline).performClick()
        // With LOGIN set, the same Online button now opens the reader.
        assertEquals(PdfViewActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
    }

    @Test
    fun l3_tabsHideWhileTheGridScrollsDownAndReturnOnScrollUp() {
        // homeRecycler lays the window out first, so the recycler has a size before the listener
        // is called.
        val recycler = homeRecycler()
        val tabs = main.findViewById<View>(R.id.tabs)
        // The grid's scroll listener is called directly with the fragment's own recycler;
        // currentFragment finds HomeListFragment as the resumed fragment that has a view.
        val listener = (currentFragment() as HomeListFragment).listener!!
        // A positive dy of 40 stands for scrolling down and must hide the tabs.
        listener.onScrolled(recycler, 0, 40)
        assertEquals(View.GONE, tabs.visibility)
        // A negative dy of -40 stands for scrolling up and must show them again.
        listener.onScrolled(recycler, 0, -40)
        assertEquals(View.VISIBLE, tabs.visibility)
    }

    @Test
    fun l4_videoLibraryHasCategoriesPagesOf15AndOpensTheVideo() {
        // Tab 1 is the video library.
        selectTab(1)
        val spinner = main.findViewById<Spinner>(R.id.dropdown_issue_category_list_video)
        val recycler = main.findViewById<RecyclerView>(R.id.recycler_issue_list_video)
        // Both the category spinner and the list get their adapters only after their data arrives,
        // so the wait gives it up to 5000.
        idleUntil(5000) { spinner.adapter != null && recycler.adapter != null }
        // The short 600-pixel height keeps the first page's last row from being bound, so page 1's
        // count of 15 can be checked before paging starts.
        settle(recycler, 600)
        // The first spinner entry is the all-categories choice, followed by the categories in the
        // order the service sends them.
        assertEquals(listOf("Todas as categorias", "Notícias", "Esportes"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        // Counting distinct titles catches a page that was appended twice, which itemCount alone
        // would not reveal.
        assertEquals(15, (recycler.adapter as IssueListVideoAdapter).listVideo.map { it.title }.distinct().size)
        assertEquals(15, recycler.adapter!!.itemCount)

        // Binding the last row loads page 2 (5 more), which ends paging.
        recycler.scrollToPosition(14)
        settle(recycler, 600)
        // 15 from page 1 plus 5 from page 2 gives 20 distinct titles.
        assertEquals(20, (recycler.adapter as IssueListVideoAdapter).listVideo.map { it.title }.distinct().size)

        // (Robolectric's setSelection(int) calls the listener once more by itself.) A category
        // changed again while its first page is on its way shows the last one's videos alone.
        spinner.setSelection(1, false)
        // The idle lets the first category's request start before the selection changes again.
        idleUntil(0) { true }
        // This second change, made while page 1 of the previous category is still loading, is the
        // case being tested.
        spinner.setSelection(2, false)
        settle(recycler, 600)
        // Only the last selected category may remain, so no video from the earlier request is
        // mixed in.
        assertEquals(listOf("Esportes"), (recycler.adapter as IssueListVideoAdapter).listVideo.map { it.category }.distinct())
        // The list holds only that category's 4 videos.
        assertEquals(4, recycler.adapter!!.itemCount)

        // The list is scrolled back to the top and laid out again so that the holder at position 0
        // exists to be tapped.
        recycler.scrollToPosition(0)
        layout(recycler.rootView)
        // The first video is read before the tap so the intent can be compared with it.
        val first = (recycler.adapter as IssueListVideoAdapter).listVideo[0]
        (recycler.findViewHolderForAdapterPosition(0) as IssueListVideoHolder).imageView!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, intent.component!!.className)
        // The URI is passed unchanged as "href".
        assertEquals(first.uri, intent.getStringExtra("href"))
        // "online" travels as an int here, 1, not as a boolean.
        assertEquals(1, intent.getIntExtra("online", 0))
        // video_id is whatever follows "v=" in the URI; for example, a URI ending in "watch?v=abc"
        // gives "abc".
        assertEquals(first.uri.substringAfter("v="), intent.getStringExtra("video_id"))
        // The video screen is built from the very intent that was started, and its WebView must
        // have loaded the same URI.
        val video = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
        assertEquals(first.uri, shadowOf(video.findViewById<WebView>(R.id.webVideo)).lastLoadedUrl)
    }

    @Test
    fun l5_panelsShowThePlaceholderAndOpenInTheWebViewAlsoAfterRecreation() {
        // Tab 2 is the 360° panel list.
        selectTab(2)
        // This first load is allowed to finish before the activity is recreated.
        settle(main.findViewById(R.id.recycler_issue_list_video_360), 600)
        // Rotated (the tabs' fragments come back from the saved state), back home (the 360 tab's
        // view is dropped) and to the 360 tab again.
        controller.recreate()
        // Lets the recreated activity and its restored fragments settle before the tabs are moved.
        idleUntil(0) { true }
        selectTab(0)
        selectTab(2)
        val recycler = main.findViewById<RecyclerView>(R.id.recycler_issue_list_video_360)
        // The 360 list rebuilt after recreation has to fetch its data again, so the wait gives it
        // up to 5000.
        idleUntil(5000) { recycler.adapter != null }
        settle(recycler, 600)
        // A full first page of 15 comes back after recreation.
        assertEquals(15, recycler.adapter!!.itemCount)
        val first = (recycler.adapter as IssueListVideoAdapter).listVideo[0]
        // The panel entries carry URIs that contain "panorama360".
        assertTrue(first.uri.contains("panorama360"))
        val holder = recycler.findViewHolderForAdapterPosition(0) as IssueListVideoHolder
        // createdFromResId shows that the row's image is the local default360 drawable, not a
        // downloaded picture.
        assertEquals(R.drawable.default360, shadowOf(holder.imageView!!.drawable).createdFromResId)
        holder.imageView!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        // Panels open in Panel360WebViewActivity rather than in the video screen.
        assertEquals(Panel360WebViewActivity::class.java.name, intent.component!!.className)
        val panel = Robolectric.buildActivity(Panel360WebViewActivity::class.java, intent).setup().get()
        // The panel's WebView loads the entry's URI unchanged.
        assertEquals(first.uri, shadowOf(panel.findViewById<WebView>(R.id.webPanel360)).lastLoadedUrl)
    }

    @Test
    fun l6_drawerFollowsTheStoredLoginStateAndLogoffClearsIt() {
        // The header and menu are read from the NavigationView. The test checks them again after
        // the store changes, so they must refresh in place.
        val navigation = main.findViewById<NavigationView>(R.id.navigation_issue_list)
        val header = navigation.getHeaderView(0).findViewById<TextView>(R.id.txtUserLogged)
        // With nothing stored, the header shows the no-user text.
        assertEquals("Sem usuário", header.text.toString())
        // Logged out: Login is visible and Logoff is hidden.
        assertTrue(navigation.menu.findItem(R.id.nav_issue_list_login).isVisible)
        assertFalse(navigation.menu.findItem(R.id.nav_issue_list_logoff).isVisible)
        // select fires the menu action as a tap would, and the login screen must start.
        select(R.id.nav_issue_list_login)
        assertEquals(NeoFlipLoginCpfActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val ds = app.datasourcereadonly
        // Login state is written straight into the store, as a completed sign-in would leave it.
        ds.setConfig("LOGIN", "TRUE"); ds.setConfig("USER", "ana"); ds.setConfig("EMAIL", "ana@example.com")
        // The drawer refreshes as it starts to open.
        layout(main.window.decorView)
        main.findViewById<DrawerLayout>(R.id.drawerIssueList).openDrawer(GravityCompat.START)
        idleUntil(0) { true }
        // Holds the same NavigationView instance, so the checks below read the live header and
        // menu.
        val nav = navigation
        // When logged in, the header shows the stored user and email on two lines.
        assertEquals("ana\nana@example.com", nav.getHeaderView(0).findViewById<TextView>(R.id.txtUserLogged).text.toString())
        assertFalse(nav.menu.findItem(R.id.nav_issue_list_login).isVisible)
        assertTrue(nav.menu.findItem(R.id.nav_issue_list_logoff).isVisible)

        // Logoff clears LOGIN to an empty string rather than removing it, as the next check
        // expects.
        select(R.id.nav_issue_list_logoff)
        assertEquals("", ds.getConfig("LOGIN"))
        // updateMenu(false) is called directly to redraw the logged-out state without opening the
        // drawer again.
        main.updateMenu(false)
        assertTrue(nav.menu.findItem(R.id.nav_issue_list_login).isVisible)
        assertEquals("Sem usuário", nav.getHeaderView(0).findViewById<TextView>(R.id.txtUserLogged).text.toString())
    }

    @Test
    fun l7_myDownloadsListsDownloadedEditionsAndFavouritePagesAndOpensTheReader() {
        // download() returns an edition that is already downloaded, so My Downloads and Favourites
        // have an entry to list.
        val edition = download(app, "1006")
        val pages = app.datasourcereadonly.getAllPage(edition.dbId, true)
        // pages[2] is the third page; setting favority to 1 and saving it with updatePage makes it
        // the one favourite page.
        pages[2].favority = 1
        app.datasourcereadonly.updatePage(pages[2])

        select(R.id.nav_issue_list_downloads)
        // open checks that the menu started MyDownloadsActivity, builds it from that intent and
        // returns its list.
        val downloads = open(shadowOf(main).nextStartedActivity)
        // Only the edition downloaded above is listed.
        assertEquals(1, downloads.count)
        // performItemClick with a null view is enough to run the list's item-click listener for
        // position 0.
        downloads.performItemClick(null, 0, 0)
        // The list's context is the MyDownloadsActivity that inflated it, so its own shadow holds
        // the reader intent.
        var reader = shadowOf(downloads.context as MyDownloadsActivity).nextStartedActivity
        assertEquals(edition.dbId, reader.getIntExtra("id_issue", -1))

        select(R.id.nav_issue_list_favorite)
        val favorites = open(shadowOf(main).nextStartedActivity)
        assertEquals(1, favorites.count)
        // The favourite row's text contains "3", the page's number counted from 1.
        assertTrue(favorites.adapter.getItem(0).toString().contains("3"))
        favorites.performItemClick(null, 0, 0)
        reader = shadowOf(favorites.context as MyDownloadsActivity).nextStartedActivity
        assertEquals(PdfViewActivity::class.java.name, reader.component!!.className)
        assertEquals(edition.dbId, reader.getIntExtra("id_issue", -1))
        // page_number is 2, the same page counted from 0: pages[2].
        assertEquals(2, reader.getIntExtra("page_number", -1))
    }

    @Test
    fun l8_drawerSearchFindsTextInStoredEditionsAndOpensTheReaderOnThePage() {
        // The search looks only in stored text, so the edition is downloaded first.
        val edition = download(app, "1006")
        select(R.id.nav_issue_search)
        // Search is started for a result, so the request code is checked as well as the target.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(SearchActivity::class.java.name, started.intent.component!!.className)
        // The request code is PdfViewActivity.SEARCH_RESULT.
        assertEquals(PdfViewActivity.SEARCH_RESULT, started.requestCode)

        // The search screen is built from the started intent, so it receives whatever extras the
        // drawer passed.
        val search = Robolectric.buildActivity(SearchActivity::class.java, started.intent).setup().get()
        // The query contains an accented letter, and it still has to match the stored page text.
        search.findViewById<TextView>(R.id.txtSearchQuery).setText("vôlei")
        search.findViewById<View>(R.id.btnSearchQuery).performClick()
        val results = search.findViewById<ListView>(R.id.listSearchResults)
        // Exactly one hit is expected.
        assertEquals(1, results.count)
        results.performItemClick(null, 0, 0)
        val reader = shadowOf(search).nextStartedActivity
        assertEquals(PdfViewActivity::class.java.name, reader.component!!.className)
        assertEquals(edition.dbId, reader.getIntExtra("id_issue", -1))
        // The hit opens the reader at page index 2, counted from 0.
        assertEquals(2, reader.getIntExtra("page_number", -1))
    }

    @Test
    fun l9_aboutShowsNameAndVersionLanguageAndRateOpenTheSystemScreens() {
        select(R.id.nav_issue_list_about)
        // The About action shows a dialog rather than starting an activity, so it is taken from
        // ShadowDialog.
        val about = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(about.isShowing)
        // The title is read through the AppCompat alertTitle id and must equal app_name.
        assertEquals(main.getString(R.string.app_name), about.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("Versão 1.0", about.findViewById<TextView>(android.R.id.message)!!.text.toString())
        select(R.id.nav_issue_list_language)
        // Language opens the system locale settings through ACTION_LOCALE_SETTINGS.
        assertEquals(Settings.ACTION_LOCALE_SETTINGS, shadowOf(main).nextStartedActivity.action)
        select(R.id.nav_issue_list_rate_app)
        // Rating opens a store URI that names the app's package.
        assertEquals("market://details?id=com.maven.mavenflip", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun l10_contactShowsTheConfiguredRowsAndHidesAnEmptyOne() {
        select(R.id.nav_issue_list_talkus)
        // Contact starts ContactCustomActivity, which is then built from this intent.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ContactCustomActivity::class.java.name, intent.component!!.className)
        val contact = Robolectric.buildActivity(ContactCustomActivity::class.java, intent).setup().get()
        // The mail row shows the string resource emailFaleConosco.
        assertEquals(main.getString(R.string.emailFaleConosco), contact.findViewById<TextView>(R.id.talkUsMail).text.toString())
        assertEquals(View.VISIBLE, contact.findViewById<View>(R.id.talkUsPhoneLayout).visibility)
        assertEquals(View.VISIBLE, contact.findViewById<View>(R.id.talkUsWhatsLayout).visibility)
        // Phone and WhatsApp rows are shown, while the Facebook row is the one expected to be
        // hidden.
        assertEquals(View.GONE, contact.findViewById<View>(R.id.talkUsFacebookLayout).visibility)

        contact.findViewById<View>(R.id.talkUsMailLayout).performClick()
        // The started intent carries the mail intent under EXTRA_INTENT, as a chooser does, so the
        // mailto address is read from inside it.
        val mail = shadowOf(contact).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto", mail.scheme)
        // The address after "mailto:" must equal the configured email.
        assertEquals(main.getString(R.string.emailFaleConosco), mail.data!!.schemeSpecificPart)
        // CALL_PHONE is granted before the phone row is tapped, and the next intent is then
        // expected to be ACTION_CALL.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        contact.findViewById<View>(R.id.talkUsPhoneLayout).performClick()
        val call = shadowOf(contact).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The dial URI is "tel:" followed by the configured number.
        assertEquals("tel:" + main.getString(R.string.telefoneFaleConosco), call.dataString)
    }

    /**
     * Stays null in tests that never open a detail screen; close destroys it only when detail()
     * has set it.
     */
    private var detailController: ActivityController<IssueDetailActivity>? = null

    /**
     * Builds the detail screen with "id_issue" set to the edition's dbId, the same extra the grid
     * sends.
     */
    private fun detail(issue: Issue): IssueDetailActivity {
        detailController = Robolectric.buildActivity(IssueDetailActivity::class.java, Intent().putExtra("id_issue", issue.dbId)).setup()
        return detailController!!.get()
    }

    /**
     * performIdentifierAction runs the drawer's item handler as a tap would, without opening the
     * drawer, and the idle lets whatever it posts run.
     */
    private fun select(id: Int) {
        main.findViewById<NavigationView>(R.id.navigation_issue_list).menu.performIdentifierAction(id, 0)
        idleUntil(0) { true }
    }

    /**
     * Fails at once if the intent does not target MyDownloadsActivity; otherwise it returns the
     * built activity's list so its rows can be counted and clicked.
     */
    private fun open(intent: Intent): ListView {
        assertEquals(MyDownloadsActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MyDownloadsActivity::class.java, intent).setup().get()
            .findViewById(R.id.listMyDownloads)
    }

    /** Lets the lists' answers arrive and the spinner report its first selection. */
    private fun settle(recycler: RecyclerView, height: Int = 1920) {
        // Three rounds of layout plus a 200 wait with a false condition. Each round lets a
        // response bind and newly visible rows lay out, which may in turn request more.
        repeat(3) {
            layout(recycler.rootView, height = height)
            idleUntil(200) { false }
        }
    }

    /**
     * The page is changed through ViewPager.currentItem, not through a tab tap.
     */
    private fun selectTab(position: Int) {
        main.findViewById<ViewPager>(R.id.view_pager).currentItem = position
        idleUntil(0) { true }
    }

    /**
     * first() throws if no fragment is both resumed and has a view, which shows up as an error
     * here rather than later.
     */
    private fun currentFragment(): Fragment =
        main.supportFragmentManager.fragments.first { it.isResumed && it.view != null }

    /**
     * The root is laid out before returning so that view holders exist for
     * findViewHolderForAdapterPosition.
     */
    private fun homeRecycler(): RecyclerView {
        val recycler = main.findViewById<RecyclerView>(R.id.recycler_issue_list)
        layout(recycler.rootView)
        return recycler
    }
}
