package com.maven.mavenflip.view.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.maven.mavenflip.R

/**
 * Plays a video in a WebView: its "href", or the YouTube page of "video_id" when there is none.
 */
class VideoActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)

        val href = intent.getStringExtra("href")
        val videoId = intent.getStringExtra("video_id")
        val webView = findViewById<WebView>(R.id.webVideo)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(if (href.isNullOrEmpty()) "https://www.youtube.com/watch?v=$videoId" else href)
    }
}
