/*
 * Sends the index page without blocking when the request supports async processing, and otherwise
 * uses the inherited blocking GET response.
 */
package jetbrains.youtrack.webapp.servlets

import java.net.URL

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.ring.servlet.LookupResult.IndexResource

class YoutrackIndexResource(
        url: URL?,
        lastModified: Long,
        replacePattern: String?,
        contextTag: String?,
        contextPath: String?) : IndexResource(url, lastModified, replacePattern, contextTag, contextPath) {
  override fun respondGet(req: HttpServletRequest, resp: HttpServletResponse) {
    if (req.isAsyncSupported) {
      val outputStream = resp.getOutputStream()
      val context = req.startAsync()
      // The listener receives the async context, the stream and the inherited content to write.
      outputStream.setWriteListener(AsyncByteWriteListener(context, outputStream, content))
    } else {
      super.respondGet(req, resp)
    }
  }
}
