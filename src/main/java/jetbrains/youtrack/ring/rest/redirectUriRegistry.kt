package jetbrains.youtrack.ring.rest

import javax.servlet.http.HttpServletRequest

import com.intellij.hub.HubService

import mu.KLogging

object redirectUriRegistry : KLogging() {
    /** Registers the OAuth redirect URI of the base URL the request came to. */
    fun ensureRedirectUriExists(request: HttpServletRequest) {
        val port = if (request.serverPort == (if (request.isSecure) 443 else 80)) "" else ":${request.serverPort}"
        val uri = "${request.scheme}://${request.serverName}$port${request.contextPath}/oauth"
        // Logs only when HubService reports the URI as newly added.
        if (HubService.addRedirectUri(uri)) {
            logger.info("Registered redirect URI $uri")
        }
    }
}
