package jetbrains.charisma.errors

import webr.framework.controller.BaseApplication

object SecurityUtil {
    /** The URL of the current request, with its query. */
    fun getForwardedUrl(): String {
        // Throws NullPointerException when no request is bound to BaseApplication, as outside a
        // request.
        val request = BaseApplication.getRequest()!!
        // Without a query no "?" is added: /issues stays /issues, while /issues with q=a gives
        // /issues?q=a.
        return request.requestURL.toString() + (request.queryString?.let { "?$it" } ?: "")
    }
}
