package com.maven.mavenflip.events

/**
 * Posted sticky by PdfController as an edition's offline download advances (percent 0..100).
 */
class EventDownloadUpdated(val ed: String, val percent: Int)
