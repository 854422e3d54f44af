/*
 * Thin wrappers over store entities. XdUser is banned only when its property is exactly "true",
 * and XdProject.all queries every Project entity.
 */
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery

class XdUser(entity: Entity) : XdEntity(entity) {
    val banned: Boolean get() = entity.getProperty("banned") == "true"
}

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object {
        fun all() = XdQuery<XdProject>(DnqUtils.getTransientStore().findAll("Project"))
    }
}
