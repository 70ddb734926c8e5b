/*
 * Drives NeoFlip2MainActivity under Robolectric against data synced from PublishingServiceStandIn.
 * It checks the drawer, the home fragment's featured edition and per-publication rows, the edition
 * list fragment, and the hand-off to NeoFlip2EditionActivity. Each test gets a freshly synced app
 * and a set-up main activity from launch, and close tears the activity down. Expected values are
 * read back from app.datasourcereadonly rather than written out, so the assertions follow whatever
 * the service publishes. After every click that swaps fragments, the test calls idleUntil before
 * it queries views, and seeMore and assertHome wrap the common navigate-and-check steps.
 */
package com.maven.mavenflip.neoflip2

import com.maven.mavenflip.TestSupport
import com.maven.mavenflip.TestSupport.idleUntil
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.standin.PublishingServiceStandIn
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2MainActivity
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2ListEditionHolder
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2HomeFragment
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2ListEditionFragment
import org.greenrobot.eventbus.EventBus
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
import java.time.Duration

/** Jobs T1–T3: the NeoFlip2 front end from its launcher, on the stand-in's publications. */
@RunWith(RobolectricTestRunner::class)
class NeoFlip2Test {

    companion object {
        /**
         * Runs once before any test of the class, so every test reads from a service that has
         * already been started.
         */
        @BeforeClass @JvmStatic
        fun startService() = PublishingServiceStandIn.ensureStarted()
    }

    private lateinit var app: MavenFlipApp
    private lateinit var controller: ActivityController<NeoFlip2MainActivity>
    private lateinit var main: NeoFlip2MainActivity

    @Before
    fun launch() {
        // The app is fetched before the activity is built, so the screens and the expectations
        // read the same synced data.
        app = TestSupport.syncedApp()
        // Robolectric's setup() takes the activity through create, start, postCreate, resume and
        // visible.
        controller = Robolectric.buildActivity(NeoFlip2MainActivity::class.java).setup()
        main = controller.get()
        // Called with a condition that is already true and no wait, after steps whose effects are
        // posted to the main thread.
        idleUntil(0) { true }
    }

    @After
    fun close() {
        // If launch failed before controller was assigned, reading the lateinit would throw and
        // hide the original failure, so it is checked first.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    @Test
    fun t1_drawerListsPublicationsAndHomeFeaturesNewestEditionWithARowPerOtherPublication() {
        val publishes = app.datasourcereadonly.allPublish
        // Two publications are the minimum: the first is featured, and the second supplies rows[0]
        // and other below.
        assertTrue(publishes.size >= 2)
        val menu = main.findViewById<NavigationView>(R.id.navigationView).menu
        // The drawer menu holds one item per publication, titled in the same order as allPublish.
        assertEquals(publishes.map { it.titulo }, (0 until menu.size()).map { menu.getItem(it).title.toString() })
        main.findViewById<View>(R.id.imgHome).performClick()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer)
        // The host draws nothing, so the slide that drawing would advance is run here.
        repeat(40) { drawer.computeScroll(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)) }
        // The 40 steps of 25 ms above give the drawer one second of looper time to finish its
        // slide.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))

        val first = publishes[0]
        // The featured edition is the first publication's issue with the greatest data; the !!
        // fails the test if that publication has no issues.
        val newest = app.datasourcereadonly.getAllIssue(first.cd).maxByOrNull { it.data }!!
        assertEquals(newest.titulo, text(R.id.txtLastEdition))
        assertEquals(first.titulo, text(R.id.txtLastEditionTitleMagazine))
        // The number is shown with a prefix, so numero 12 must read "N°: 12".
        assertEquals("N°: ${newest.numero}", text(R.id.txtLastEditionTitleEditionNumber))
        assertEquals(first.sobre, text(R.id.txtLastEditionMagazineDescription))

        // One row per other publication, each with its title and at most four editions.
        val layoutMain = main.findViewById<ViewGroup>(R.id.layoutMain)
        // Only children holding txtTitleLastedEditions count as rows, which leaves the featured
        // block out.
        val rows = (0 until layoutMain.childCount).map { layoutMain.getChildAt(it) }
            .filter { it.findViewById<View>(R.id.txtTitleLastedEditions) != null }
        assertEquals(publishes.drop(1).map { it.titulo },
            rows.map { it.findViewById<TextView>(R.id.txtTitleLastedEditions).text.toString() })
        val other = publishes[1]
        // Each row is capped at four editions: a publication with 6 issues shows 4, and one with 3
        // shows 3.
        assertEquals(minOf(4, app.datasourcereadonly.getAllIssue(other.cd).size),
            rows[0].findViewById<RecyclerView>(R.id.recyclerLastEditions).adapter!!.itemCount)

        // A cover in the featured row or in a publication's row opens that edition.
        TestSupport.layout(main.window.decorView)
        // The featured list's first cover opens the issue at index 1 of getAllIssue, while a
        // publication row's first cover opens index 0.
        assertEquals(app.datasourcereadonly.getAllIssue(first.cd)[1].ed, openedByCover(main.findViewById(R.id.recyclerLastEditions)))
        assertEquals(app.datasourcereadonly.getAllIssue(other.cd)[0].ed, openedByCover(rows[0].findViewById(R.id.recyclerLastEditions)))

        // Another sync leaves one row per other publication.
        EventBus.getDefault().postSticky(EventUpdatedCompleted())
        // A repeated sticky sync event must rebuild the rows, not append a second set, so the
        // count is compared with the one taken before.
        idleUntil(0) { true }
        assertEquals(rows.size, (0 until layoutMain.childCount).count { layoutMain.getChildAt(it).findViewById<View>(R.id.txtTitleLastedEditions) != null })

        // "See more" of that row lists the other publication's editions.
        rows[0].findViewById<View>(R.id.txtSeeMore).performClick()
        idleUntil(0) { true }
        // The list fragment shows every issue of the publication, with no cap of four, and it
        // shows the back arrow.
        assertEquals(other.titulo, text(R.id.txtTitle))
        assertEquals(app.datasourcereadonly.getAllIssue(other.cd).size,
            main.findViewById<RecyclerView>(R.id.recyclerEditions).adapter!!.itemCount)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.imgBack).visibility)

        // So does a publication tapped in the drawer.
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(first.dbId, 0)
        // Drawer items are identified by each publication's dbId, so this selects the first
        // publication.
        idleUntil(0) { true }
        assertEquals(first.titulo, text(R.id.txtTitle))
        assertEquals(app.datasourcereadonly.getAllIssue(first.cd).size,
            main.findViewById<RecyclerView>(R.id.recyclerEditions).adapter!!.itemCount)
    }

    @Test
    fun t2_listTogglesFavouriteQueuesDownloadAndDeletesAfterConfirming() {
        val ds = app.datasourcereadonly
        seeMore()
        // The first seeMore lists the first publication, so its issue at index 0 is the edition
        // tapped throughout this test.
        val ed = ds.getAllIssue(ds.allPublish[0].cd)[0].ed
        assertEquals(ed, openedByCover(main.findViewById(R.id.recyclerEditions)))
        // This is a var because returning home rebuilds the list, and the old holder then belongs
        // to discarded views.
        var holder = firstHolder()
        holder.imgOptions.performClick()
        assertEquals(View.VISIBLE, holder.layoutOptions.visibility)

        // Two taps must return the favourite to its starting state, which getFavorites(true) shows
        // both times.
        holder.imgFavorite.performClick()
        assertTrue(ds.getFavorites(true).any { it.ed == ed })
        holder.imgFavorite.performClick()
        assertFalse(ds.getFavorites(true).any { it.ed == ed })

        holder.imgDownload.performClick()
        // The download completes off the main thread, so the test polls for up to 20 s until the
        // record appears.
        idleUntil(20000) { ds.allIssueDownloads.any { it.ed == ed } }
        assertTrue(ds.allIssueDownloads.any { it.ed == ed })

        // Back home and in again: the downloaded edition now offers delete, after a confirmation.
        main.findViewById<View>(R.id.imgBack).performClick()
        idleUntil(0) { true }
        seeMore()
        holder = firstHolder()
        // Once the edition is downloaded, the same button asks before deleting, through an
        // AlertDialog.
        holder.imgDownload.performClick()
        idleUntil(0) { true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Pressing the positive button confirms the delete, and the next idle lets the removal
        // land.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(0) { true }
        assertFalse(ds.allIssueDownloads.any { it.ed == ed })
    }

    @Test
    fun t3_openEditionHandsOnEdAndBackReturnsHome() {
        // Here the issue at index 0 is the one btnOpen must hand on.
        val newest = app.datasourcereadonly.getAllIssue(app.datasourcereadonly.allPublish[0].cd)[0]
        main.findViewById<View>(R.id.btnOpen).performClick()
        // Robolectric records the started intent instead of launching it, so the edition screen is
        // built by hand from that intent.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(NeoFlip2EditionActivity::class.java.name, intent.component!!.className)
        assertEquals(newest.ed, intent.getStringExtra("ed"))
        val edition = Robolectric.buildActivity(NeoFlip2EditionActivity::class.java, intent).setup().get()
        val bar = edition.supportActionBar!!
        // Only the DISPLAY_SHOW_CUSTOM bit is checked; the other display options may be anything.
        assertEquals(ActionBar.DISPLAY_SHOW_CUSTOM, bar.displayOptions and ActionBar.DISPLAY_SHOW_CUSTOM)
        assertTrue(bar.customView is TextView)
        edition.onBackPressedDispatcher.onBackPressed()
        assertTrue(edition.isFinishing)

        // In the main screen the back arrow and the back key both return home from the list.
        seeMore()
        main.findViewById<View>(R.id.imgBack).performClick()
        idleUntil(0) { true }
        assertHome()
        seeMore()
        // The first back press only pops the list and leaves the activity running; the second,
        // from home, finishes it.
        main.onBackPressedDispatcher.onBackPressed()
        idleUntil(0) { true }
        assertHome()
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    private fun seeMore() {
        // findViewById returns the first match in the tree. Since t2 expects this list to hold the
        // first publication's editions, that match is the featured block's link, not a row's.
        main.findViewById<View>(R.id.txtSeeMore).performClick()
        idleUntil(0) { true }
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_content) is NeoFlip2ListEditionFragment)
    }

    private fun assertHome() {
        // Home means the home fragment sits in fragment_content, the back arrow is gone and the
        // drawer button is shown.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_content) is NeoFlip2HomeFragment)
        assertEquals(View.GONE, main.findViewById<View>(R.id.imgBack).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.imgHome).visibility)
    }

    /** Taps the cover of the list's first edition and returns the ed handed to the edition screen. */
    private fun openedByCover(list: RecyclerView): String {
        // findViewHolderForAdapterPosition gives null when position 0 has no bound view, so the
        // list must already be laid out, or the !! fails.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imgCover).performClick()
        // nextStartedActivity takes the recorded intent off Robolectric's list, so a later check
        // does not see it again.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(NeoFlip2EditionActivity::class.java.name, intent.component!!.className)
        return intent.getStringExtra("ed")!!
    }

    /**
     * The cast fails the test if position 0 is unbound or uses another holder type.
     */
    private fun firstHolder(): NeoFlip2ListEditionHolder =
        main.findViewById<RecyclerView>(R.id.recyclerEditions).findViewHolderForAdapterPosition(0) as NeoFlip2ListEditionHolder

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

}
