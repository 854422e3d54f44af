// Stand-in for the sign-in service's servlet library: request path helpers.
package jetbrains.ring.servlet.util;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

public final class ServletUtil {
  private ServletUtil() {
  }

  public static String getPath(HttpServletRequest req) {
    String pathInfo = req.getPathInfo();
    return req.getServletPath() + (pathInfo == null ? "" : pathInfo);
  }

  public static boolean isForbidden(String path) {
    return path.contains("..") || Arrays.stream(path.split("/"))
        .anyMatch(segment -> segment.equalsIgnoreCase("WEB-INF") || segment.equalsIgnoreCase("META-INF"));
  }
}
