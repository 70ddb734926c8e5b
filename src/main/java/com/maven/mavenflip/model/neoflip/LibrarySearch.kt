/*
 * Gson model for one page of search hits, plus the total page and result counts.
 */
package com.maven.mavenflip.model.neoflip

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class LibrarySearch {
    var totalPages = 0
    var totalResult = 0
    @SerializedName("content")
    var listIssue = ArrayList<LibrarySearchItem>()
}
