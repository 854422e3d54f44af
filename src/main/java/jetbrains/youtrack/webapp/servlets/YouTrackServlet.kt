/*
 * Main web servlet that boots YouTrack and Spring before the base MainServlet initializes,
 * restoring the thread name afterwards and releasing the locator's local state if booting fails.
 * Its last-modified time for resource bundle, resources, classpath and translation URLs is the
 * application release date. All other URLs fall back to the base servlet's value.
 */
package jetbrains.youtrack.webapp.servlets

import javax.servlet.ServletException
import javax.servlet.http.HttpServletRequest

import jetbrains.charisma.main.YouTrackInit
import jetbrains.charisma.main.applicationReleaseDateManager
import jetbrains.mps.webr.runtime.servlet.MainServlet
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.gaprest.SpringInitializer
import jetbrains.youtrack.gaprest.startInitLogging
import jetbrains.youtrack.webapp.listeners.MdcWebrListener

import mu.KLogging

open class YouTrackServlet : MainServlet() {

  private val cacheableLocations = listOf(
    "_resourceBundle",
    "_resources",
    "_classpath",
    "rest/translations/"
  )

  companion object : KLogging()

  @Throws(ServletException::class)
  override fun init() {
    startInitLogging()
    val prevName = Thread.currentThread().name
    try {
      YouTrackInit.startInit(servletContext)
      initApplication()
    } finally {
      Thread.currentThread().name = prevName
    }
  }

  fun initApplication() {
    addListener(MdcWebrListener())

    // startInit and endInit bracket both the Spring and the base initialization, and endInit runs
    // even on failure.
    startInit()

    try {
      SpringInitializer.init()
      super.init()
    } catch (t: Throwable) {
      logger.error(t) { "Can't init servlet" }
      ServiceLocator.closeLocal()
      throw t
    } finally {
      endInit()
    }

    logger.debug { "Application inited" }
  }

  override fun destroy() {}

  override fun getIndexUri(): Nothing? = null

  override fun getLastModified(req: HttpServletRequest): Long {
    // cacheable locations report the application release date as their last-modified time
    val url = req.requestURI.substringAfter(req.contextPath).let {
      // Example: context /youtrack and URI /youtrack/_resources/app.js give _resources/app.js,
      // which matches the _resources prefix.
      if (it.startsWith("/")) it.substring(1) else it
    }
    return cacheableLocations.firstOrNull { url.startsWith(it) }?.let {
      applicationReleaseDateManager.releaseDate
    } ?: super.getLastModified(req)
  }
}
