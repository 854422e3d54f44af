/*
 * Specializes the Ring index file holder. The index resource is looked up by the request's context
 * path, and new instances are created as YoutrackIndexResource, carrying the URL, the modification
 * time, the replace pattern, the context tag and the context path.
 */
package jetbrains.youtrack.webapp.servlets

import java.net.URL

import javax.servlet.http.HttpServletRequest

import jetbrains.ring.servlet.LookupResult
import jetbrains.ring.servlet.util.IndexFileHolder

class YouTrackIndexHolder(welcomePage: URL?,
                          replacePattern: String?,
                          contextTag: String?,
                          cacheControl: String?) : IndexFileHolder(welcomePage, replacePattern, contextTag, cacheControl) {

  override fun getIndexResource(request: HttpServletRequest): LookupResult.IndexResource {
    return getIndexResource(request.contextPath)
  }

  override fun createIndexResource(url: URL?, lastModified: Long, replacePattern: String?, contextTag: String?, contextPath: String?): YoutrackIndexResource {
    return YoutrackIndexResource(url, lastModified, replacePattern, contextTag, contextPath)
  }
}
