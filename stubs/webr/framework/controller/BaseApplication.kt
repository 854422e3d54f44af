// Stand-in for the web framework's application holder: binds the request, response and servlet context to the thread.
package webr.framework.controller

import javax.servlet.ServletContext
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

object BaseApplication {
    private val request = ThreadLocal<HttpServletRequest?>()
    private val response = ThreadLocal<HttpServletResponse?>()
    private val servletContext = ThreadLocal<ServletContext?>()
    private val startTime = ThreadLocal<Long?>()

    fun setRequest(value: HttpServletRequest?) = request.set(value)
    fun getRequest(): HttpServletRequest? = request.get()
    fun setResponse(value: HttpServletResponse?) = response.set(value)
    fun setServletContext(value: ServletContext?) = servletContext.set(value)
    fun getServletContext(): ServletContext? = servletContext.get()
    fun setStartRequestProcessingTime(value: Long?) = startTime.set(value)

    fun setSessionField(name: String, value: Any?) = request.get()!!.getSession(true).setAttribute(name, value)
    fun getSessionField(name: String): Any? = request.get()?.getSession(false)?.getAttribute(name)

    fun getFullContextPath(request: HttpServletRequest): String = request.contextPath
    fun getFullContextPath(): String = getFullContextPath(request.get()!!)
}
