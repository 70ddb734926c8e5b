/*
 * Mutable shape shared by the event edition items and the search result items.
 */
package com.maven.mavenflip.model.neoflip

interface IssueInterface {
    var ed: String
    var title: String
    var date: Long
    var pageId: Int
    var thumb: String
}
