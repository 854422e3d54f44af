package jetbrains.youtrack.config

import jetbrains.charisma.main.ConfigurationParameter

/** Hub settings: Hub is enabled when its URL is set. */
object ringConfig {
    val url: String? get() = ConfigurationParameter.getParameter("jetbrains.youtrack.hub.url")

    /**
     * Hub counts as on whenever the URL property is set at all.
     */
    val isEnabled: Boolean get() = url != null

    /**
     * Read apart from the URL, so it can be "true" while Hub is off.
     */
    fun hasEmbeddedHub() = ConfigurationParameter.getParameter("jetbrains.youtrack.hub.embedded") == "true"
}
