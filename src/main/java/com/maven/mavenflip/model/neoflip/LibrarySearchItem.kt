/*
 * Search hit whose ed and date come from the issueEd and dateOnTop keys.
 */
package com.maven.mavenflip.model.neoflip

import com.google.gson.annotations.SerializedName

import java.util.Date

class LibrarySearchItem : IssueInterface{
    override var title = ""
    @SerializedName("issueEd")
    override var ed = ""
    override var thumb = ""
    @SerializedName("dateOnTop")
    override var date = Date().time
    override var pageId = -1
}
