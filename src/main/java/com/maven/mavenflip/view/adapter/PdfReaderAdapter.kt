/*
 * Supplies one pager fragment per page, or per two-page spread when isDoublePage is set. The
 * online flag and the Page objects are passed to each fragment through its arguments Bundle.
 */
package com.maven.mavenflip.view.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.fragment.PdfViewFragment
import com.maven.mavenflip.view.fragment.PdfViewLandscapeFragment

class PdfReaderAdapter(
    fm: FragmentManager,
    private val isOnline: Boolean,
    private var pages: List<Page>,
    val isDoublePage: Boolean
) : FragmentStatePagerAdapter(fm) {

    override fun getCount(): Int {
        // In spread mode the first page stands alone and the rest pair up. For example, 5 pages
        // give 5/2+1 = 3 spreads, and 4 pages also give 3.
        return if (isDoublePage)
            pages.count() / 2 + 1
        else
            pages.count()
    }

    override fun getItem(index: Int): Fragment {
        val args = Bundle()
        args.putBoolean("online", isOnline)

        var page: Page? = null
        var page2: Page? = null

        val fragment = if (isDoublePage) {
            if (index > 0) {
                page = pages[index * 2 - 1]
                // Spread index i holds pages 2i-1 and 2i. With 4 pages, index 2 gets page 3 and no
                // page2, since 3 is the last index.
                page2 = if (index * 2 - 1 < pages.count() - 1)
                    pages[index * 2]
                else
                    null
            } else {
                page = pages[0]
            }

            PdfViewLandscapeFragment()
        } else {
            page = pages[index]
            PdfViewFragment()
        }
        args.putSerializable("page", page)
        if (page2 != null)
            args.putSerializable("page2", page2)
        fragment.arguments = args

        return fragment
    }
}
