/*
 * Checks the static file handler with its index-page fallback and forbidden folders. It also
 * checks that the async byte writer writes a body fully, the robots.txt variants, and that
 * cacheable paths carry the build time as Last-Modified and honour If-Modified-Since.
 */
package jetbrains.youtrack.webapp

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import javax.servlet.AsyncContext
import javax.servlet.ServletOutputStream
import javax.servlet.WriteListener

import jetbrains.charisma.main.applicationReleaseDateManager
import jetbrains.youtrack.webapp.servlets.AsyncByteWriteListener

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StaticAndRobotsTest : WebAppTestBase() {
    @Test
    fun staticServesFilesElseTheIndexPage() {
        val file = http("/static/index.html")
        // An existing static file is cached for an hour and keeps its own base href of /.
        assertEquals("public, max-age=3600", file.header("Cache-Control"))
        assertTrue(file.header("Content-Type")!!.startsWith("text/html"))
        assertTrue(file.body.contains("<base href=\"/\">"))
        // Folders, client routes and missing files all get the index page rewritten to base /yt/,
        // ending with a newline after </html>.
        for (path in listOf("/static/", "/static/any/route", "/static/missing.js")) {
            val index = http(path)
            assertTrue(path, index.body.contains("<base href=\"/yt/\">") && index.body.endsWith("</html>\n"))
            assertTrue(index.header("Content-Type")!!.startsWith("text/html"))
        }
        // Paths through WEB-INF or META-INF are forbidden at any depth.
        assertEquals(403, http("/static/WEB-INF/web.xml").status)
        assertEquals(403, http("/static/a/META-INF/b.js").status)
    }

    @Test
    fun asyncListenerWritesTheWholeBodyThenCompletes() {
        // Byte i holds i cut to 8 bits, so 200 becomes -56; any lost or reordered byte shows in
        // the comparison.
        val bytes = ByteArray(5000) { it.toByte() }
        val written = ByteArrayOutputStream()
        var completed = 0
        val out = object : ServletOutputStream() {
            // The stream stays ready until complete is called, so a single onWritePossible call
            // must write everything.
            override fun isReady() = completed == 0
            override fun setWriteListener(listener: WriteListener) {}
            override fun write(b: Int) = written.write(b)
        }
        // The fake context counts complete calls: the body must come out whole, and complete must
        // be called exactly once.
        AsyncByteWriteListener(fake<AsyncContext> { if (it == "complete") completed++; null }, out, bytes).onWritePossible()
        assertArrayEquals(bytes, written.toByteArray())
        assertEquals(1, completed)
    }

    @Test
    fun robotsFollowTheGuestAndTheHosting() {
        fun robots() = http("/robots.txt").body
        // The default rules shut crawlers out only of the API and of paths beginning with an
        // underscore.
        assertEquals("User-agent: *\nDisallow: /api/\nDisallow: /_\n", robots())
        val deny = "User-agent: *\nDisallow: /\n"
        // When the guest is banned, crawlers are denied the whole site, whether hosted or not.
        withProperty(user("guest"), "banned", "true") {
            assertEquals(deny, robots())
            assertEquals(deny, withSetting("jetbrains.youtrack.hosted", "true") { robots() })
        }
        // Hosting, with the guest allowed, adds a rule for /users/.
        assertTrue(withSetting("jetbrains.youtrack.hosted", "true") { robots() }.contains("Disallow: /users/"))
    }

    @Test
    fun cacheableLocationsCarryTheBuildTime() {
        val releaseDate = applicationReleaseDateManager.releaseDate
        // Each of these prefixes answers with the build time as Last-Modified.
        for (path in listOf("/_resources/app.js", "/_resourceBundle/x", "/_classpath/y", "/rest/translations/ru")) {
            val page = http(path)
            assertEquals("Page $path", page.body.trim())
            assertEquals(releaseDate, page.date("Last-Modified"))
        }
        // Formats a millisecond time as an RFC 1123 date in UTC, for the If-Modified-Since header.
        fun since(time: Long) = "If-Modified-Since" to DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC))
        // The exact build time gives 304, and one second earlier gives the full page, since HTTP
        // dates carry no milliseconds.
        assertEquals(304, http("/_resources/app.js", since(releaseDate)).status)
        assertEquals(200, http("/_resources/app.js", since(releaseDate - 1000)).status)
        // An ordinary page carries no build-time Last-Modified, and date gives 0 for it.
        assertEquals(0, http("/issues").date("Last-Modified"))
    }
}
