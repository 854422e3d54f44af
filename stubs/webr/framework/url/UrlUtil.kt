// Stand-in for the web framework's URL helpers and base-URL setting.
package webr.framework.url

import java.net.URLDecoder

import org.springframework.stereotype.Service

import webr.framework.controller.BaseApplication

object UrlUtil {
    fun decode(s: String, charset: String): String = URLDecoder.decode(s, charset)
    fun getActionUrl(action: String) = "${BaseApplication.getFullContextPath()}/$action"
}

@Service("hostToBaseUrlConfiguration")
class HostToBaseUrlConfiguration {
    var defaultBaseUrl: String? = null
}
