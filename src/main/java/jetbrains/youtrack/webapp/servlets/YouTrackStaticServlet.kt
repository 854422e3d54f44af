/*
 * Serves files from the web application's directory and answers other paths with the index page. A
 * path whose last segment has an extension is resolved through the servlet context and returned
 * with the cacheControl init parameter. Paths that end in a slash, have no extension or name no
 * existing file fall through to the index resource. lookupNoCache reads the holder that
 * createIndexFileHolder stores, so that call must come first.
 */
package jetbrains.youtrack.webapp.servlets

import java.io.File
import java.net.MalformedURLException
import java.net.URL

import javax.servlet.ServletConfig
import javax.servlet.http.HttpServletRequest

import jetbrains.ring.servlet.LookupResult
import jetbrains.ring.servlet.StaticServlet
import jetbrains.ring.servlet.util.IndexFileHolder
import jetbrains.ring.servlet.util.ServletUtil

class YouTrackStaticServlet : StaticServlet() {
  private lateinit var indexHolder: IndexFileHolder
  private lateinit var cacheControl: String
  override fun init(config: ServletConfig) {
    super.init(config)
    cacheControl = config.getInitParameter("cacheControl")
  }

  override fun createIndexFileHolder(welcomePage: URL?, replacePattern: String?, contextTag: String?, cacheControl: String?): IndexFileHolder {
    indexHolder = YouTrackIndexHolder(welcomePage, replacePattern, contextTag, cacheControl)
    return indexHolder
  }

  override fun lookupNoCache(req: HttpServletRequest?): LookupResult {
    val path = ServletUtil.getPath(req)
    if (ServletUtil.isForbidden(path)) {
      return LookupResult.FORBIDDEN
    }
    // For example, "/js/app.js" counts as a file because its dot (index 7) follows the last slash
    // (index 3), while "/v1.2/issues" does not because its dot comes before the last slash.
    if (!path.endsWith("/") && isFile(path)) {
      val file = getFile(path)
      if (file != null && file.exists()) {
        val url: URL? = try {
          servletContext.getResource(path)
        } catch (e: MalformedURLException) {
          return LookupResult.BAD_REQUEST
        }
        return if (url != null) {
          val finalFile = getFile(path)
          if (finalFile != null && finalFile.isFile) {
            LookupResult.FileResource(url, finalFile, getMimeType(path), cacheControl)
          }
          else {
            LookupResult.NOT_FOUND
          }
        } else {
          LookupResult.NOT_FOUND
        }
      }
    }
    // Any exception from the index holder becomes a 500 instead of propagating.
    return try {
      indexHolder.getIndexResource(req)
    } catch (e: Exception) {
      LookupResult.INTERNAL_SERVER_ERROR
    }
  }

  private fun isFile(path: String): Boolean {
    val dotIndex = path.lastIndexOf(".")
    return dotIndex > 0 && dotIndex > path.lastIndexOf("/")
  }

  private fun getFile(path: String): File? {
    val realPath = servletContext.getRealPath(path)
    return if (realPath != null) File(realPath) else null
  }
}
