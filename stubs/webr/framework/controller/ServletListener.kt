// Stand-in for the web framework's servlet life-cycle listener.
package webr.framework.controller

import javax.servlet.GenericServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

interface ServletListener {
    fun beforeServletInit(servlet: GenericServlet)
    fun afterServletInit()
    fun startRequestProcessing(request: HttpServletRequest, response: HttpServletResponse, servlet: GenericServlet)
    fun finishRequestProcessing()
    fun beforeServletDestroy(servlet: GenericServlet)
    fun afterServleDestroy()
}
