package com.maven.mavenflip.view.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.model.LoginUser
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity

/**
 * Base of the screens that sign in and out and open the shared menus (issue list, reader,
 * NeoFlip). The stored login state is config LOGIN == "TRUE", with USER and EMAIL.
 */
open class MavenFlipBaseActivity : AppCompatActivity() {

    val App: MavenFlipApp
        get() = application as MavenFlipApp

    fun Login(isLogin: Boolean, user: String, password: String, email: String, loginUser: LoginUser, flag: Boolean) {
        App.datasourcereadonly.setConfig("LOGIN", if (isLogin) "TRUE" else "")
        App.datasourcereadonly.setConfig("USER", user)
        App.datasourcereadonly.setConfig("EMAIL", email)
    }

    fun openLogout(item: MenuItem?) {
        App.datasourcereadonly.setConfig("LOGIN", "")
        App.datasourcereadonly.setConfig("USER", "")
        App.datasourcereadonly.setConfig("EMAIL", "")
    }

    fun openLogin(fromMenu: Boolean) {
        startActivity(Intent(this, NeoFlipLoginCpfActivity::class.java))
    }

    fun showContact(item: MenuItem) {
        startActivity(Intent(this, ContactCustomActivity::class.java))
    }

    fun openAbout(item: MenuItem) {
        val version = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(getString(R.string.issue_list_about_version, version))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    fun openLanguage(item: MenuItem) {
        startActivity(Intent(Settings.ACTION_LOCALE_SETTINGS))
    }

    fun showRate(item: MenuItem) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    }

    /**
     * Fetches url to its temporary path (PdfFileExecute.getPdfPathTemporary); blocking, so it is
     * called off the main thread.
     */
    fun downloadPdf(context: Context, url: String) {
        PdfFileExecute().downloadPdf(context, url, PdfDownloadCallback(), "", true).run()
    }

    /**
     * The search screen answers the reader with the chosen page (PdfViewActivity.SEARCH_RESULT).
     */
    override fun onSearchRequested(): Boolean {
        startActivityForResult(Intent(this, SearchActivity::class.java), PdfViewActivity.SEARCH_RESULT)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
