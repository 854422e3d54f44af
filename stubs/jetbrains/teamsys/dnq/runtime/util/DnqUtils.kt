// Stand-in for the entity store: in memory, loaded once from a properties file of "Type.id.property=value" lines.
package jetbrains.teamsys.dnq.runtime.util

import java.io.File
import java.util.Properties

import jetbrains.exodus.entitystore.Entity

class TransientEntityStore(data: Properties) {
    private val entities = LinkedHashMap<String, Entity>()
    private val readonly = ThreadLocal<Boolean>()

    init {
        data.stringPropertyNames().sorted().forEach { key ->
            val (type, id, property) = key.split(".", limit = 3)
            entities.getOrPut("$type.$id") { Entity(this, type, id) }.setProperty(property, data.getProperty(key))
        }
    }

    /**
     * In this stub the block is only serialized, so writes made before an exception stay in place,
     * unlike the real store's transactional, which aborts the transaction when the block throws.
     */
    fun <T> transactional(block: () -> T): T = synchronized(this) { block() }

    /** Marks this thread's transactions read-only: writes then throw IllegalStateException. */
    fun setReadonly(value: Boolean) = readonly.set(value)

    fun checkWritable() = check(readonly.get() != true) { "The transaction is read-only" }

    fun find(key: String): Entity? = entities[key]

    fun findAll(type: String): List<Entity> = synchronized(this) { entities.values.filter { it.type == type } }

    fun findFirst(type: String, property: String, value: String): Entity? = findAll(type).firstOrNull { it.getProperty(property) == value }

    fun newEntity(type: String): Entity = synchronized(this) {
        checkWritable()
        val id = generateSequence(entities.size) { it + 1 }.first { "$type.$it" !in entities }
        Entity(this, type, id.toString()).also { entities["$type.$id"] = it }
    }
}

object DnqUtils {
    private val store by lazy {
        val data = Properties()
        val location = System.getProperty("database.location")
        (if (location != null) File(location).inputStream() else DnqUtils::class.java.getResourceAsStream("/database.properties")!!)
                .use { data.load(it) }
        TransientEntityStore(data)
    }

    fun getTransientStore() = store
}
