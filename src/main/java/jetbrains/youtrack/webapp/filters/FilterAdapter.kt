/*
 * Wraps the generic servlet Filter contract around an HTTP-only abstract doFilter, so subclasses
 * receive already-cast request and response objects. Container calls enter through the untyped
 * override, which delegates to the subclass and logs, rather than propagates, one wrapped timeout
 * case. Subclasses can run work inside baseApplicationContext, which publishes request, response,
 * servlet context and start time on BaseApplication, puts servlet context and domain into MDC, and
 * clears the BaseApplication values afterwards.
 */
package jetbrains.youtrack.webapp.filters

import java.io.IOException
import java.util.concurrent.TimeoutException

import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import mu.KLogging

import org.apache.log4j.MDC
import org.glassfish.jersey.server.internal.process.MappableException

import webr.framework.controller.BaseApplication
import webr.framework.controller.WebLocalScope

abstract class FilterAdapter : KLogging(), Filter {
    companion object : KLogging()

    override fun destroy() {
    }

    override fun init(filterConfig: FilterConfig) {
    }

    override fun doFilter(request: ServletRequest?, response: ServletResponse?, chain: FilterChain?) {
        try {
            // Non-HTTP requests fail the casts with ClassCastException, and a null chain fails
            // with NullPointerException before the subclass runs.
            doFilter(request as HttpServletRequest, response as HttpServletResponse, chain!!)
        } catch (e: MappableException) {
            // timeouts while doing I/O are only logged, everything else is rethrown
            val cause = (e.cause as? IOException)?.cause
            // Only the exact chain MappableException, then IOException, then TimeoutException is
            // swallowed; a MappableException with any other cause, or none, is rethrown.
            when (cause) {
                is TimeoutException -> logger.warn { cause.message }
                else -> throw e
            }
        }
    }

    abstract fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain)

    protected fun baseApplicationContext(request: HttpServletRequest, response: HttpServletResponse, action: () -> Unit) {
        try {
            BaseApplication.setRequest(request)
            BaseApplication.setServletContext(request.servletContext)
            BaseApplication.setStartRequestProcessingTime(System.currentTimeMillis())
            BaseApplication.setResponse(response)
            MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, request.servletContext)
            val domain = request.servletContext.getInitParameter("domain")
            MDC.put("domain", domain)
            action()
        } finally {
            // The BaseApplication values are cleared even when action throws; the MDC entries set
            // above are not removed here.
            BaseApplication.setResponse(null)
            BaseApplication.setStartRequestProcessingTime(null)
            BaseApplication.setServletContext(null)
            BaseApplication.setRequest(null)
        }
    }
}
