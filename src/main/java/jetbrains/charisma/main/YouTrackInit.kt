/*
 * Tracks the web application's lifecycle and computes a build timestamp. startInit puts a marker
 * object into the servlet context, and isInitStarted checks for it. YouTrackShutdown removes that
 * marker from the currently bound context, so isInitStarted on that context is false again.
 * Whether startup has finished is read from ServiceLocator instead of the marker.
 */
package jetbrains.charisma.main

import javax.servlet.ServletContext

import jetbrains.springframework.configuration.runtime.ServiceLocator

import mu.KLogging

import webr.framework.controller.BaseApplication

object YouTrackInit {
    const val INIT_STARTED_ATTRIBUTE = "jetbrains.youtrack.initialization.started"

    /**
     * Only the presence of the attribute is checked, so any fresh object serves as the value.
     */
    fun startInit(context: ServletContext) = context.setAttribute(INIT_STARTED_ATTRIBUTE, Any())

    fun isInitStarted(context: ServletContext) = context.getAttribute(INIT_STARTED_ATTRIBUTE) != null

    fun isInitFinished() = ServiceLocator.isInited()
}

object YouTrackShutdown : KLogging() {
    fun shutdown() {
        logger.info("Shutting down")
        BaseApplication.getServletContext()?.removeAttribute(YouTrackInit.INIT_STARTED_ATTRIBUTE)
    }
}

object applicationReleaseDateManager {
    /** The build time (when this class was compiled), in whole seconds like HTTP dates, so If-Modified-Since can match it. */
    val releaseDate: Long by lazy {
        // Rounding down to the second drops the milliseconds: a lastModified of 12345 gives 12000.
        applicationReleaseDateManager::class.java.getResource("applicationReleaseDateManager.class")!!.openConnection().lastModified / 1000 * 1000
    }
}
