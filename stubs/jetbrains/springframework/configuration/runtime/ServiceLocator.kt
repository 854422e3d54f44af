// Stand-in for the Spring service locator: holds the application's Spring context.
package jetbrains.springframework.configuration.runtime

import org.springframework.context.ConfigurableApplicationContext

object ServiceLocator {
    @Volatile
    private var context: ConfigurableApplicationContext? = null

    fun setApplicationContext(value: ConfigurableApplicationContext) {
        context = value
    }

    fun getBean(name: String): Any = context!!.getBean(name)

    fun isInited() = context != null

    fun closeLocal() {
        context?.close()
        context = null
    }
}
