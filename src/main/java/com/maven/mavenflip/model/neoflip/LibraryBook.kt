/*
 * Gson model wrapping the list of book items found under the JSON key content.
 */
package com.maven.mavenflip.model.neoflip

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class LibraryBook {
    @SerializedName("content")
    var listBookItem: List<LibraryBookItem> = ArrayList()
}
