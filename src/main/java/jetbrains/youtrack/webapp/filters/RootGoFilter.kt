/*
 * Intercepts requests for the application root and answers them with a redirect chosen from the
 * current user's permissions, passing every other request down the filter chain. doFilter decodes
 * the URI and strips the full context path. For an empty or "/" remainder, it runs getRootAction
 * in a base application context and a transient-store transaction. getRootAction first stores a
 * guessed base URL when none is configured, then picks the target page. executeResponseAction
 * writes the redirect and handles failures during that write.
 */
package jetbrains.youtrack.webapp.filters

import java.io.EOFException
import java.nio.charset.StandardCharsets

import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.charisma.errors.SecurityUtil
import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.persistent.authenticationManager
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.query.isEmpty

import org.apache.log4j.MDC

import webr.framework.controller.BaseApplication
import webr.framework.controller.ControllerOperations
import webr.framework.controller.WebLocalScope
import webr.framework.runtime.response.ResponseAction
import webr.framework.url.HostToBaseUrlConfiguration
import webr.framework.url.UrlUtil

class RootGoFilter : FilterAdapter() {
    override fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        var uri: String
        try {
            uri = UrlUtil.decode(request.requestURI, StandardCharsets.UTF_8.toString())
        } catch (e: Exception) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Requested uri is malformed")
            return
        }

        val ctxPath = BaseApplication.getFullContextPath(request)
        // Only a leading context path is removed: with context "/yt", "/yt/" becomes "/" and is
        // handled here, while "/yt/issues" becomes "/issues" and goes on to the chain.
        if (uri.startsWith(ctxPath)) {
            uri = uri.substring(ctxPath.length)
        }
        if (uri.isEmpty() || uri == "/") {
            baseApplicationContext(request, response) {
                // The MDC values are set inside the context, so log lines written while building
                // the redirect carry the servlet context and domain.
                MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, request.servletContext)
                MDC.put("domain", request.servletContext.getInitParameter("domain"))
                // The action is built inside the transaction, since it queries users, permissions
                // and projects, but it is executed after the transaction returns.
                executeResponseAction(response, DnqUtils.getTransientStore().transactional { getRootAction(request) })
            }
            return
        }

        chain.doFilter(request, response)
    }

    private fun getRootAction(request: HttpServletRequest): ResponseAction {
        // Once the first root request sets baseUrl, later calls skip the guess.
        if (xdNotificationsConfig.baseUrl == null) {
            guessBaseUri(request)
        }
        return if (loggedInUserOrNull == null) {
            // Anonymous users go to the login gateway, with the forwarded URL as the return
            // target.
            redirect(authenticationManager.login.returnTo(SecurityUtil.getForwardedUrl()).gateway().url())
        } else {
            // The first matching branch wins, so a user who can read projects while none exist is
            // sent to create one even if they can also read issues.
            if (loggedInUser.hasPermission(Permission.READ_PROJECT) && XdProject.all().isEmpty) {
                redirect(BaseApplication.getFullContextPath() + "/projects/create")
            } else if (loggedInUser.hasPermission(Permission.READ_ISSUE) || loggedInUser.hasPermission(Permission.CREATE_ISSUE)) {
                // A configured page without a leading slash gets one, so "agiles" becomes
                // "/agiles". A null or empty value falls back to "/dashboard" with an embedded Hub
                // and to "/issues" otherwise.
                var uri = ConfigurationParameter.getParameter("jetbrains.youtrack.default.page")
                if (uri.isNullOrEmpty()) {
                    uri = if (ringConfig.hasEmbeddedHub()) "/dashboard" else "/issues";
                } else {
                    if (!uri.startsWith("/")) uri = "/$uri"
                }
                return redirect(BaseApplication.getFullContextPath() + uri)
            } else if (loggedInUser.hasPermission(Permission.READ_PROJECT)) {
                redirect(BaseApplication.getFullContextPath() + "/projects")
            } else if (loggedInUser.hasPermission(Permission.ADMIN_READ_APP) || loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)) {
                redirect(BaseApplication.getFullContextPath() + "/admin/settings")
            } else if (loggedInUser.hasPermission(Permission.READ_PROFILE)) {
                redirect(BaseApplication.getFullContextPath() + "/user")
            } else {
                // A user with none of the checked permissions still lands on the issues page.
                redirect(BaseApplication.getFullContextPath() + "/issues")
            }
        }
    }

    private fun guessBaseUri(request: HttpServletRequest) {
        val url = StringBuilder(48)
        val scheme = request.scheme
        val port = request.serverPort
        url.append(scheme)
        url.append("://")
        url.append(request.serverName)
        if (port > 0 &&
                ("http".equals(scheme, ignoreCase = true) && port != 80 ||
                        "https".equals(scheme, ignoreCase = true) && port != 443)) {
            url.append(':')
            url.append(port)
        }
        url.append(request.contextPath)
        url.append(request.servletPath)
        val guessedUri = url.toString()
        logger.info("Guessing base URL from request URI: $guessedUri")
        // The same guessed string becomes both the notification base URL and the default base URL
        // of the host mapping bean.
        xdNotificationsConfig.baseUrl = guessedUri
        val bean = ServiceLocator.getBean("hostToBaseUrlConfiguration") as HostToBaseUrlConfiguration
        bean.defaultBaseUrl = guessedUri
    }

    private fun executeResponseAction(response: HttpServletResponse,
                                      responseAction: ResponseAction) {
        try {
            responseAction.doAction(response)
        } catch (e: Throwable) {
            // An EOFException, whether thrown directly or as the direct cause, is logged at trace
            // level only and gets no error redirect.
            if (e is EOFException || e.cause is EOFException) {
                logger.trace("", e)
            } else {
                logger.error("", e)
                // The failure is kept in the session under this key before the redirect to the
                // "_InternalErrorThrow" action URL.
                BaseApplication.setSessionField("POSTPONED_EXCEPTION", e)
                ResponseFactory.getInstance().getRedirectResponse(UrlUtil.getActionUrl("_InternalErrorThrow")).doAction(response)
            }
        }
    }

    private fun redirect(action: String): ResponseAction {
        return ControllerOperations.getRedirectResponseAction(action)
    }
}
