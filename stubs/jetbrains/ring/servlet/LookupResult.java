// Stand-in for the sign-in service's servlet library: what a static servlet answers.
package jetbrains.ring.servlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LookupResult {
  public static final LookupResult FORBIDDEN = new LookupResult(HttpServletResponse.SC_FORBIDDEN);
  public static final LookupResult BAD_REQUEST = new LookupResult(HttpServletResponse.SC_BAD_REQUEST);
  public static final LookupResult NOT_FOUND = new LookupResult(HttpServletResponse.SC_NOT_FOUND);
  public static final LookupResult INTERNAL_SERVER_ERROR = new LookupResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

  private final int status;

  protected LookupResult(int status) {
    this.status = status;
  }

  public void respondGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    resp.sendError(status);
  }

  public static class FileResource extends LookupResult {
    private final File file;
    private final String mimeType;
    private final String cacheControl;

    public FileResource(URL url, File file, String mimeType, String cacheControl) {
      super(HttpServletResponse.SC_OK);
      this.file = file;
      this.mimeType = mimeType;
      this.cacheControl = cacheControl;
    }

    @Override
    public void respondGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      resp.setContentType(mimeType);
      resp.setHeader("Cache-Control", cacheControl);
      Files.copy(file.toPath(), resp.getOutputStream());
    }
  }

  public static class IndexResource extends LookupResult {
    protected final byte[] content;

    public IndexResource(URL url, long lastModified, String replacePattern, String contextTag, String contextPath) {
      super(HttpServletResponse.SC_OK);
      try (InputStream in = url.openStream()) {
        String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        content = page.replace(replacePattern, String.format(contextTag, contextPath)).getBytes(StandardCharsets.UTF_8);
      } catch (IOException e) {
        throw new IllegalStateException("Cannot read " + url, e);
      }
    }

    @Override
    public void respondGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      resp.getOutputStream().write(content);
    }
  }
}
