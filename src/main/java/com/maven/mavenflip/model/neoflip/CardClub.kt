/*
 * Gson model for one page of club cards, with the total page count.
 */
package com.maven.mavenflip.model.neoflip

import com.google.gson.annotations.SerializedName

class CardClub {
    @SerializedName("content")
    var listCardItem: List<CardClubItem> = ArrayList()
    var totalPages = 0
}
