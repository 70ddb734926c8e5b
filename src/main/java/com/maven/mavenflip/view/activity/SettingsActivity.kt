package com.maven.mavenflip.view.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R

/**
 * The user's settings held by MavenFlipApp.config: read editions only over Wi-Fi, and one page at
 * a time in landscape. Each switch stores its value as soon as it changes.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar?.title = getString(R.string.settings_title)

        val config = (application as MavenFlipApp).config

        findViewById<SwitchCompat>(R.id.switchOnlyWifi).apply {
            isChecked = config.isOnlyWifi()
            setOnCheckedChangeListener { _, checked -> config.setOnlyWifi(checked) }
        }
        findViewById<SwitchCompat>(R.id.switchSinglePageLandscape).apply {
            isChecked = config.isSinglePageLandscape()
            setOnCheckedChangeListener { _, checked -> config.setSinglePageLandscape(checked) }
        }
    }
}
