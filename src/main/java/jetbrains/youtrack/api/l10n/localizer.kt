/*
 * Looks up a message by its key in the messages resource bundle.
 */
package jetbrains.youtrack.api.l10n

import java.util.ResourceBundle

object localizer {
    fun localizedMsg(key: String): String = ResourceBundle.getBundle("messages").getString(key)
}
