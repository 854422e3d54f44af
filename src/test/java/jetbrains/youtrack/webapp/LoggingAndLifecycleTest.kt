/*
 * Exercises the running web application end to end. It covers the MDC keys domain, requestId and
 * username that request logs carry, the per-domain log file, the JMX session counters and the
 * context-destroy path. Most checks compare counts of logged events before and after an action, so
 * they hold whatever earlier tests logged. The last test stops the shared server and starts it
 * again in finally.
 */
package jetbrains.youtrack.webapp

import java.io.File
import java.lang.management.ManagementFactory

import javax.management.ObjectName
import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.ServletContext
import javax.servlet.ServletContextEvent
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.webapp.filters.LoggingServletRequestFilter
import jetbrains.youtrack.webapp.filters.MdcProviderServletFilter
import jetbrains.youtrack.webapp.listeners.ServletContextDestroyListener

import org.apache.log4j.MDC
import org.eclipse.jetty.webapp.WebAppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

class LoggingAndLifecycleTest : WebAppTestBase() {
    private val localContext = fake<ServletContext> { if (it == "getInitParameter") "local" else null }

    /**
     * Reads the domain, request id and username of the one log event for that page; single fails
     * if the page logged zero times or several times.
     */
    private fun mdcOf(page: String) = logged("Page $page").single().let { event ->
        listOf("domain", "requestId", "username").map { event.getMDC(it) }
    }

    @Test
    fun requestLogLinesCarryTheContextAndGoToTheDomainFile() {
        // A Basic login as admin returns a session cookie, and sending that cookie back makes the
        // next request run as admin.
        val admin = http("/api/x", basic("admin:secret")).cookie!!
        http("/_resources/logged", "X-Request-Id" to "req-42", "Cookie" to admin)
        // The request id is copied from X-Request-Id, and the username is the login, then @, then
        // the client address.
        assertEquals(listOf("local", "req-42", "admin@127.0.0.1"), mdcOf("/_resources/logged"))
        http("/anonymous")
        // Without a session, the username is the internal login and the request id is empty.
        assertEquals(listOf("local", "", "<internal>@127.0.0.1"), mdcOf("/anonymous"))
        // The domain file local.log holds the request line in the layout's bracket form and the
        // application-context startup message.
        val file = File("target/logs/local.log").readText()
        assertTrue(file.contains("Starting the application context"))
        assertTrue(file.contains("[local req-42 admin@127.0.0.1] Page /_resources/logged"))
    }

    @Test
    fun contextKeysAreRemovedAfterTheRequest() {
        // The fake answers the local context, the header value req-7 and a loopback address, and
        // null for any other call.
        val request = fake<HttpServletRequest> {
            when (it) { "getServletContext" -> localContext; "getHeader" -> "req-7"; "getRemoteAddr" -> "127.0.0.1"; else -> null }
        }
        val response = fake<HttpServletResponse>()
        var inside: Map<*, *>? = null
        // The filters need a local bean container. It is removed in finally so that later tests
        // start without one.
        WebLocalScope.setLocalBeanContainer(BeanContainer())
        try {
            (MdcProviderServletFilter() as Filter).doFilter(request, response, fake<FilterChain> {
                (LoggingServletRequestFilter() as Filter).doFilter(request, response, fake<FilterChain> { inside = HashMap(MDC.getContext()); null })
            })
        } finally {
            WebLocalScope.removeLocalBeanContainer()
        }
        assertEquals(listOf("local", "req-7", "<internal>@127.0.0.1"), listOf("domain", "requestId", "username").map { inside!![it] })
        // After the filters return, none of the keys, including the servlet-context key, is left
        // in the MDC.
        assertTrue(listOf(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, "domain", "requestId", "username").all { MDC.get(it) == null })
    }

    @Test
    fun sessionsAreCountedOverJmx() {
        val sessions = ObjectName("jetbrains.youtrack:type=Sessions")
        fun count(name: String) = ManagementFactory.getPlatformMBeanServer().getAttribute(sessions, name) as Int
        // These are baselines, since earlier tests may already have created and destroyed
        // sessions.
        val (created, destroyed) = count("Created") to count("Destroyed")
        val handler = (server.handler as WebAppContext).sessionHandler
        // The session created by the next request gets a one-second idle limit. The limit is
        // restored to 1800 seconds right after, so other sessions live normally.
        handler.maxInactiveInterval = 1
        val cookie = http("/api/x").cookie!!
        handler.maxInactiveInterval = 1800
        assertEquals(created + 1, count("Created"))
        // Waiting 1.5 s lets that session expire, and a request with its cookie must then have
        // raised the destroyed count by one.
        Thread.sleep(1500)
        http("/issues", "Cookie" to cookie)
        assertEquals(destroyed + 1, count("Destroyed"))
    }

    @Test
    fun stopRunsTheShutdownOnlyForAStartedContext() {
        // Counts are taken before stopping, since the log is shared across tests.
        val (destroyed, skipped) = logged("Destroyed event for context local").size to logged("was not started").size
        try {
            server.stop()
            // Stopping the server fires exactly one destroy event for the local context and leaves
            // ServiceLocator uninitialized.
            assertEquals(destroyed + 1, logged("Destroyed event for context local").size)
            assertFalse(ServiceLocator.isInited())
            // A destroy event for a context that is not started only logs that it is skipped.
            ServletContextDestroyListener().contextDestroyed(ServletContextEvent(localContext))
            assertEquals(skipped + 1, logged("local was not started, skipping destroy event").size)
        } finally {
            // The restart must start the application context exactly once more.
            val starts = logged("Starting the application context").size
            start()
            assertEquals(starts + 1, logged("Starting the application context").size)
        }
    }
}
