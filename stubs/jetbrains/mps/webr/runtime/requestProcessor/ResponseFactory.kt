// Stand-in for the web framework's response factories: a plain redirect, or a script for an XMLHttpRequest.
package jetbrains.mps.webr.runtime.requestProcessor

import webr.framework.controller.BaseApplication
import webr.framework.controller.ControllerOperations
import webr.framework.runtime.response.JsCommandResponse
import webr.framework.runtime.response.ResponseAction

open class ResponseFactory {
    open fun getRedirectResponse(url: String): ResponseAction = ControllerOperations.getRedirectResponseAction(url)

    companion object {
        fun isXMLHttpRequest() = BaseApplication.getRequest()?.getHeader("X-Requested-With") == "XMLHttpRequest"

        fun getInstance(): ResponseFactory = if (isXMLHttpRequest()) JsResponseFactory() else ResponseFactory()
    }
}

class JsResponseFactory : ResponseFactory() {
    override fun getRedirectResponse(url: String): ResponseAction =
            JsCommandResponse("window.location = \"${url.replace("\\", "\\\\").replace("\"", "\\\"")}\";")
}
