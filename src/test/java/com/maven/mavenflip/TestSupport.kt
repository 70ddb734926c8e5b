package com.maven.mavenflip

import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.model.Issue
import org.greenrobot.eventbus.EventBus
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared by the tests: the app after its start-up sync, downloads, looper waits and layout. */
object TestSupport {

    /** The app once the start-up sync against the stand-in has stored the editions. */
    fun syncedApp(): MavenFlipApp {
        val app = RuntimeEnvironment.getApplication() as MavenFlipApp
        idleUntil(20000) { !app.loadingIssues }
        idleUntil(300) { false }   // the sync's EventUpdatedCompleted, posted right after, is delivered
        // The view models' factory is a static singleton holding the Application it first saw: under
        // Robolectric an earlier test's app (and database; its home screens also answer the sync's
        // event above), so it is dropped once this app's sync is delivered.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // EventBus's default instance outlives a test too: when the looper reset drops a delivery it
        // had queued, its main-thread poster never posts again. Each test gets a fresh one, holding
        // this app's sync event as after start-up.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        EventBus.getDefault().postSticky(EventUpdatedCompleted())
        return app
    }

    /** A stored edition of the app's publication, by ed. */
    fun issue(app: MavenFlipApp, ed: String): Issue = app.datasourcereadonly.allIssue.first { it.ed == ed }

    /** Downloads the edition through the app's download controller and returns it as stored. */
    fun download(app: MavenFlipApp, ed: String): Issue {
        app.downloaderController.addIssueforDownload(issue(app, ed).dbId)
        idleUntil(20000) { issue(app, ed).downloadStatus == 100 }
        return issue(app, ed).also { check(it.downloadStatus == 100) { "download of $ed did not finish" } }
    }

    /** Runs the main looper, with time for network answers, until the condition holds (at most [ms]). */
    fun idleUntil(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        shadowOf(Looper.getMainLooper()).idle()
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Measures and lays out a view tree at a phone's size, so lists bind their rows. */
    fun layout(root: View, width: Int = 1080, height: Int = 1920) {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
