// Stand-in for the entity store's entity: typed, with string properties; a value "@Type.id" links to another entity.
package jetbrains.exodus.entitystore

import jetbrains.teamsys.dnq.runtime.util.TransientEntityStore

class Entity(private val store: TransientEntityStore, val type: String, val id: String) {
    private val properties = HashMap<String, String>()

    fun getProperty(name: String): String? = properties[name]

    fun setProperty(name: String, value: String?) {
        store.checkWritable()
        if (value == null) properties.remove(name) else properties[name] = value
    }

    fun getLink(name: String): Entity? = getProperty(name)?.takeIf { it.startsWith("@") }?.let { store.find(it.substring(1)) }
}
