/*
 * Shows a ViewPager strip of thumbnails, with an empty slot at each end, for either every page or
 * every index entry. For inner positions, instantiateItem asks the callback to download a
 * thumbnail when online, then a main-thread coroutine ticker checks a file path. When the file
 * appears, it swaps the progress bar for the decoded image. Tickers stay in listTickers until
 * their image shows or dispose cancels them, so dispose should run when the pager goes away.
 */
package com.maven.mavenflip.view.adapter

import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.viewpager.widget.PagerAdapter
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Page
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.ticker

class PdfReaderPagesAdapter(var context: Context, var pages :List<Page> , var indexes:List<Index> , var typeView: TypeView, var cd:String,val isOnline:Boolean, var callback: OnPdfReaderPagesListener) : PagerAdapter(){

    /**
     * Page ids already passed to download, so scrolling back to a page does not request its
     * thumbnail again.
     */
    private val listDownloaded = mutableListOf<Int>()
    /**
     * Tickers still polling. A ticker leaves this list once its thumbnail shows, or in dispose.
     */
    private val listTickers = mutableListOf<ReceiveChannel<Unit>>()
    interface OnPdfReaderPagesListener{
        fun onClick(position: Int)
        fun download(url:String)
    }

    enum class TypeView{
        ByPage,ByIndex
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.it_pdf_reader_pages , container , false)
        // Position 0 and count-1 are padding slots with no page, so they get the bare layout with
        // no image or polling. For example, 5 pages give count 7, with pages at positions 1 to 5.
        if (position !=0 && position!=count-1){
            if (isOnline){
                val mPage = pageAt(position)
                if (!listDownloaded.contains(mPage.pageId)) {
                    listDownloaded.add(mPage.pageId)
                    callback.download(mPage.thumb)
                }
            }
            // polls once per second until the thumbnail file exists
            GlobalScope.launch (Dispatchers.Main){
                val ticker = ticker(delayMillis = 1000, initialDelayMillis = 0)
                listTickers.add(ticker)
                val progressBar = view.findViewById<ProgressBar>(R.id.pdfViewPagesProgress)
                val pdfReaderPagesImage = view.findViewById<ImageView>(R.id.pdfReaderPagesImage)
                for (tick in ticker) {
                    // Online, the path comes from PdfFileExecute for the thumb URL. Offline, it is
                    // built under filesDir/cd/ed as the pageId followed by THUMB.
                    val pdfPathTemporary = if (isOnline)
                        PdfFileExecute.getPdfPathTemporary(context, pageAt(position).thumb)
                    else if (typeView == TypeView.ByIndex) {
                        val mPage = pageAt(position)
                        context.filesDir.toString() + "/" + cd + "/" + mPage.ed + "/" + mPage.pageId + "THUMB"
                    } else {
                        val mPage = pages[position - 1]
                        context.filesDir.toString() + "/" + cd + "/" + mPage.ed + "/" + mPage.pageId + "THUMB"
                    }
                    val file = File(pdfPathTemporary)
                    if (file.exists()) {//show thumb
                        pdfReaderPagesImage.setImageBitmap(BitmapFactory.decodeFile(file.absolutePath))
                        // The tag holds the page's index in pages, and that is what onClick receives.
                        pdfReaderPagesImage.tag = pages.indexOf(pageAt(position))
                        pdfReaderPagesImage.setOnClickListener {
                            callback.onClick(pdfReaderPagesImage.tag as Int)
                        }
                        pdfReaderPagesImage.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                        // Cancelling the ticker ends the for loop, so the image is decoded and
                        // bound only once.
                        listTickers.remove(ticker)
                        ticker.cancel()
                    } else {//show progress bar
                        pdfReaderPagesImage.visibility = View.GONE
                        progressBar.visibility = View.VISIBLE

                    }
                }
            }
        }
        container.addView(view)
        return view
    }

    // The page shown at a pager position: by page, or the page where the index entry starts
    // (numberPage is 1-based).
    private fun pageAt(position: Int): Page =
        if (typeView == TypeView.ByIndex) pages[indexes[position - 1].numberPage - 1] else pages[position - 1]

    override fun getPageWidth(position: Int): Float {
        // This is the fraction of the pager width per item: about 6.7 thumbnails across in
        // landscape (1/0.15) and about 3.3 in portrait (1/0.3).
        return if (context.resources.configuration.orientation== Configuration.ORIENTATION_LANDSCAPE){ 0.15f}else{0.3f}
    }


    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // This only removes the view. A ticker still polling for it keeps running until its file
        // appears or dispose runs.
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view==obj
    }

    override fun getCount(): Int {
        // Two extra positions hold the end padding slots. For example, 3 index entries give count
        // 5.
        return (if (typeView==TypeView.ByIndex) indexes else pages).size + 2
    }
    /**
     * Cancels every remaining ticker, which stops its coroutine's polling. Removing index 0 each
     * pass drains the list.
     */
    fun dispose() {
        try {
            while (listTickers.size>0) {
                val channel = listTickers[0]
                channel.cancel()
                listTickers.removeAt(0)
                println("LeakCanary:: REMOVING LEAK MEMORY")
            }
        }catch (e:Exception){
            println("LeakCanary:: ERROR (REMOVING LEAK MEMORY)")
        }
    }


}
