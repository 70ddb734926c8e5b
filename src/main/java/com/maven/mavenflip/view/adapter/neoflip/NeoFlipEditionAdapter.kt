/*
 * Supplies the edition reader's pager with one PDF fragment per screen, as single pages or as
 * two-page landscape spreads. Each fragment gets its pages as serialized arguments under "page"
 * and, for spreads, "page2". Taps in each fragment are passed on to fncTap.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.fragment.PdfViewFragment
import com.maven.mavenflip.view.fragment.PdfViewLandscapeFragment

class NeoFlipEditionAdapter (fm: FragmentManager,
                             private var pages: List<Page>,
                             var isDoublePage: Boolean,
                             private val isDarkMode: Boolean,
                             private val fncTap: () -> Unit) : FragmentStatePagerAdapter(fm) {

    /**
     * In double-page mode the cover stands alone and the other pages pair up. So 5 pages give
     * 5/2+1 = 3 screens (0 | 1,2 | 3,4), and 4 pages also give 3 screens (0 | 1,2 | 3).
     */
    override fun getCount() : Int {
        return if (isDoublePage) {
            pages.size / 2 + 1
        } else {
            pages.size
        }
    }

    override fun getItem(index: Int): Fragment {
        val bundle = Bundle()

        var page1 : Page? = null
        var page2 : Page? = null

        val fragment : PdfViewFragment

        if (isDoublePage) {
            fragment = PdfViewLandscapeFragment()
            fragment.setProperties(object : PdfViewFragment.OnPdfReaderListener {
                override fun navigate(pageId: Int) {

                }
                override fun onTap() {
                    fncTap()
                }
                override fun onLongTap() {

                }
            }, isDarkMode)

            // Screen n shows pages 2n-1 and 2n. The second stays null when 2n runs past the list,
            // as on screen 2 of a 4-page edition, which shows only page 3.
            if (index > 0) {
                page1 = pages[index * 2 - 1]
                if (index * 2 < pages.size) {
                    page2 = pages[index * 2]
                }
            } else {
                page1 = pages[0]
            }


        } else {
            fragment = PdfViewFragment()

            fragment.setProperties(object : PdfViewFragment.OnPdfReaderListener {
                override fun navigate(pageId: Int) {

                }
                override fun onTap() {
                    fncTap()
                }
                override fun onLongTap() {

                }
            }, isDarkMode)

            page1 = pages[index]
        }

        bundle.putSerializable("page", page1)

        // The "page2" argument is set only for a full spread, so its absence marks a screen with a
        // single page.
        if (page2 != null) {
            bundle.putSerializable("page2", page2)
        }

        fragment.arguments = bundle

        return fragment
    }
}
