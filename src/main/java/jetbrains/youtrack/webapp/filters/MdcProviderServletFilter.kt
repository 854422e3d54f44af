/*
 * Puts the servlet context, the context's domain init parameter and the request id header into MDC
 * for the length of the filter chain, then removes all three.
 */
package jetbrains.youtrack.webapp.filters

import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest

import org.apache.log4j.MDC

import webr.framework.controller.WebLocalScope

open class MdcProviderServletFilter : Filter {
    override fun init(filterConfig: FilterConfig?) {
    }

    override fun destroy() {
    }

    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        //put servletContext and domain in MDC
        MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, request.servletContext)
        val domain = request.servletContext.getInitParameter("domain")
        MDC.put("domain", domain)
        // A missing header or a non-HTTP request stores an empty string instead of null.
        val requestId = (request as? HttpServletRequest)?.getHeader("X-Request-Id") ?: ""
        MDC.put("requestId", requestId)
        try {
            chain.doFilter(request, response)
        } finally {
            // Cleanup runs in finally so values never leak into later requests handled on the same
            // thread.
            MDC.remove(WebLocalScope.MDC_SERVLET_CONTEXT_KEY)
            MDC.remove("domain")
            MDC.remove("requestId")
        }
    }
}
