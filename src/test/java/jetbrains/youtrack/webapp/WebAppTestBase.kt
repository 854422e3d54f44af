/*
 * Starts the web application once per test class on a free loopback port, stops it afterwards, and
 * gives subclasses helpers that call it over HTTP. start() sets system properties for the test
 * data, token file and log folder before the server starts, and base, http and rootFor work only
 * after start() has run. A root-logger appender collects log4j events into the shared log list,
 * which logged() searches. withProperty and withSetting change an entity property or a system
 * property for the length of a block and undo that change in finally.
 */
package jetbrains.youtrack.webapp

import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import org.apache.log4j.AppenderSkeleton
import org.apache.log4j.Logger
import org.apache.log4j.spi.LoggingEvent
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.webapp.WebAppContext
import org.junit.AfterClass
import org.junit.BeforeClass

/** Runs the web application from src/main/webapp in an embedded Jetty at /yt, with the test data. */
abstract class WebAppTestBase {
    /**
     * Keeps the open connection, so headers can still be read after the body has been consumed.
     */
    class Reply(val status: Int, private val connection: HttpURLConnection, val body: String) {
        fun header(name: String): String? = connection.getHeaderField(name)
        /**
         * getHeaderFieldDate gives the default 0 when the header is absent or cannot be parsed.
         */
        fun date(name: String) = connection.getHeaderFieldDate(name, 0)
        /**
         * Keeps only the name=value part, so "JSESSIONID=abc; Path=/yt" becomes "JSESSIONID=abc";
         * gives null when there is no Set-Cookie header.
         */
        val cookie get() = header("Set-Cookie")?.substringBefore(";")
        val location get() = header("Location")?.removePrefix(base)
    }

    companion object {
        /**
         * Copy-on-write because Jetty request threads append while test threads read; nothing here
         * clears it, so it holds everything logged since the class was loaded.
         */
        val log = CopyOnWriteArrayList<LoggingEvent>()
        lateinit var server: Server
        /**
         * Reads the port the OS actually bound, since start() asks for port 0; before start() the
         * lateinit server throws.
         */
        val base get() = "http://127.0.0.1:${(server.connectors[0] as ServerConnector).localPort}/yt"
        val store get() = DnqUtils.getTransientStore()

        init {
            Logger.getRootLogger().addAppender(object : AppenderSkeleton() {
                // getMDCCopy snapshots the logging thread's MDC into the event, so tests still see
                // those values after the request thread has changed them.
                override fun append(event: LoggingEvent) { event.getMDCCopy(); log.add(event) }
                override fun close() {}
                override fun requiresLayout() = false
            })
        }

        @JvmStatic
        @BeforeClass
        fun start() {
            // Set before server.start(), because the webapp reads these while starting and the
            // store reads database.location lazily on first access.
            System.setProperty("database.location", "src/test/resources/test-data.properties")
            System.setProperty("hub.tokens", "src/test/resources/hub-tokens.properties")
            System.setProperty("jetbrains.youtrack.logDir", "target/logs")
            server = Server(InetSocketAddress("127.0.0.1", 0))
            server.handler = WebAppContext("src/main/webapp", "/yt")
            server.start()
        }

        @JvmStatic
        @AfterClass
        fun stop() = server.stop()

        /**
         * Redirects are not followed, so tests see the 3xx status and Location; method must be
         * passed by name because it follows the vararg.
         */
        fun http(path: String, vararg headers: Pair<String, String>, method: String = "GET"): Reply {
            val connection = URL(base + path).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.requestMethod = method
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val status = connection.responseCode
            // Statuses from 400 up have their body on errorStream, which can be null, so a 302
            // reads inputStream and a 404 reads errorStream, and a missing body becomes "".
            val body = (if (status < 400) connection.inputStream else connection.errorStream)?.use { String(it.readBytes()) }
            return Reply(status, connection, body ?: "")
        }

        /**
         * Expects "login:password"; toByteArray encodes as UTF-8 before Base64.
         */
        fun basic(credentials: String) = "Authorization" to "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray())

        /** Where GET / sends the session of this cookie. */
        fun rootFor(cookie: String?) = http("/", "Cookie" to (cookie ?: "")).location

        fun logged(text: String) = log.filter { it.renderedMessage.contains(text) }

        /**
         * Throws NoSuchElementException when no User has this login.
         */
        fun user(login: String) = store.findAll("User").first { it.getProperty("login") == login }

        /**
         * The old value is read before the change and written back in finally even if block
         * throws; a null old value removes the property again.
         */
        fun <T> withProperty(entity: Entity, name: String, value: String?, block: () -> T): T {
            val old = entity.getProperty(name)
            store.transactional { entity.setProperty(name, value) }
            try {
                return block()
            } finally {
                store.transactional { entity.setProperty(name, old) }
            }
        }

        fun <T> withSetting(name: String, value: String, block: () -> T): T {
            System.setProperty(name, value)
            try {
                return block()
            } finally {
                // Clears rather than restores, so a value the property had before the block is
                // gone afterwards.
                System.clearProperty(name)
            }
        }

        /** An object of interface T whose methods answer by their name. */
        inline fun <reified T> fake(crossinline answer: (String) -> Any? = { null }): T =
                Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T
    }
}
