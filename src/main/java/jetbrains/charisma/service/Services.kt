/*
 * Finds users by login in the transient store and reads the new-UI flag of a user's display
 * profile.
 */
package jetbrains.charisma.service

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

object userService {
    /**
     * Throws when no user with the login guest exists.
     */
    val guest: Entity get() = findByLogin("guest")!!

    fun findByLogin(login: String) = DnqUtils.getTransientStore().findFirst("User", "login", login)
}

class DisplayUserProfile(val isUseNewFsi: Boolean)

object userProfileService {
    fun getDisplayUserProfile(user: Entity) = DisplayUserProfile(user.getProperty("useNewFsi") == "true")
}
