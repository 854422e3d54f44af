// Stand-in for the web framework's controller operations.
package webr.framework.controller

import webr.framework.runtime.response.ResponseAction

object ControllerOperations {
    fun getRedirectResponseAction(url: String) = ResponseAction { it.sendRedirect(url) }
}
