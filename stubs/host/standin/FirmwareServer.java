// Stand-in for the ring's firmware server (a server that can't be had here): a small HTTP server on
// loopback (JDK com.sun.net.httpserver, a free port) that serves the catalogue and the image files
// the input gives, under /firmware/. Once started it points the app's setting at itself: the system
// property caltenex.firmware.server (FirmwareChecker.SERVER_PROPERTY) = http://<loopback>:<port>/firmware/.
// An image is "version=<version>\n" followed by filler bytes up to "size" (the stand-in ring installs
// the version named in its first line). Lines:
//   firmware catalogue [{"version":"1.3.0","type":0,"mcu":1,"changeNotes":"…","changeNotesEn":"…","file":"r130.bin"}]
//   firmware image r130.bin {"version":"1.3.0","size":3000}     serves that image ("size" at least the first line)
//   firmware remove r130.bin                                    the server no longer has it (404)
//   firmware off                                                stops the server (the setting is cleared)
package standin;

import com.caltenex.firmware.FirmwareChecker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

final class FirmwareServer implements StandIn {
  private static final String PATH = "/firmware/";
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private HttpServer server;
  private HostSession host;

  @Override
  public void line(HostSession host, String[] w) throws Exception {
    if (this.host != host) {
      // A new session (a new test) starts with an empty server.
      files.clear();
      this.host = host;
    }
    switch (w.length > 1 ? w[1] : "") {
      case "catalogue":
        files.put("catalogue.json", new JSONArray(w[2]).toString().getBytes(StandardCharsets.UTF_8));
        start();
        break;
      case "image":
        String name = HostSession.text(w[2]);
        files.put(name, image(new JSONObject(w[3])));
        start();
        break;
      case "remove":
        files.remove(HostSession.text(w[2]));
        break;
      case "off":
        if (server != null) server.stop(0);
        server = null;
        System.clearProperty(FirmwareChecker.SERVER_PROPERTY);
        host.print("firmware server off");
        break;
      default:
        throw new IllegalArgumentException("unknown line: " + String.join(" ", w));
    }
  }

  private static byte[] image(JSONObject spec) throws Exception {
    byte[] head = ("version=" + spec.getString("version") + "\n").getBytes(StandardCharsets.UTF_8);
    byte[] image = new byte[Math.max(head.length, spec.optInt("size", 1024))];
    System.arraycopy(head, 0, image, 0, head.length);
    for (int i = head.length; i < image.length; i++) image[i] = (byte) (i * 31 + 7);
    return image;
  }

  private void start() throws IOException {
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext(PATH, this::serve);
      server.start();
    }
    String address = "http://" + server.getAddress().getAddress().getHostAddress() + ":"
        + server.getAddress().getPort() + PATH;
    System.setProperty(FirmwareChecker.SERVER_PROPERTY, address);
  }

  private void serve(HttpExchange exchange) throws IOException {
    String name = exchange.getRequestURI().getPath().substring(PATH.length());
    byte[] body = "GET".equals(exchange.getRequestMethod()) ? files.get(name) : null;
    host.print("firmware server <- " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
        + " -> " + (body == null ? "404" : "200 " + body.length + " bytes"));
    if (body == null) {
      exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
    } else {
      exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    exchange.close();
  }
}
