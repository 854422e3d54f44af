// Stand-in for the sign-in service's OAuth errors.
package com.intellij.hub.auth

class OAuthError(val developerMessage: String)

class OAuthException(val oAuthError: OAuthError?) : Exception(oAuthError?.developerMessage)
