// Stand-in for the web framework's response actions: a redirect, or JavaScript commands for an XMLHttpRequest.
package webr.framework.runtime.response

import javax.servlet.http.HttpServletResponse

fun interface ResponseAction {
    fun doAction(response: HttpServletResponse)
}

open class JsCommandResponse(val script: String) : ResponseAction {
    override fun doAction(response: HttpServletResponse) = write(response, script)

    protected fun write(response: HttpServletResponse, text: String) {
        response.contentType = "text/javascript;charset=UTF-8"
        response.writer.write(text)
    }
}

class JsCompositeCommandResponse : JsCommandResponse("") {
    private val commands = mutableListOf<JsCommandResponse>()

    fun addCommand(command: JsCommandResponse) {
        commands.add(command)
    }

    override fun doAction(response: HttpServletResponse) = write(response, commands.joinToString("\n") { it.script })
}
