/*
 * Finds the ApiKey entity whose key property equals the given key, or returns null.
 */
package jetbrains.charisma.user.apiKey

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

object ApiKeyImpl {
    fun find(key: String): Entity? = DnqUtils.getTransientStore().findFirst("ApiKey", "key", key)
}
