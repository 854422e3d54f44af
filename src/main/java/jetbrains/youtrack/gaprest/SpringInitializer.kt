package jetbrains.youtrack.gaprest

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.logging.MultiplexingFileAppender

import mu.KLogging

import org.apache.log4j.Logger
import org.springframework.context.annotation.AnnotationConfigApplicationContext

import webr.framework.controller.WebLocalScope

object SpringInitializer : KLogging() {
    /** Starts the application once, whichever servlet comes first. */
    @Synchronized
    fun init() {
        // Later calls return here; @Synchronized makes concurrent first calls wait instead of
        // building two contexts.
        if (ServiceLocator.isInited()) return
        logger.info("Starting the application context")
        // Beans are found by scanning the jetbrains and webr packages.
        ServiceLocator.setApplicationContext(AnnotationConfigApplicationContext("jetbrains", "webr"))
        WebLocalScope.getContainer()
    }
}

/** From here on the log is also written to a file per domain. */
@Synchronized
fun startInitLogging() {
    val root = Logger.getRootLogger()
    // The appender is added at most once, so calling this again does not write every line twice.
    if (root.allAppenders.asSequence().none { it is MultiplexingFileAppender }) {
        root.addAppender(MultiplexingFileAppender())
    }
}
