/*
 * Decides, for GET requests, whether a page should be served by the new UI by forwarding to
 * "/static" instead of continuing the chain. New-issue pages follow a per-group feature flag;
 * single-issue pages follow the logged-in user's profile setting. Both checks run inside
 * baseApplicationContext and a transient-store transaction.
 */
package jetbrains.youtrack.webapp.filters

import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.charisma.maintenance.featureFlags.base.PerGroupFeatureFlag
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.charisma.service.userProfileService
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.springframework.configuration.runtime.ServiceLocator

open class NewUIFilter : FilterAdapter() {

    /**
     * Looked up from the ServiceLocator on every access, not cached.
     */
    val createFlag: PerGroupFeatureFlag
        get() {
            return ServiceLocator.getBean("newCreateIssueScreenFeatureFlag") as PerGroupFeatureFlag
        }

    /**
     * False when nobody is logged in.
     */
    val useNewFSI: Boolean
        get() = loggedInUserOrNull?.let {
            userProfileService.getDisplayUserProfile(it).isUseNewFsi
        } ?: false

    override fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        // A committed response can no longer be forwarded, so it simply passes down the chain.
        if (!response.isCommitted) {
            val pathInfo = request.pathInfo
            // set when the request should be served by the new UI
            var forwardToStatic = false
            if (request.method == "GET") {
                if (pathInfo.startsWith("/newIssue")) {
                    baseApplicationContext(request, response) {
                        DnqUtils.getTransientStore().transactional {
                            forwardToStatic = createFlag.isEnabled
                        }
                    }
                }
                // "/issue/X-1" qualifies but "/issues" does not; an omitRedirect parameter with
                // any value keeps the old page.
                if (pathInfo.startsWith("/issue") && !pathInfo.startsWith("/issues")
                        && request.getParameter("omitRedirect") == null) {
                    baseApplicationContext(request, response) {
                        DnqUtils.getTransientStore().transactional {
                            forwardToStatic = useNewFSI
                        }
                    }
                }
            }
            if (forwardToStatic) {
                // Returning skips chain.doFilter, so later filters and the original target never
                // see this request.
                request.getRequestDispatcher("/static").forward(request, response)
                return
            }
        }
        chain.doFilter(request, response)
    }
}
