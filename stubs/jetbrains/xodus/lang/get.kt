// Stand-in for the entity store's property accessor.
package jetbrains.xodus.lang

import jetbrains.exodus.entitystore.Entity

operator fun Entity.get(name: String) = getProperty(name)
