/*
 * Shows 360 videos with the same loading, paging and category logic as VideoListFragment; only the
 * layout and view ids differ. Setting fragmentType to ByVideo360 makes the parent use the 360
 * category and list URLs and open items in Panel360WebViewActivity.
 */
package com.maven.mavenflip.view.fragment.issueList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.maven.mavenflip.R

class VideoList360Fragment : VideoListFragment() {

    // Also when the FragmentManager re-creates this fragment (without newInstance).
    init {
        fragmentType = VideoListFragmentType.ByVideo360
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_issue_list_video_360, container, false)

        // The parent's onViewCreated and createRecycler use these two fields, so they must be set
        // here.
        recyclerView = root.findViewById(R.id.recycler_issue_list_video_360)
        dropdownCategory = root.findViewById(R.id.dropdown_issue_category_list_video_360)

        return root
    }

    companion object {
        private const val ARG_SECTION_NUMBER = "section_number"

        @JvmStatic
        fun newInstance(sectionNumber: Int): VideoList360Fragment {
            return VideoList360Fragment().apply {
                fragmentType = VideoListFragmentType.ByVideo360
                arguments = Bundle().apply {
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                }
            }
        }
    }
}
