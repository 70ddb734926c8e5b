/*
 * Gson model whose cover entries arrive as event edition items under the content key.
 */
package com.maven.mavenflip.model.neoflip

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class LibraryCover {
    @SerializedName("content")
    var listEventEditionItem: List<LibraryEventEditionItem> = ArrayList()
}
