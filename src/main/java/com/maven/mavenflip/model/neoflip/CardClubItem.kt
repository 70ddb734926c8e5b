/*
 * Gson model of one club card; the order and discount properties are read from the JSON keys named
 * in their annotations.
 */
package com.maven.mavenflip.model.neoflip

import com.google.gson.annotations.SerializedName

class CardClubItem {
    var id = 0
    @SerializedName("ordem")
    var order = 0
    var title = ""
    var image = ""
    @SerializedName("desconto")
    var discount = ""
    var link = ""
}
