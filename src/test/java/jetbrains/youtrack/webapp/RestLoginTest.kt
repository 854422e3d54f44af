/*
 * Checks each way a REST request signs a user in: by API key on the VCS hook path, by Hub bearer
 * token, by Basic credentials, or else as the guest. Each outcome is judged by what rootFor gives
 * for the returned session cookie. That is /admin/settings for the admin-level users here, /issues
 * for the guest, and the sign-in URL when nobody is signed in. A request that signs someone in
 * this way also gets Access-Control-Allow-Origin: *.
 */
package jetbrains.youtrack.webapp

import java.io.IOException
import java.util.concurrent.TimeoutException

import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.youtrack.webapp.filters.FilterAdapter
import jetbrains.youtrack.webapp.filters.RESTLoginRequestFilter

import org.apache.log4j.Level
import org.apache.log4j.Logger

import org.glassfish.jersey.server.internal.process.MappableException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test

class RestLoginTest : WebAppTestBase() {
    private val vcs = "/api/vcshooksreceiver/push"
    private val login = "/auth/login?redirect_uri=" // where GET / sends nobody

    @Test
    fun apiKeyLogsItsOwnerInOnlyForVcsHooks() {
        val byHeader = http(vcs, "X-YouTrack-ApiKey" to "key-1")
        // The path answers 404, yet the key still signed its owner in and the CORS header was
        // still added.
        assertEquals(404, byHeader.status)
        assertEquals("*", byHeader.header("Access-Control-Allow-Origin"))
        assertEquals("/admin/settings", rootFor(byHeader.cookie))
        // DEBUG on the login filter turns on its request log line. Setting the level back to null
        // makes the logger inherit again.
        Logger.getLogger(RESTLoginRequestFilter::class.java).level = Level.DEBUG
        try {
            // The key may also come as the apiKey query parameter.
            assertEquals("/admin/settings", rootFor(http("$vcs?apiKey=key-1&a=b").cookie))
        } finally {
            Logger.getLogger(RESTLoginRequestFilter::class.java).level = null
        }
        // Exactly one request line was logged, and its URL drops the apiKey parameter but keeps
        // a=b.
        assertEquals(listOf("$vcs?a=b"), logged("Rest request: ").map { it.renderedMessage.substringAfter("/yt") })
        // Without a key nobody is signed in this way, so no CORS header is added.
        assertNull(http(vcs).header("Access-Control-Allow-Origin"))

        // A valid key off the VCS hook path is refused with 403, even next to valid Basic
        // credentials.
        val elsewhere = http("/api/issues", "X-YouTrack-ApiKey" to "key-1", basic("dev:secret"))
        assertEquals(403 to "An API key can only be used for VCS hooks", elsewhere.status to elsewhere.body)
        val unknown = http(vcs, "X-YouTrack-ApiKey" to "key-2")
        // An unknown key is refused as well, instead of falling back to the guest.
        assertEquals(403 to "Unknown API key", unknown.status to unknown.body)
    }

    @Test
    fun hubTokenLogsItsUserIn() = withSetting("jetbrains.youtrack.hub.url", "http://hub.test") {
        val known = http("/api/x", "Authorization" to "Bearer token-1")
        assertEquals("*", known.header("Access-Control-Allow-Origin"))
        assertEquals("/admin/settings", rootFor(known.cookie))
        withSetting("jetbrains.youtrack.hub.embedded", "true") {
            // With an embedded Hub, the same token request gets no CORS header.
            assertNull(http("/api/x", "Authorization" to "Bearer token-1").header("Access-Control-Allow-Origin"))
        }
        // An unknown token gives 401 and exactly one warning line.
        assertEquals(401, http("/api/x", "Authorization" to "Bearer token-2").status)
        assertEquals(1, logged("Got invalid Hub authentication token").size)
    }

    @Test
    fun basicCredentialsLogTheUserInElseTheGuest() {
        assertEquals("/admin/settings", rootFor(http("/api/x", basic("admin:secret")).cookie))
        // A wrong password, a banned user, an unknown login and a value without a colon all end as
        // the guest. The credentials string labels the failing case.
        for (credentials in listOf("admin:wrong", "banned:secret", "nobody:secret", "admin")) {
            assertEquals(credentials, "/issues", rootFor(http("/api/x", basic(credentials)).cookie))
        }
        assertEquals("/issues", rootFor(http("/api/x").cookie))
        // With the guest banned, an anonymous session resolves to the sign-in URL. The comparison
        // stops where the encoded return URL starts with http.
        withProperty(user("guest"), "banned", "true") {
            assertEquals(login, rootFor(http("/api/x").cookie)?.substringBefore("http"))
        }
    }

    @Test
    fun optionsIsNotSignedIn() {
        // An OPTIONS request signs nobody in, even with a valid key: it gets no session cookie and
        // no CORS header.
        val options = http(vcs, "X-YouTrack-ApiKey" to "key-1", method = "OPTIONS")
        assertNull(options.header("Access-Control-Allow-Origin"))
        assertNull(options.cookie)
    }

    @Test
    fun filterAdapterLogsOnlyIoTimeouts() {
        // Builds a FilterAdapter whose work always throws MappableException with the given cause,
        // and calls it through the plain servlet Filter entry point.
        fun failing(cause: Throwable) = (object : FilterAdapter() {
            override fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain): Unit =
                    throw MappableException(cause)
        } as Filter).doFilter(fake<HttpServletRequest>(), fake<HttpServletResponse>(), fake<FilterChain>())
        // An IOException caused by a TimeoutException does not escape, so this call returns
        // normally.
        failing(IOException(TimeoutException("idle")))
        val other = IOException("reset")
        try {
            // Any other IOException escapes as the same MappableException, with its cause
            // unchanged.
            failing(other)
            fail()
        } catch (e: MappableException) {
            assertSame(other, e.cause)
        }
    }
}
