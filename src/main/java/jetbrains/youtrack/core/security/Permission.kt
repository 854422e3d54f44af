/*
 * Permission names, matched by name against a user's comma-separated permissions property.
 */
package jetbrains.youtrack.core.security

enum class Permission {
    READ_PROJECT, READ_ISSUE, CREATE_ISSUE, ADMIN_READ_APP, ADMIN_UPDATE_APP, READ_PROFILE
}
