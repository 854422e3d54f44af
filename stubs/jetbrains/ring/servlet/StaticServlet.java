// Stand-in for the sign-in service's servlet library: a servlet answering static files and an index page.
package jetbrains.ring.servlet;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.ring.servlet.util.IndexFileHolder;

public abstract class StaticServlet extends HttpServlet {
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    try {
      URL welcomePage = getServletContext().getResource(config.getInitParameter("welcomePage"));
      createIndexFileHolder(welcomePage, config.getInitParameter("replacePattern"),
          config.getInitParameter("contextTag"), config.getInitParameter("cacheControl"));
    } catch (IOException e) {
      throw new ServletException(e);
    }
  }

  protected abstract IndexFileHolder createIndexFileHolder(URL welcomePage, String replacePattern, String contextTag, String cacheControl);

  protected abstract LookupResult lookupNoCache(HttpServletRequest req);

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    LookupResult result = lookupNoCache(req);
    // the async index path writes no content type of its own
    resp.setContentType("text/html;charset=UTF-8");
    result.respondGet(req, resp);
  }

  protected String getMimeType(String path) {
    return getServletContext().getMimeType(path);
  }
}
