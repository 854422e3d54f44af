/*
 * Adds an allow-all-origins header to a response only when the current thread has set
 * ALLOW_ALL_ORIGINS.
 */
package jetbrains.youtrack.rest.filters

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter

import org.springframework.stereotype.Service

/** Allows all origins for the requests that RESTLoginRequestFilter marks. */
@Service
class YouTrackCORSContainerResponseFilter : ContainerResponseFilter {
    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) {
        // An unset value is null and fails the comparison with true, so no header is added.
        if (ALLOW_ALL_ORIGINS.get() == true) {
            response.headers.add("Access-Control-Allow-Origin", "*")
        }
    }

    companion object {
        /**
         * The flag is per thread: whoever sets it must clear it, or a later request on the same
         * thread inherits it.
         */
        val ALLOW_ALL_ORIGINS = ThreadLocal<Boolean>()
    }
}
