/*
 * Tags each HTTP request's log output with the caller's identity while the rest of the filter
 * chain runs. On init it routes java.util.logging into SLF4J. Per request it stores a
 * login@remoteAddr value in MDC and removes it once the chain returns.
 */
package jetbrains.youtrack.webapp.filters

import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.charisma.main.CharismaPrincipalManagerImpl
import jetbrains.charisma.main.YouTrackInit
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.xodus.lang.get

import org.apache.log4j.MDC
import org.slf4j.bridge.SLF4JBridgeHandler

import webr.framework.controller.WebLocalScope

class LoggingServletRequestFilter : FilterAdapter() {

    /**
     * Removing the existing root handlers first keeps java.util.logging records from also being
     * printed by its own console handler.
     */
    override fun init(filterConfig: FilterConfig) {
        SLF4JBridgeHandler.removeHandlersForRootLogger()
        SLF4JBridgeHandler.install()
    }

    override fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        // The user lookup needs finished initialization and an existing web scope container;
        // otherwise no username is put in MDC for this request.
        if (YouTrackInit.isInitFinished() && WebLocalScope.getContainerDontCreate() != null) {
            DnqUtils.getTransientStore().transactional {
                val loggedInUser = loggedInUserOrNull
                // Anonymous requests fall back to the internal login, so the value becomes that
                // login, then "@", then the remote address.
                val login = loggedInUser?.get("login") ?: CharismaPrincipalManagerImpl.INTERNAL_LOGIN
                val username = "$login@${request.remoteAddr}"
                MDC.put(CharismaPrincipalManagerImpl.USERNAME_KEY, username)
            }
        }
        try {
            chain.doFilter(request, response)
        } finally {
            // Removing the key in finally keeps a pooled thread from carrying this username into
            // the next request's log lines.
            MDC.remove(CharismaPrincipalManagerImpl.USERNAME_KEY)
        }
    }
}
