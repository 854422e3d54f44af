/*
 * A log4j appender that opens each domain file lazily, in append mode. It keeps the writer in a
 * map shared by all instances until stop closes that writer. Events with no domain in the MDC go
 * to local.log, and the directory comes from the jetbrains.youtrack.logDir setting, or "logs".
 */
package jetbrains.youtrack.logging

import java.io.File
import java.io.FileWriter
import java.io.Writer

import jetbrains.charisma.main.ConfigurationParameter

import org.apache.log4j.AppenderSkeleton
import org.apache.log4j.Logger
import org.apache.log4j.spi.LoggingEvent

/** Writes each event to <log dir>/<domain>.log, the domain taken from the MDC. */
class MultiplexingFileAppender : AppenderSkeleton() {
    init {
        // Borrows the layout of the root logger's appender named console, so that appender must
        // exist when this one is created.
        layout = Logger.getRootLogger().getAppender("console").layout
    }

    override fun append(event: LoggingEvent) {
        val domain = event.getMDC("domain") as String? ?: "local"
        // The map is static, so every instance shares one writer per domain and must lock on the
        // map.
        synchronized(writers) {
            val writer = writers.getOrPut(domain) {
                val dir = File(ConfigurationParameter.getParameter("jetbrains.youtrack.logDir") ?: "logs")
                dir.mkdirs()
                FileWriter(File(dir, "$domain.log"), true)
            }
            writer.write(layout.format(event))
            // Each stack-trace line is written after the formatted message, one per line.
            event.throwableStrRep?.forEach { writer.write(it + System.lineSeparator()) }
            writer.flush()
        }
    }

    override fun close() {
    }

    override fun requiresLayout() = true

    companion object {
        private val writers = HashMap<String, Writer>()

        /**
         * After stop, the next event for that domain opens the file again and appends to it.
         */
        fun stop(domain: String) = synchronized(writers) { writers.remove(domain)?.close() }
    }
}
