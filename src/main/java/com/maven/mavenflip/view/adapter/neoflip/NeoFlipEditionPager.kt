/*
 * Backs the edition list's three tabs: all editions, favorites and downloads. Each of the three
 * fragments is created once with the pager, and the same instance is returned whenever its
 * position is asked for.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.maven.mavenflip.R
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipListEditionAllFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipListEditionDownloadFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipListEditionFavoriteFragment

class NeoFlipEditionPager(val ctx: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {
    private val listAllFragment = NeoFlipListEditionAllFragment()
    private val listFavoriteFragment = NeoFlipListEditionFavoriteFragment()
    private val listDownloadFragment = NeoFlipListEditionDownloadFragment()

    /**
     * Any position past 1 falls through to the downloads fragment, while getPageTitle returns null
     * past 2. getCount keeps positions between 0 and 2.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> {
            listAllFragment
        }
        1 -> {
            listFavoriteFragment
        }
        else -> {
            listDownloadFragment
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> {
                ctx.getString(R.string.neoflip_all)
            }
            1 -> {
                ctx.getString(R.string.neoflip_favorite)
            }
            2 -> {
                ctx.getString(R.string.neoflip_downloaded)
            }
            else -> {
                null
            }
        }
    }

    /**
     * Must stay in step with the cases in getItem and getPageTitle.
     */
    override fun getCount(): Int = 3
}
