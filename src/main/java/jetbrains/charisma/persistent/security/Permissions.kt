package jetbrains.charisma.persistent.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission

/** The user's "permissions" property is a comma-separated list of Permission names. */
fun Entity.hasPermission(permission: Permission) =
        getProperty("permissions").orEmpty().split(",").any { it.trim() == permission.name }
