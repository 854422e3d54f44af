// Stand-in for the entity store's typed wrappers.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity

open class XdEntity(val entity: Entity)

inline fun <reified T : XdEntity> Entity.toXd(): T = T::class.java.getConstructor(Entity::class.java).newInstance(this)
