/*
 * Registers a Jersey filter that binds the servlet request, response and context to
 * BaseApplication for the span of a REST call. The filter runs before resource matching and just
 * ahead of authentication filters. Because of this, code that reads BaseApplication.getRequest
 * during login, such as SecurityUtil.getForwardedUrl, finds the request already bound. The
 * response side of the filter unbinds all three objects once the resource has produced its
 * response.
 */
package jetbrains.youtrack.gaprest

import javax.annotation.Priority
import javax.servlet.ServletContext
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.Priorities
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.container.PreMatching
import javax.ws.rs.core.Context

import org.glassfish.jersey.server.ResourceConfig
import org.springframework.stereotype.Service

import webr.framework.controller.BaseApplication

@Service("gapInit")
class GapInit {
    fun invoke(config: ResourceConfig) {
        config.register(BaseApplicationFilter())
    }

    /** Binds the servlet request, response and context to BaseApplication ahead of the login filter, and unbinds them. */
    @PreMatching
    @Priority(Priorities.AUTHENTICATION - 1)
    class BaseApplicationFilter : ContainerRequestFilter, ContainerResponseFilter {
        @Context
        lateinit var request: HttpServletRequest

        @Context
        lateinit var response: HttpServletResponse

        @Context
        lateinit var context: ServletContext

        /**
         * Priorities.AUTHENTICATION - 1 is a smaller number, and JAX-RS runs request filters in
         * ascending priority. All three objects are therefore bound before any authentication
         * filter runs.
         */
        override fun filter(requestContext: ContainerRequestContext) {
            BaseApplication.setRequest(request)
            BaseApplication.setResponse(response)
            BaseApplication.setServletContext(context)
        }

        override fun filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext) {
            BaseApplication.setRequest(null)
            BaseApplication.setResponse(null)
            BaseApplication.setServletContext(null)
        }
    }
}
