/*
 * Carries the login and the plain password that authenticationManager.authorize checks.
 */
package jetbrains.charisma.authentication

class LoginContext(val login: String, val password: String)
