/*
 * Gives every Spring bean that is a JAX-RS request filter, and separately every one that is a
 * response filter, without the bean names. A bean that implements both interfaces appears in both
 * collections.
 */
package jetbrains.youtrack.gaprest.filters

import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseFilter

import org.springframework.context.ApplicationContext
import org.springframework.stereotype.Service

@Service("jerseyRestFiltersContainer")
class JerseyFiltersContainer(private val context: ApplicationContext) {
    fun getRequestFilters(): Collection<ContainerRequestFilter>? = context.getBeansOfType(ContainerRequestFilter::class.java).values

    fun getResponseFilters(): Collection<ContainerResponseFilter>? = context.getBeansOfType(ContainerResponseFilter::class.java).values
}
