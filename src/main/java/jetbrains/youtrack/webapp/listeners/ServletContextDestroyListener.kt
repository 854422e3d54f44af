/*
 * Runs the application shutdown when a servlet context is destroyed, but only if init had started
 * for that context. While it runs, the servlet context and domain are kept in the MDC for logging.
 * The MDC keys are always cleared and the domain's file appender is always stopped, even when
 * shutdown is skipped or fails.
 */
package jetbrains.youtrack.webapp.listeners

import javax.servlet.ServletContextEvent
import javax.servlet.ServletContextListener

import jetbrains.charisma.main.YouTrackInit
import jetbrains.charisma.main.YouTrackShutdown
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.logging.MultiplexingFileAppender

import mu.KLogging

import org.apache.log4j.MDC

import webr.framework.controller.BaseApplication
import webr.framework.controller.WebLocalScope

open class ServletContextDestroyListener : ServletContextListener {
    companion object : KLogging()

    override fun contextInitialized(sce: ServletContextEvent) {
        //do nothing
    }

    override fun contextDestroyed(sce: ServletContextEvent) {
        MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, sce.servletContext)
        MDC.put("domain", sce.servletContext.getInitParameter("domain"))
        try {
            logger.info("Destroyed event for context ${sce.domain}")

            val servletContext = sce.servletContext
            // This early return still runs the outer finally, so the MDC is cleared and the
            // appender is stopped.
            if (!YouTrackInit.isInitStarted(servletContext)) {
                logger.info("${sce.domain} was not started, skipping destroy event")
                return
            }

            try {
                // BaseApplication holds this context only during shutdown and is reset to null
                // even if shutdown throws.
                BaseApplication.setServletContext(sce.servletContext)
                YouTrackShutdown.shutdown()
                // The local service locator is closed only if it was initialised.
                if (ServiceLocator.isInited()) {
                    ServiceLocator.closeLocal()
                }
            } finally {
                BaseApplication.setServletContext(null)
            }

        } finally {
            MDC.remove(WebLocalScope.MDC_SERVLET_CONTEXT_KEY)
            MDC.remove("domain")
            // Any Throwable from stopping the appender is printed rather than rethrown, so context
            // destruction finishes.
            try {
                MultiplexingFileAppender.stop(sce.domain)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Falls back to "local" when the context has no "domain" init parameter.
     */
    private val ServletContextEvent.domain: String get() = servletContext.getInitParameter("domain") ?: "local"
}
