/*
 * Authenticates each REST request before resource matching and logs the resolved user in through
 * securityNavigator. It tries an API key from a header or query parameter, then a Hub token, then
 * Basic credentials, and finally the guest account. The API key and Hub token paths are exclusive,
 * so Hub tokens are tried only when no API key is supplied. Each later stage runs only while
 * `user` is still null, and each stage has its own transient-store transaction. On every call it
 * also passes a cross-origin flag to YouTrackCORSContainerResponseFilter.
 */
package jetbrains.youtrack.webapp.filters

import com.intellij.hub.auth.OAuthException

import java.nio.charset.StandardCharsets
import java.util.Base64

import javax.ws.rs.NotAuthorizedException
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.PreMatching

import jetbrains.charisma.authentication.LoginContext
import jetbrains.charisma.main.securityNavigator
import jetbrains.charisma.persistent.authenticationManager
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.service.userService
import jetbrains.charisma.user.XdApiKey
import jetbrains.charisma.user.apiKey.ApiKeyImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.rest.filters.YouTrackCORSContainerResponseFilter

import kotlinx.dnq.toXd

import mu.KLogging

import org.springframework.stereotype.Service

import webr.framework.controller.BaseApplication

@Service("restLoginFilter")
@PreMatching
class RESTLoginRequestFilter : ContainerRequestFilter {
    override fun filter(req: ContainerRequestContext?) {
        var allowAllOrigins = false
        // A null context or an OPTIONS request skips authentication, so allowAllOrigins stays
        // false for it.
        if (req != null && req.method != "OPTIONS") {
            val apiKey = getApiKey(req)
            var user: XdUser? = null

            val authHeader = req.getHeaderString(AUTHORIZATION_HEADER)
            // A supplied key never falls through to the other stages: a wrong path or an unknown
            // key throws instead.
            if (apiKey != null) {
                DnqUtils.getTransientStore().transactional {
                    // API keys are only accepted for VCS hook requests
                    val path = req.uriInfo.path
                    // The path check is case-insensitive, so "VcsHooksReceiver/push" passes, while
                    // "issues" is rejected even with a valid key.
                    if (path.isNullOrBlank() || !path.startsWith("vcshooksreceiver", true)) {
                        throw ForbiddenException(localizer.localizedMsg("YouTrackCorsContainerResponseFilter.An_API_key_can_only_be_used_for_VCS_hooks"))
                    }
                    val entity = ApiKeyImpl.find(apiKey)
                    if (entity != null) {
                        val apiKeyXd : XdApiKey = entity.toXd()
                        user = apiKeyXd.owner

                        BaseApplication.setSessionField("SessionOrigin", "API key")
                        allowAllOrigins = true
                    } else {
                        throw ForbiddenException(localizer.localizedMsg("RESTLoginRequestFilter.Unknown_api_key"))
                    }
                }
            } else {
                try {
                    // A null result leaves user null, so the Basic stage below can still read the
                    // same header.
                    hubUuidResolver.resolveUserByAuthHeader(authHeader)?.let { entity ->
                        DnqUtils.getTransientStore().transactional {
                            user = entity.toXd()
                            BaseApplication.setSessionField("SessionOrigin", "Hub token")
                            // Hub tokens allow all origins only when the Hub is not embedded.
                            if (!ringConfig.hasEmbeddedHub()) {
                                allowAllOrigins = true
                            }
                        }
                    }
                } catch (e: OAuthException) {
                    // If no OAuth error detail is present, the message falls back to the exception
                    // class name. An invalid token ends the request here instead of falling back
                    // to Basic or guest.
                    val errorMessage = "Got invalid Hub authentication token. Error: ${if (e.oAuthError == null) e.javaClass.simpleName else e.oAuthError.developerMessage}"
                    logger.warn(errorMessage)
                    throw NotAuthorizedException(errorMessage)
                }
            }
            DnqUtils.getTransientStore().transactional {
                if (user == null && authHeader != null && authHeader.startsWith("Basic ")) {
                    val encoded = authHeader.substring("Basic ".length)
                    val decoded = try {
                        String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8)
                    } catch (e: IllegalArgumentException) {
                        ""
                    }
                    // the password itself may contain ':'
                    val values = decoded.split(":", limit = 2)
                    // A value that is not Base64, or decodes without ':', has no password part and is
                    // silently ignored rather than rejected.
                    if (values.size == 2) {
                        // For example, "alice:a:b" splits into login "alice" and password "a:b".
                        val loginContext = LoginContext(values.first(), values.last())
                        // A null result from authorize leaves user null, so the guest fallback
                        // below still applies.
                        authenticationManager.authorize(loginContext)?.let {
                            user = it.toXd()
                        }
                    }
                }
            }
            DnqUtils.getTransientStore().transactional {
                // The guest is used only when no credentials produced a user and no user is
                // already current. A banned guest yields null, and then no login happens.
                if (user == null && !currentUser.isPresent) {
                    user = getDefaultUser()?.toXd()
                }

                user?.let {
                    securityNavigator.login(it.entity, false)
                }
            }
        }
        // This is set on every call, including skipped requests, so the CORS filter sees this
        // request's decision.
        YouTrackCORSContainerResponseFilter.ALLOW_ALL_ORIGINS.set(allowAllOrigins)
        logger.debug {
            // The apiKey query parameter is dropped from the logged URI, as the key headers are below.
            StringBuilder("Rest request: ").append(req?.uriInfo?.requestUriBuilder?.replaceQueryParam(API_KEY_PARAM)?.build()).apply {
                // Headers are logged only at trace level, with the Authorization and API key
                // headers removed regardless of case.
                if (logger.isTraceEnabled) {
                    appendln().append(req?.headers?.filterKeys {
                        !it.equals(AUTHORIZATION_HEADER, true) && !it.equals(API_KEY_HEADER, true)
                    })
                }
            }.toString()
        }
    }

    /**
     * Returns the guest user's entity, or null when the guest is banned.
     */
    private fun getDefaultUser(): Entity? =
        userService.guest.toXd<XdUser>().let { xdUser ->
            if (xdUser.banned) null else xdUser.entity
        }

    companion object : KLogging() {
        const val AUTHORIZATION_HEADER = "Authorization"
        private const val API_KEY_HEADER = "X-YouTrack-ApiKey"
        private const val API_KEY_PARAM = "apiKey"

        /**
         * The header wins over the apiKey query parameter, and null means neither is present.
         */
        private fun getApiKey(req: ContainerRequestContext) =
                req.getHeaderString(API_KEY_HEADER) ?: req.uriInfo.queryParameters.getFirst(API_KEY_PARAM)
    }
}
