/*
 * A library event entry: an id starting at 0 and an empty name.
 */
package com.maven.mavenflip.model.neoflip

class LibraryEventItem {
    var id = 0
    var name = ""
}
