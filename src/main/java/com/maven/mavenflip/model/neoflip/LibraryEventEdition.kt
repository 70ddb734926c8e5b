/*
 * Gson model for one page of event edition issues, plus the total page and result counts.
 */
package com.maven.mavenflip.model.neoflip

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class LibraryEventEdition {
    @SerializedName("content")
    var listIssue = ArrayList<LibraryEventEditionItem>()
    var totalPages = 0
    var totalResult = 0
}
