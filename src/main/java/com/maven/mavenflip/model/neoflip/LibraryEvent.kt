/*
 * Gson model for one page of events, plus the total page and result counts.
 */
package com.maven.mavenflip.model.neoflip

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class LibraryEvent {
    @SerializedName("content")
    var listEvent = ArrayList<LibraryEventItem>()
    var totalPages = 0
    var totalResult = 0
}
