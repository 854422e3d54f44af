/*
 * Counts HTTP session creation and destruction in the sessionsCreated and sessionsDestroyed
 * counters. A bean container is weakly captured when a session is created. On destruction, that
 * container is installed as the local bean container while the counter is incremented, and the
 * previous container is restored afterwards.
 */
package jetbrains.youtrack.webapp.listeners

import java.lang.ref.WeakReference

import javax.servlet.http.HttpSessionEvent
import javax.servlet.http.HttpSessionListener

import jetbrains.youtrack.maintenance.jmx.sessionsCreated
import jetbrains.youtrack.maintenance.jmx.sessionsDestroyed

import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

class CountingSessionListener : HttpSessionListener {
    var container: WeakReference<BeanContainer>? = null

    override fun sessionCreated(se: HttpSessionEvent?) {
        // Captures again whenever the weak reference was never set or has been cleared.
        if (container?.get() == null) {
            container = WeakReference(WebLocalScope.getContainer())
        }
        sessionsCreated.incrementAndGet()
    }

    override fun sessionDestroyed(se: HttpSessionEvent?) {
        // If the container has been collected, the destruction is not counted.
        container?.get()?.let { container ->
            val oldContainer = WebLocalScope.getContainerDontCreate()
            try {
                try {
                    WebLocalScope.setLocalBeanContainer(container)
                    sessionsDestroyed.incrementAndGet()
                } catch (e: IllegalStateException) {
                    // ignored
                }
            } finally {
                // Puts back whatever container this thread had before, or clears it if it had
                // none.
                if (oldContainer != null) {
                    WebLocalScope.setLocalBeanContainer(oldContainer)
                } else {
                    WebLocalScope.removeLocalBeanContainer()
                }
            }
        }
    }

}
