// Stand-in for the sign-in service: resolves the tokens listed in the file named by -Dhub.tokens ("token=userId"), and records redirect URIs.
package com.intellij.hub

import java.io.File
import java.util.Properties

import com.intellij.hub.auth.OAuthError
import com.intellij.hub.auth.OAuthException

object HubService {
    private val redirectUris = HashSet<String>()

    fun resolveToken(token: String): String {
        val tokens = Properties()
        System.getProperty("hub.tokens")?.let { path -> File(path).inputStream().use { tokens.load(it) } }
        return tokens.getProperty(token) ?: throw OAuthException(OAuthError("Unknown token"))
    }

    fun addRedirectUri(uri: String) = synchronized(redirectUris) { redirectUris.add(uri) }
}
