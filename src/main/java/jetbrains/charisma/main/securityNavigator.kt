/*
 * Signs a user in by putting the user entity into the session. Also builds a redirect to the
 * sign-in page that leads back to the current URL.
 */
package jetbrains.charisma.main

import jetbrains.charisma.errors.SecurityUtil
import jetbrains.charisma.persistent.LOGGED_IN_USER_FIELD
import jetbrains.charisma.persistent.authenticationManager
import jetbrains.exodus.entitystore.Entity

import webr.framework.controller.BaseApplication
import webr.framework.controller.ControllerOperations
import webr.framework.runtime.response.ResponseAction

object securityNavigator {
    fun login(user: Entity, remember: Boolean) = BaseApplication.setSessionField(LOGGED_IN_USER_FIELD, user)

    /**
     * The return URL keeps the current query string, so the same request can be repeated after
     * signing in.
     */
    fun getRedirectToLoginAction(): ResponseAction =
            ControllerOperations.getRedirectResponseAction(authenticationManager.login.returnTo(SecurityUtil.getForwardedUrl()).url())
}
