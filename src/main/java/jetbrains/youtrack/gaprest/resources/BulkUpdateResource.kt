/*
 * Holds a collection of resources that is empty at first and replaced whole by each init call.
 */
package jetbrains.youtrack.gaprest.resources

import org.springframework.stereotype.Service

@Service("bulkUpdateResource")
class BulkUpdateResource {
    var resources: Collection<Any> = emptyList()

    fun init(resources: Collection<Any>) {
        this.resources = resources
    }
}
