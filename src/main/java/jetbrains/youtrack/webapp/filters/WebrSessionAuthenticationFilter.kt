/*
 * Checks requests for issue, issues, persistent, events and new-issue paths before the servlet
 * chain runs, and can set up or redirect the session first. This happens only while the response
 * is uncommitted. The first step tries to log in from a Hub token in the Authorization header. If
 * there is no such login and the Referer ends in "setUp", the session is left alone. Otherwise, a
 * session with no "SessionOrigin" field, with ring config enabled, gets that field set and a login
 * redirect. When a redirect is written, the chain is skipped.
 */
package jetbrains.youtrack.webapp.filters

import com.intellij.hub.auth.OAuthException

import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.charisma.main.securityNavigator
import jetbrains.charisma.persistent.authenticationManager
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.mps.webr.runtime.requestProcessor.JsResponseFactory
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.config.ringConfig

import webr.framework.controller.BaseApplication
import webr.framework.runtime.response.JsCommandResponse
import webr.framework.runtime.response.JsCompositeCommandResponse

class WebrSessionAuthenticationFilter : FilterAdapter() {

    override fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        var redirected = false
        val committed = response.isCommitted
        var prevSessionOrigin: Any? = null
        if (!committed) {
            val pathInfo = request.pathInfo
            if (pathInfo.startsWith("/issue/") || pathInfo.startsWith("/issues/") ||
                    pathInfo.startsWith("/_persistent/") || pathInfo.startsWith("/_events") ||
                    pathInfo.startsWith("/newIssue")) {
                // Captured before restoring so the error log below can show the origin both before
                // and after this filter touched the session.
                prevSessionOrigin = BaseApplication.getSessionField("SessionOrigin")
                baseApplicationContext(request, response) {
                    redirected = tryToRestoreSession(request, response, pathInfo)
                }

            }
        }

        // A redirect response was already written by tryToRestoreSession, so passing the request
        // on would write to it a second time.
        if (!redirected) {
            try {
                chain.doFilter(request, response)
            } catch (e: IllegalArgumentException) {
                logger.error { "Error on response handling, was committed: $committed, session origin: ${BaseApplication.getSessionField("SessionOrigin")}, " +
                        "prev session origin: $prevSessionOrigin, auth token present: ${request.getHeader("Authorization") != null}, " +
                        "path info: ${request.pathInfo}" }
                throw e
            }
        }
    }

    private fun tryToRestoreSession(request: HttpServletRequest, response: HttpServletResponse, pathInfo: String): Boolean {
        var redirected = false
        // The early return below leaves only this transactional block, so redirected stays false.
        DnqUtils.getTransientStore().transactional {
            val referer = request.getHeader("Referer")
            // not authenticated by a Hub token and referred from a "setUp" page: leave the session as it is
            if (!authenticateByHubToken(request) && referer != null && referer.endsWith("setUp")) {
                return@transactional
            }
            if (BaseApplication.getSessionField("SessionOrigin") == null && ringConfig.isEnabled) {

                // Event requests are redirected only when they are XMLHttpRequests and the factory
                // is a JsResponseFactory. In every other case they pass through, though
                // SessionOrigin may already be set.
                if (pathInfo.startsWith("/_events")) {
                    if (ResponseFactory.isXMLHttpRequest()) {
                        BaseApplication.setSessionField("SessionOrigin", "Redirect to /oauth for events")
                        val compositeCommand = JsCompositeCommandResponse()
                        val factory = ResponseFactory.getInstance() as? JsResponseFactory
                        if (factory != null) {
                            // Falls back to "/issues" when the request has no Referer.
                            val returnUrl = authenticationManager.login.returnTo(request.getHeader("Referer") ?: "/issues")
                            compositeCommand.addCommand(factory.getRedirectResponse(returnUrl.gateway().url()) as JsCommandResponse)
                            compositeCommand.doAction(response)
                            redirected = true
                        }
                    }
                } else {
                    BaseApplication.setSessionField("SessionOrigin", "Redirect to /oauth")
                    securityNavigator.getRedirectToLoginAction().doAction(response)
                    redirected = true
                }
            }
        }
        return redirected
    }

    /**
     * Returns true only when the header resolves to a user, who is then logged in. A missing
     * header, an unresolved user or an OAuthException all give false.
     */
    private fun authenticateByHubToken(req: HttpServletRequest): Boolean {
        val authHeaderValue = req.getHeader("Authorization")
        if (authHeaderValue != null) {
            try {
                val resolvedUser = hubUuidResolver.resolveUserByAuthHeader(authHeaderValue)
                if (resolvedUser != null) {
                    BaseApplication.setSessionField("SessionOrigin", "Hub token")
                    securityNavigator.login(resolvedUser, false)
                    return true
                }
            } catch (e: OAuthException) {
                // Uses the OAuth error's developer message when present, otherwise the exception's
                // simple class name.
                logger.warn { "Got invalid Hub authentication token: ${if (e.oAuthError == null) e.javaClass.simpleName else e.oAuthError.developerMessage}" }
            }
        }
        return false
    }
}
