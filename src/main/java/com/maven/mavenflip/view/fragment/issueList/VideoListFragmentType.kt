package com.maven.mavenflip.view.fragment.issueList

/** Which library a VideoListFragment shows: the video library, or the 360° panels. */
enum class VideoListFragmentType {
    ByVideo, ByVideo360
}
