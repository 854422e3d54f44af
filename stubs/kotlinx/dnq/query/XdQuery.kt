// Stand-in for the entity store's queries.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity

class XdQuery<T : XdEntity>(val entities: List<Entity>)

val XdQuery<*>.isEmpty: Boolean get() = entities.isEmpty()
