/*
 * Reads the page address from the launching intent once in onCreate and hands it to a WebView;
 * nothing is kept between calls, and a missing extra becomes an empty URL rather than a null.
 */
package com.maven.mavenflip.view.activity.issueList

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.maven.mavenflip.R

/**
 * Shows a 360° panel (extra "url") in a WebView with JavaScript on.
 */
class Panel360WebViewActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_panel_360)

        val webView = findViewById<WebView>(R.id.webPanel360)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps links the page follows inside this WebView instead of
        // handing them to another app.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
