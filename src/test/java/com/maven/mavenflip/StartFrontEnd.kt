package com.maven.mavenflip

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.maven.mavenflip.standin.PublishingServiceStandIn
import com.maven.mavenflip.view.activity.issueList.IssueListActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2MainActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The host's part of the README's start command (not a test: its name keeps it out of the test run).
 * Starts the web-service stand-in, builds the launcher activity of the front end named by -Dfront
 * (issuelist, neoflip or neoflip2), lets the start-up sync finish, prints the texts on screen and
 * saves the screen as target/screen-<front>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")   // a phone's 1080x1920 display, the size the screen is saved at
class StartFrontEnd {

    companion object {
        @BeforeClass @JvmStatic
        fun startService() = PublishingServiceStandIn.ensureStarted()
    }

    @Test
    fun start() {
        val front = System.getProperty("front", "issuelist")
        TestSupport.syncedApp()
        val activity: Activity = when (front) {
            "neoflip" -> Robolectric.buildActivity(NeoFlipMainActivity::class.java).setup().get()
            "neoflip2" -> Robolectric.buildActivity(NeoFlip2MainActivity::class.java).setup().get()
            else -> Robolectric.buildActivity(IssueListActivity::class.java).setup().get()
        }
        TestSupport.idleUntil(5000) { false }
        val root = activity.window.decorView
        TestSupport.layout(root)
        println("== $front: texts on screen ==")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen-$front.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen saved as ${file.absolutePath} ==")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text.toString().replace('\n', ' '))
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
