// Stand-in for the web framework's main servlet: runs its listeners, and answers a plain page in place of the framework's page rendering.
package jetbrains.mps.webr.runtime.servlet

import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import mu.KLogging

import webr.framework.controller.BaseApplication
import webr.framework.controller.ServletListener

open class MainServlet : HttpServlet() {
    companion object : KLogging()

    private val listeners = mutableListOf<ServletListener>()

    fun addListener(listener: ServletListener) {
        listeners.add(listener)
    }

    fun startInit() = listeners.forEach { it.beforeServletInit(this) }

    fun endInit() = listeners.forEach { it.afterServletInit() }

    open fun getIndexUri(): String? = null

    override fun destroy() {
        listeners.forEach { it.beforeServletDestroy(this) }
        listeners.forEach { it.afterServleDestroy() }
    }

    override fun doGet(request: HttpServletRequest, response: HttpServletResponse) {
        BaseApplication.setRequest(request)
        BaseApplication.setResponse(response)
        try {
            listeners.forEach { it.startRequestProcessing(request, response, this) }
            val indexUri = getIndexUri()
            if (request.pathInfo == "/" && indexUri != null) {
                response.sendRedirect(indexUri)
            } else {
                logger.info { "Page ${request.pathInfo}" }
                response.contentType = "text/plain;charset=UTF-8"
                response.writer.println("Page ${request.pathInfo}")
            }
        } finally {
            listeners.forEach { it.finishRequestProcessing() }
            BaseApplication.setResponse(null)
            BaseApplication.setRequest(null)
        }
    }
}
