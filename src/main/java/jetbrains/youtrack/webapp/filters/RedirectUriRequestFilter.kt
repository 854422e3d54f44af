/*
 * Before handing each servlet request down the chain, registers the redirect URI for it when Ring
 * integration is enabled, inside a transient-store transaction.
 */
package jetbrains.youtrack.webapp.filters

import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.ring.rest.redirectUriRegistry

class RedirectUriRequestFilter : FilterAdapter() {
    override fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        DnqUtils.getTransientStore().transactional {
            if (ringConfig.isEnabled) {
                redirectUriRegistry.ensureRedirectUriExists(request)
            }
        }
        // The chain continues whether or not Ring is enabled.
        chain.doFilter(request, response)
    }
}
