/*
 * A library book entry holding only a name, which starts empty.
 */
package com.maven.mavenflip.model.neoflip

class LibraryBookItem {
    var name = ""
}
