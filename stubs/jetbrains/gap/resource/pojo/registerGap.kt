// Stand-in for the gap REST framework: JSON for POJO resources.
package jetbrains.gap.resource.pojo

import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.server.ResourceConfig

fun registerGap(config: ResourceConfig) {
    config.register(JacksonFeature::class.java)
}
