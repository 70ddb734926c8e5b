/*
 * Logs the outcome of a PDF download from PdfFileExecute to standard output.
 */
package com.maven.mavenflip.view.activity

import com.maven.mavenflip.downloader.pdf.PdfFileExecute

class PdfDownloadCallback: PdfFileExecute.DownloadPdfDelegate {
    override fun Downloaded(localPath: String?) {
        print("downloaded $localPath")
    }

    override fun DownloadError() {
        print("DownloadError")
    }
}
