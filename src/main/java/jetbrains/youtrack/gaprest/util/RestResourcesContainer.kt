/*
 * Returns every Spring bean whose class carries the JAX-RS Path annotation, without the bean
 * names.
 */
package jetbrains.youtrack.gaprest.util

import javax.ws.rs.Path

import org.springframework.context.ApplicationContext
import org.springframework.stereotype.Service

@Service("resourcesContainer")
class RestResourcesContainer(private val context: ApplicationContext) {
    fun getResources(): Collection<Any> = context.getBeansWithAnnotation(Path::class.java).values
}
