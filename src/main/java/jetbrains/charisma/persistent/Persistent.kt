/*
 * Keeps the logged-in user in the web session and authenticates users, either by login and
 * password or by a Hub bearer token. loggedInUserOrNull reads the session field that
 * securityNavigator.login writes, and loggedInUser and currentUser are two other views of that
 * same read. LoginUrl is immutable: returnTo and gateway each return a new copy, and url() renders
 * the final link.
 */
package jetbrains.charisma.persistent

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Optional

import com.intellij.hub.HubService

import jetbrains.charisma.authentication.LoginContext
import jetbrains.charisma.service.userService
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd

import webr.framework.controller.BaseApplication

/** The session field that holds the logged-in user. */
const val LOGGED_IN_USER_FIELD = "loggedInUser"

val loggedInUserOrNull: Entity? get() = BaseApplication.getSessionField(LOGGED_IN_USER_FIELD) as Entity?

val loggedInUser: Entity get() = loggedInUserOrNull ?: throw IllegalStateException("Nobody is logged in")

val currentUser: Optional<Entity> get() = Optional.ofNullable(loggedInUserOrNull)

val security = userService

object authenticationManager {
    val login get() = LoginUrl()

    /** The user with this login and password, unless banned. */
    fun authorize(context: LoginContext): Entity? {
        val hash = MessageDigest.getInstance("SHA-256").digest(context.password.toByteArray(StandardCharsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        return userService.findByLogin(context.login)
                ?.takeIf { it.getProperty("password") == hash && !it.toXd<XdUser>().banned }
    }

    /** The sign-in page: that of Hub, or of this application without one. */
    class LoginUrl(private val returnTo: String? = null, private val gateway: Boolean = false) {
        fun returnTo(url: String) = LoginUrl(url, gateway)

        fun gateway() = LoginUrl(returnTo, true)

        fun url() = (ringConfig.url ?: BaseApplication.getFullContextPath()) + "/auth/login?redirect_uri=" +
                URLEncoder.encode(returnTo ?: "", StandardCharsets.UTF_8) + if (gateway) "&gateway=true" else ""
    }
}

object hubUuidResolver {
    /** The user of a Hub token; OAuthException for a token that Hub does not know. */
    fun resolveUserByAuthHeader(header: String?): Entity? {
        // Null is returned when Hub is off, when there is no header, and for any scheme other than
        // Bearer, such as Basic.
        if (!ringConfig.isEnabled || header == null || !header.startsWith("Bearer ")) return null
        val ringId = HubService.resolveToken(header.substring("Bearer ".length))
        return DnqUtils.getTransientStore().findFirst("User", "ringId", ringId)
    }
}

object xdNotificationsConfig {
    /**
     * Each read looks up the single NotificationsConfig again and creates one if the store has
     * none, so the first access writes an entity.
     */
    private val entity: Entity
        get() = DnqUtils.getTransientStore().let { it.findAll("NotificationsConfig").firstOrNull() ?: it.newEntity("NotificationsConfig") }

    var baseUrl: String?
        get() = entity.getProperty("baseUrl")
        set(value) = entity.setProperty("baseUrl", value)
}
