/*
 * Fills the log4j MDC with the servlet context, the "domain" init parameter and a request id
 * around servlet init, each request and servlet destroy. Each before/start method pairs with an
 * after/finish method that removes the same keys. Outside requests, requestId is set to an empty
 * string.
 */
package jetbrains.youtrack.webapp.listeners

import javax.servlet.GenericServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.charisma.main.CharismaPrincipalManagerImpl
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.xodus.lang.get

import org.apache.log4j.MDC

import webr.framework.controller.ServletListener
import webr.framework.controller.WebLocalScope

class MdcWebrListener : ServletListener {
    override fun beforeServletInit(servlet: GenericServlet) {
        MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, servlet.servletContext)
        MDC.put("domain", servlet.servletContext.getInitParameter("domain"))
        MDC.put("requestId", "")
    }

    override fun afterServletInit() {
        MDC.remove(WebLocalScope.MDC_SERVLET_CONTEXT_KEY)
        MDC.remove("domain")
        MDC.remove("requestId")
    }

    override fun startRequestProcessing(request: HttpServletRequest, response: HttpServletResponse, servlet: GenericServlet) {
        MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, servlet.servletContext)
        MDC.put("domain", servlet.servletContext.getInitParameter("domain"))
        // A missing X-Request-Id header becomes an empty string, so the key is always present
        // during a request.
        val requestIdHeader = request.getHeader("X-Request-Id") ?: ""
        MDC.put("requestId", requestIdHeader)
        DnqUtils.getTransientStore().transactional {
            val username = loggedInUserOrNull?.get("login") ?: CharismaPrincipalManagerImpl.INTERNAL_LOGIN
            MDC.put(CharismaPrincipalManagerImpl.USERNAME_KEY, "$username@${request.remoteAddr}")
        }

    }

    override fun finishRequestProcessing() {
        MDC.remove(WebLocalScope.MDC_SERVLET_CONTEXT_KEY)
        MDC.remove("domain")
        // The username key is set only per request, so only this method removes it.
        MDC.remove(CharismaPrincipalManagerImpl.USERNAME_KEY)
        MDC.remove("requestId")
    }

    override fun beforeServletDestroy(servlet: GenericServlet) {
        MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, servlet.servletContext)
        MDC.put("domain", servlet.servletContext.getInitParameter("domain"))
        MDC.put("requestId", "")
    }

    override fun afterServleDestroy() {
        MDC.remove(WebLocalScope.MDC_SERVLET_CONTEXT_KEY)
        MDC.remove("domain")
        MDC.remove("requestId")
    }


}
