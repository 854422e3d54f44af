// Stand-in for the web framework's web-local scope: one bean container per web application, which a thread may override.
package webr.framework.controller

import javax.servlet.ServletContext

import org.apache.log4j.MDC

class BeanContainer

object WebLocalScope {
    const val MDC_SERVLET_CONTEXT_KEY = "servletContext"
    private val CONTAINER_ATTRIBUTE = BeanContainer::class.java.name
    private val local = ThreadLocal<BeanContainer?>()

    private val servletContext: ServletContext?
        get() = MDC.get(MDC_SERVLET_CONTEXT_KEY) as? ServletContext ?: BaseApplication.getServletContext()

    fun getContainerDontCreate(): BeanContainer? =
            local.get() ?: servletContext?.getAttribute(CONTAINER_ATTRIBUTE) as? BeanContainer

    fun getContainer(): BeanContainer = getContainerDontCreate() ?: synchronized(this) {
        val context = servletContext ?: throw IllegalStateException("No web application on this thread")
        context.getAttribute(CONTAINER_ATTRIBUTE) as? BeanContainer
                ?: BeanContainer().also { context.setAttribute(CONTAINER_ATTRIBUTE, it) }
    }

    fun setLocalBeanContainer(container: BeanContainer) = local.set(container)
    fun removeLocalBeanContainer() = local.remove()
}
