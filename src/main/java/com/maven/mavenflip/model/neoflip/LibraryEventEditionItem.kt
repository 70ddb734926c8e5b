/*
 * Event edition issue; when the JSON omits them, pageId stays -1 and date stays 0.
 */
package com.maven.mavenflip.model.neoflip

class LibraryEventEditionItem : IssueInterface {
    override var title = ""
    override var ed = ""
    override var thumb = ""
    override var date: Long = 0L
    override var pageId = -1
}
