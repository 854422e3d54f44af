/*
 * Exposes the process-wide counters sessionsCreated and sessionsDestroyed as the read-only JMX
 * attributes Created and Destroyed of jetbrains.youtrack:type=Sessions. Each query reads the
 * counters afresh.
 */
package jetbrains.youtrack.maintenance.jmx

import java.util.concurrent.atomic.AtomicInteger

import org.springframework.context.annotation.EnableMBeanExport
import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component

/**
 * The counters are top-level and atomic, so any thread can increment them without a lock.
 */
val sessionsCreated = AtomicInteger()
val sessionsDestroyed = AtomicInteger()

/** The session counters over JMX, while the application runs. */
@Component
@EnableMBeanExport
@ManagedResource(objectName = "jetbrains.youtrack:type=Sessions")
class SessionsMBean {
    @get:ManagedAttribute
    val created: Int get() = sessionsCreated.get()

    @get:ManagedAttribute
    val destroyed: Int get() = sessionsDestroyed.get()
}
