/*
 * Serves robots.txt through Jetty's default servlet and also acts as an application entry point.
 * Its init boots YouTrack and Spring while the servlet context is published globally and in the
 * MDC, then restores the previous context, the MDC keys and the thread name. Each resource lookup
 * picks one of three robots files, based on whether the guest is banned and on the hosting mode,
 * inside a transient-store transaction.
 */
package jetbrains.youtrack.webapp.servlets

import jetbrains.charisma.main.YouTrackInit
import jetbrains.charisma.persistent.security
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.gaprest.SpringInitializer
import jetbrains.youtrack.gaprest.startInitLogging

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd

import mu.KLogging

import org.apache.log4j.MDC
import org.eclipse.jetty.servlet.DefaultServlet
import org.eclipse.jetty.util.resource.Resource

import webr.framework.controller.BaseApplication
import webr.framework.controller.WebLocalScope

class RobotsTxtServlet : DefaultServlet() {
  companion object: KLogging()

  override fun init() {
    super.init()
    startInitLogging()
    val oldContext = BaseApplication.getServletContext()
    BaseApplication.setServletContext(servletContext)
    MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, servletContext)
    MDC.put("domain", servletContext.getInitParameter("domain"))
    MDC.put("requestId", "")
    logger.info("Start initializing application from robots servlet")
    val prevName = Thread.currentThread().name
    try {
      Thread.currentThread().name = "init servlet"
      YouTrackInit.startInit(servletContext)

      SpringInitializer.init()
      logger.info("Application initialized")
    } catch (t: Throwable) {
      logger.error("Failed to init application from robots servlet", t)
      // Releases the locator's local state, then rethrows so that servlet initialization fails.
      ServiceLocator.closeLocal()
      throw t;
    } finally {
      BaseApplication.setServletContext(oldContext)
      MDC.remove(WebLocalScope.MDC_SERVLET_CONTEXT_KEY)
      MDC.remove("domain")
      MDC.remove("requestId")
      Thread.currentThread().name  = prevName
    }
  }

  override fun getResource(pathInContext: String?): Resource {
    val resourceName = DnqUtils.getTransientStore().transactional {
      val guest = security.guest.toXd<XdUser>()
      // Example: a banned guest gets /robots.txt.deny even on a hosted instance, because the ban
      // check is evaluated first.
      when {
        guest.banned -> "/robots.txt.deny"
        ConfigurationUtil.isYoutrackHosted -> "/robots.txt.cloud"
        else -> "/robots.txt"
      }
    }

    // DefaultServlet resolves the chosen name against its own resource base.
    return super.getResource(resourceName)
  }
}
