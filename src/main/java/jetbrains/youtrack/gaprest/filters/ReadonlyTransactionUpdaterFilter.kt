/*
 * Marks the transient store read-only while a GET or HEAD request runs. Once the response phase is
 * reached, it sets the store writable again.
 */
package jetbrains.youtrack.gaprest.filters

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.container.PreMatching

import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/** GET and HEAD requests may not write to the store. */
@PreMatching
class ReadonlyTransactionUpdaterFilter : ContainerRequestFilter, ContainerResponseFilter {
    override fun filter(request: ContainerRequestContext) {
        // Method names are compared exactly, so POST, PUT, DELETE and OPTIONS all leave the store
        // writable.
        DnqUtils.getTransientStore().setReadonly(request.method == "GET" || request.method == "HEAD")
    }

    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) {
        // The flag is reset for every method, not only GET and HEAD, so the response phase always
        // sees a writable store.
        DnqUtils.getTransientStore().setReadonly(false)
    }
}
