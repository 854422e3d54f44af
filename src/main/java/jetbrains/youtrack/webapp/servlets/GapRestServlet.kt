/*
 * Builds the Jersey resource configuration for the REST API. After construction it boots the
 * Spring-backed application while this servlet context is published both globally and in the
 * logging MDC. It then runs the GapInit hook and registers multipart support, the container's
 * resources, its request and response filters and its mappers. Finally it adds a
 * read-only-transaction filter and the gap registration. The previous global servlet context and
 * the MDC keys are put back afterwards, even when initialization throws.
 */
package jetbrains.youtrack.webapp.servlets

import javax.annotation.PostConstruct
import javax.servlet.ServletContext
import javax.ws.rs.core.Context

import jetbrains.gap.resource.pojo.registerGap
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.gaprest.GapInit
import jetbrains.youtrack.gaprest.SpringInitializer
import jetbrains.youtrack.gaprest.startInitLogging
import jetbrains.youtrack.gaprest.filters.JerseyFiltersContainer
import jetbrains.youtrack.gaprest.filters.ReadonlyTransactionUpdaterFilter
import jetbrains.youtrack.gaprest.mappers.MappersContainer
import jetbrains.youtrack.gaprest.resources.BulkUpdateResource
import jetbrains.youtrack.gaprest.util.RestResourcesContainer

import org.apache.log4j.MDC
import org.glassfish.jersey.media.multipart.MultiPartFeature
import org.glassfish.jersey.server.ResourceConfig

import webr.framework.controller.BaseApplication
import webr.framework.controller.WebLocalScope

open class GapRestServlet : ResourceConfig() {

  @Context
  lateinit var context: ServletContext

  @PostConstruct
  fun init() {
    startInitLogging()
    // Saved so that the finally block can restore whichever context was global before this
    // initialization.
    val oldContext = BaseApplication.getServletContext()
    BaseApplication.setServletContext(context)
    MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, context)
    MDC.put("domain", context.getInitParameter("domain"))
    MDC.put("requestId", "")
    try {
      context.setAttribute("jetbrains.youtrack.initialization.started", Any())
      initApplication()

      val gapInit: GapInit = ServiceLocator.getBean("gapInit") as GapInit
      gapInit.invoke(this)

      val resources = ServiceLocator.getBean("resourcesContainer") as RestResourcesContainer
      val restFiltersContainer = ServiceLocator.getBean("jerseyRestFiltersContainer") as JerseyFiltersContainer
      val mappersContainer: MappersContainer = ServiceLocator.getBean("mappersContainer") as MappersContainer


      register(MultiPartFeature::class.java)

      resources.getResources().forEach {
        register(it)
      }

      (ServiceLocator.getBean("bulkUpdateResource") as BulkUpdateResource).init(resources.getResources())

      // Either filter list may be null, and then nothing is registered for it.
      restFiltersContainer.getRequestFilters()?.forEach {
        register(it)
      }

      restFiltersContainer.getResponseFilters()?.forEach {
        register(it)
      }

      mappersContainer.getMappers().forEach {
        register(it)
      }


      register(ReadonlyTransactionUpdaterFilter())
      registerGap(this)

    } finally {
      BaseApplication.setServletContext(oldContext)
      MDC.remove(WebLocalScope.MDC_SERVLET_CONTEXT_KEY)
      MDC.remove("domain")
      MDC.remove("requestId")
    }
  }

  private fun initApplication() {
    val prevName = Thread.currentThread().name
    try {
      // The thread carries this name only while Spring initializes, and the finally block restores
      // the previous name.
      Thread.currentThread().name = "init servlet"
      SpringInitializer.init()
    } catch (e: Throwable) {
      println("Application init failed")
      e.printStackTrace()
      // Releases the locator's local state and rethrows, so init stops before any registration
      // happens.
      ServiceLocator.closeLocal()
      throw e;
    } finally {
      Thread.currentThread().name = prevName
    }
  }
}
