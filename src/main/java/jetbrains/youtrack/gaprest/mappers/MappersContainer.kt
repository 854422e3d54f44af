/*
 * Returns every ExceptionMapper bean in the Spring application context, without the bean names.
 */
package jetbrains.youtrack.gaprest.mappers

import javax.ws.rs.ext.ExceptionMapper

import org.springframework.context.ApplicationContext
import org.springframework.stereotype.Service

@Service("mappersContainer")
class MappersContainer(private val context: ApplicationContext) {
    fun getMappers(): Collection<ExceptionMapper<*>> = context.getBeansOfType(ExceptionMapper::class.java).values
}
