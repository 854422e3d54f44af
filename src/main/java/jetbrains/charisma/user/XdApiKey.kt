/*
 * Wraps an ApiKey entity. owner follows its owner link and fails when that link is unset.
 */
package jetbrains.charisma.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

class XdApiKey(entity: Entity) : XdEntity(entity) {
    val owner: XdUser get() = entity.getLink("owner")!!.toXd()
}
