/*
 * Serializable bundle of advanced search input: terms, order, two optional dates and an optional
 * book.
 */
package com.maven.mavenflip.model.neoflip

import java.io.Serializable
import java.util.Date

data class LibraryAdvancedBag(
        var terms: List<String>,
        var order: String,
        var date1: Date?,
        var date2: Date?,
        var book: String?) : Serializable
