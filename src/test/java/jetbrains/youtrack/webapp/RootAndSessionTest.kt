/*
 * Checks where the root page and Hub-backed sessions send the browser, which issue pages the new
 * UI serves, and that the Hub OAuth redirect URI is registered once. Permission strings on a test
 * user decide the root target. The expected sign-in links are built the same way LoginUrl.url
 * builds them.
 */
package jetbrains.youtrack.webapp

import java.net.URLEncoder

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.springframework.configuration.runtime.ServiceLocator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

import webr.framework.url.HostToBaseUrlConfiguration

class RootAndSessionTest : WebAppTestBase() {
    private val hub = "http://hub.test"

    /**
     * Matches LoginUrl.url without the gateway flag; prefix is the Hub URL, or empty when Hub is
     * off.
     */
    private fun loginUrl(prefix: String, returnTo: String) = "$prefix/auth/login?redirect_uri=" + URLEncoder.encode(returnTo, "UTF-8")

    @Test
    fun rootSendsNobodyToLoginAndGuessesTheBaseUrl() {
        // Clearing the stored base URL makes the next root request guess it.
        store.transactional { xdNotificationsConfig.baseUrl = null }
        val guesses = logged("Guessing base URL").size
        withProperty(user("guest"), "banned", "true") {
            // With the guest banned, / redirects to sign-in, with the site root as return URL and
            // gateway=true.
            assertEquals(loginUrl("", "$base/") + "&gateway=true", http("/").location)
        }
        // The guess is stored both in the notifications config and as the default base URL, and it
        // is logged exactly once.
        assertEquals(base, store.transactional { xdNotificationsConfig.baseUrl })
        assertEquals(base, (ServiceLocator.getBean("hostToBaseUrlConfiguration") as HostToBaseUrlConfiguration).defaultBaseUrl)
        assertEquals(guesses + 1, logged("Guessing base URL").size)
    }

    @Test
    fun rootFollowsThePermissionOrder() {
        val dev = user("dev")
        fun target(permissions: String) = withProperty(dev, "permissions", permissions) { rootFor(http("/api/x", basic("dev:secret")).cookie) }
        // The project-creation target can be seen only while the store has no projects. A project
        // is then created so the remaining checks run with one.
        if (store.findAll("Project").isEmpty()) {
            assertEquals("/projects/create", target("READ_PROJECT,READ_ISSUE"))
            store.transactional { store.newEntity("Project") }
        }
        // READ_PROJECT together with READ_ISSUE leads to /issues once a project exists.
        assertEquals("/issues", target("READ_PROJECT,READ_ISSUE"))
        // Under an embedded Hub, CREATE_ISSUE leads to the dashboard.
        assertEquals("/dashboard", withSetting("jetbrains.youtrack.hub.embedded", "true") { target("CREATE_ISSUE") })
        // The default.page setting can choose the agile board.
        assertEquals("/agile", withSetting("jetbrains.youtrack.default.page", "agile") { target("READ_ISSUE") })
        // ADMIN_READ_APP leads to /projects. ADMIN_UPDATE_APP leads to /admin/settings, ahead of
        // READ_PROFILE. READ_PROFILE alone leads to /user, and no permission at all leads to
        // /issues.
        assertEquals("/projects", target("READ_PROJECT,ADMIN_READ_APP"))
        assertEquals("/admin/settings", target("ADMIN_UPDATE_APP,READ_PROFILE"))
        assertEquals("/user", target("READ_PROFILE"))
        assertEquals("/issues", target(""))
    }

    @Test
    fun hubSessionIsRedirectedToLoginOnce() = withSetting("jetbrains.youtrack.hub.url", hub) {
        // With Hub on, a first visit without a session redirects to Hub's sign-in, with the page
        // as return URL.
        val first = http("/issue/X-1")
        assertEquals(loginUrl(hub, "$base/issue/X-1"), first.location)
        // A request carrying that session's cookie is not redirected again.
        assertEquals(200, http("/issue/X-1", "Cookie" to first.cookie!!).status)

        // For an XMLHttpRequest, the redirect comes as a script body that sets window.location.
        // Its return URL is taken from the Referer, and gateway=true is added.
        val events = http("/_events", "X-Requested-With" to "XMLHttpRequest", "Referer" to "$base/issues/X")
        assertEquals("window.location = \"${loginUrl(hub, "$base/issues/X")}&gateway=true\";", events.body)
        // Without a Referer, the return URL still contains the encoded /issues.
        assertTrue(http("/_events", "X-Requested-With" to "XMLHttpRequest").body.contains(URLEncoder.encode("/issues", "UTF-8")))

        // A Referer ending in /setUp is let through without a redirect.
        assertEquals(200, http("/issue/X-1", "Referer" to "$base/setUp").status)
        // A Hub bearer token signs its user in directly, without a redirect.
        val byToken = http("/issue/X-1", "Authorization" to "Bearer token-1")
        assertEquals(200, byToken.status)
        assertEquals("/admin/settings", rootFor(byToken.cookie))
    }

    @Test
    fun newUiGetsNewIssueAndIssuePagesOfItsUsers() {
        val admin = http("/api/x", basic("admin:secret")).cookie!!
        val guest = http("/api/x").cookie!!
        val newUi = "<base href=\"/yt/\">"
        // The admin gets the new UI for /newIssue, while the guest gets the plain page.
        assertTrue(http("/newIssue", "Cookie" to admin).body.contains(newUi))
        assertEquals("Page /newIssue", http("/newIssue", "Cookie" to guest).body.trim())
        assertTrue(http("/issue/X-1", "Cookie" to admin).body.contains(newUi))
        // omitRedirect in the query keeps the plain issue page even for the admin, and /issues
        // stays plain for the admin too.
        assertEquals("Page /issue/X-1", http("/issue/X-1?omitRedirect=", "Cookie" to admin).body.trim())
        assertEquals("Page /issues", http("/issues", "Cookie" to admin).body.trim())
        assertEquals("Page /issue/X-1", http("/issue/X-1", "Cookie" to guest).body.trim())
    }

    @Test
    fun hubRedirectUriIsRegisteredOnce() = withSetting("jetbrains.youtrack.hub.url", hub) {
        // Two requests, one static and one a page, yield one registration line for $base/oauth.
        http("/robots.txt")
        http("/issues")
        assertEquals(1, logged("Registered redirect URI $base/oauth").size)
    }
}
