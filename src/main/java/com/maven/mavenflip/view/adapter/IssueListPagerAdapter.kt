/*
 * Feeds a fragment pager: getCount and getPageTitle both come from the titles array, and getItem
 * builds the fragment for a tab, passing it a one-based number. The
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT flag means only the visible tab's fragment is resumed.
 */
package com.maven.mavenflip.view.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.maven.mavenflip.R
import com.maven.mavenflip.view.fragment.issueList.HomeListFragment
import com.maven.mavenflip.view.fragment.issueList.VideoList360Fragment
import com.maven.mavenflip.view.fragment.issueList.VideoListFragment

/**
 * The issue list's three tabs: editions, video library and 360° panels.
 */
class IssueListPagerAdapter(private val context: Context, fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * The array's length sets the tab count, so a tab added to getItem also needs a title here.
     */
    private val titles = intArrayOf(
        R.string.issue_list_tab_home,
        R.string.issue_list_tab_videos,
        R.string.issue_list_tab_360
    )

    override fun getItem(position: Int): Fragment {
        // Any position from 2 up falls to the 360° list; getCount keeps positions within 0 to 2.
        return when (position) {
            // Each fragment gets position + 1, so the first tab gets 1, the second 2 and the third
            // 3.
            0 -> HomeListFragment.newInstance(position + 1)
            1 -> VideoListFragment.newInstance(position + 1)
            else -> VideoList360Fragment.newInstance(position + 1)
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return context.getString(titles[position])
    }

    override fun getCount(): Int {
        return titles.size
    }
}
