/*
 * Turns the web service's XML stream into lists of Issue or Publish objects in one forward pass of
 * a pull parser. parseXml keeps the current edition and page as cursors: each pagina joins the
 * last edicao seen, and each link or video joins the pagina that is still open, which is cleared
 * at its end tag. Attribute reads go through attr, int and date, which turn absent or malformed
 * values into an empty string or zero instead of failing.
 */
package com.maven.mavenflip.parser

import android.util.Xml
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Link
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.model.Publish
import com.maven.mavenflip.model.Video
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Reads the publishing web service's XML. Editions (urlWebservicePublish?cd=&ed=&ano=&mes=&numero=):
 *
 *     <edicoes>
 *       <edicao cd="diario" ed="1003" numero="103" titulo="..." capaedicao="(cover URL)" data="2025-03-14"
 *               acesso="gratuito|assinante" linkshare="(URL with a query)">
 *         <pagina id="100301" pdf="(URL)" thumb="(URL)" texto="(text URL)" largura="600" altura="800">
 *           <link x="10" y="20" largura="100" altura="40" href="anch100303 | URL"/>
 *           <video x="200" y="300" largura="120" altura="90" icon="(URL)" href="(URL)" video_id="XXXX" online="1"/>
 *         </pagina>
 *         <indice pagina="100301" titulo="Capa"/>
 *       </edicao>
 *     </edicoes>
 *
 * Pages and indexes come only when ed is asked for. data (yyyy-MM-dd) becomes epoch ms in the
 * local time zone; cd and ed are copied into every page. Publications (urlWebservicePublications):
 * `<publicacoes><publicacao cd="" titulo="" sobre=""/></publicacoes>`.
 * A body that can't be read gives an empty list, never null.
 */
class IssuesXmlParser {

    /**
     * Returns the issues in document order. An exception anywhere in the pass throws away what was
     * already built, so a body cut off midway yields nothing rather than a partial list.
     */
    fun parseXml(input: InputStream?): List<Issue> {
        val issues = ArrayList<Issue>()
        if (input == null) return issues
        try {
            val parser = newParser(input)
            // Cursors for the open elements. issue stays set after its end tag until the next
            // edicao arrives; page is reset at its own end tag.
            var issue: Issue? = null
            var page: Page? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // This check comes before the START_TAG filter, because the continue below would
                // otherwise skip end tags. A link or video that appears after its pagina closes is
                // then dropped, not attached to the previous page.
                if (parser.eventType == XmlPullParser.END_TAG && parser.name == "pagina") page = null
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name) {
                    "edicao" -> issue = Issue().apply {
                        // The issue is added to the list as soon as it is built, so pages and
                        // indexes read later fill it in through the same reference.
                        cd = attr(parser, "cd")
                        ed = attr(parser, "ed")
                        numero = attr(parser, "numero")
                        titulo = attr(parser, "titulo")
                        capaedicao = attr(parser, "capaedicao")
                        data = date(attr(parser, "data"))
                        acesso = attr(parser, "acesso")
                        linkshare = attr(parser, "linkshare")
                        issues.add(this)
                    }
                    "pagina" -> page = Page().apply {
                        pageId = int(parser, "id")
                        // Before any edicao, cd stays null while ed falls back to "", matching
                        // Page's defaults.
                        cd = issue?.cd
                        ed = issue?.ed ?: ""
                        pdf = attr(parser, "pdf")
                        thumb = attr(parser, "thumb")
                        textURL = attr(parser, "texto")
                        width = int(parser, "largura")
                        height = int(parser, "altura")
                        // A pagina with no edicao before it is built but stored nowhere, though it
                        // still collects its links and videos.
                        issue?.pages?.add(this)
                    }
                    "link" -> page?.links?.add(Link().apply {
                        // Numbers go through int(), so a missing attribute or text such as "12.5"
                        // becomes 0.
                        x = int(parser, "x")
                        y = int(parser, "y")
                        width = int(parser, "largura")
                        height = int(parser, "altura")
                        href = attr(parser, "href")
                    })
                    "video" -> page?.videos?.add(Video().apply {
                        x = int(parser, "x")
                        y = int(parser, "y")
                        width = int(parser, "largura")
                        height = int(parser, "altura")
                        icon = attr(parser, "icon")
                        href = attr(parser, "href")
                        video_id = attr(parser, "video_id")
                        // online is read as an integer; a missing or non-numeric value gives 0.
                        online = int(parser, "online")
                    })
                    "indice" -> issue?.indexes?.add(Index().apply {
                        // Points at a page by its server id, as in pagina id (e.g. 100301), not by
                        // its position.
                        pageId = int(parser, "pagina")
                        title = attr(parser, "titulo")
                    })
                }
            }
        } catch (e: Exception) {
            return ArrayList()
        }
        return issues
    }

    /**
     * Collects every publicacao start tag wherever it sits; any other element is skipped.
     */
    fun parsePublications(input: InputStream?): List<Publish> {
        val publications = ArrayList<Publish>()
        if (input == null) return publications
        try {
            val parser = newParser(input)
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "publicacao") {
                    publications.add(Publish().apply {
                        cd = attr(parser, "cd")
                        titulo = attr(parser, "titulo")
                        sobre = attr(parser, "sobre")
                    })
                }
            }
        } catch (e: Exception) {
            return ArrayList()
        }
        return publications
    }

    private fun newParser(input: InputStream): XmlPullParser {
        val parser = Xml.newPullParser()
        parser.setInput(input, "UTF-8")
        return parser
    }

    /**
     * A null namespace matches unprefixed attributes. A missing attribute becomes "", so callers
     * never get null.
     */
    private fun attr(parser: XmlPullParser, name: String): String = parser.getAttributeValue(null, name) ?: ""

    /**
     * Parses in the device's default time zone, so "2025-03-14" gives local midnight; an empty or
     * malformed value gives 0L.
     */
    private fun date(value: String): Long =
        try { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value)?.time ?: 0L } catch (e: Exception) { 0L }

    /**
     * Any text that is not a plain integer, "" included, gives 0.
     */
    private fun int(parser: XmlPullParser, name: String): Int = attr(parser, name).toIntOrNull() ?: 0
}
