// Stand-in for the sign-in service's servlet library: keeps one index page per context path.
package jetbrains.ring.servlet.util;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import jetbrains.ring.servlet.LookupResult;

public class IndexFileHolder {
  private final URL welcomePage;
  private final String replacePattern;
  private final String contextTag;
  private final ConcurrentHashMap<String, LookupResult.IndexResource> resources = new ConcurrentHashMap<>();

  public IndexFileHolder(URL welcomePage, String replacePattern, String contextTag, String cacheControl) {
    this.welcomePage = welcomePage;
    this.replacePattern = replacePattern;
    this.contextTag = contextTag;
  }

  public LookupResult.IndexResource getIndexResource(HttpServletRequest request) {
    return getIndexResource(request.getContextPath());
  }

  public LookupResult.IndexResource getIndexResource(String contextPath) {
    return resources.computeIfAbsent(contextPath, path -> {
      try {
        long lastModified = welcomePage.openConnection().getLastModified();
        return createIndexResource(welcomePage, lastModified, replacePattern, contextTag, path);
      } catch (IOException e) {
        throw new IllegalStateException("Cannot read " + welcomePage, e);
      }
    });
  }

  protected LookupResult.IndexResource createIndexResource(URL url, long lastModified, String replacePattern, String contextTag, String contextPath) {
    return new LookupResult.IndexResource(url, lastModified, replacePattern, contextTag, contextPath);
  }
}
