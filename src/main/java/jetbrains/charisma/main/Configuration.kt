package jetbrains.charisma.main

/** Settings are the system properties, given as -D options at start. */
object ConfigurationParameter {
    /**
     * Read on every call, so a property changed at run time takes effect at once.
     */
    fun getParameter(name: String): String? = System.getProperty(name)
}

object ConfigurationUtil {
    /**
     * Only the exact string "true" counts; unset, "TRUE" or "yes" all read as false.
     */
    val isYoutrackHosted: Boolean
        get() = ConfigurationParameter.getParameter("jetbrains.youtrack.hosted") == "true"
}

class CharismaPrincipalManagerImpl {
    companion object {
        const val INTERNAL_LOGIN = "<internal>"
        const val USERNAME_KEY = "username"
    }
}
