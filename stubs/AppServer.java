// A plain stand-in for the app's server, which can't be had here: it serves the two calls that
// MainActivity makes, on 127.0.0.1 only, and keeps its users and marks in memory.
// Start: java stubs/AppServer.java PORT; point the app at it with -Dapp.server=http://127.0.0.1:PORT/
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class AppServer {
  static final Map<Integer, String> names = new HashMap<>();
  /** user id → exercise → {date, mark}: each user's best mark per exercise */
  static final Map<Integer, Map<String, String[]>> best = new HashMap<>();

  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/ads/index.php", AppServer::ad);
    server.createContext("/sys_app.php", AppServer::sync);
    server.start();
  }

  /** A one-line ad: a link that opens in a new window. */
  static void ad(HttpExchange ex) throws IOException {
    String query = ex.getRequestURI().getQuery();
    String id = (query == null ? "" : query.replaceFirst("^id=", "")).replaceAll("[^\\w.]", "");
    answer(ex, "<a href=\"http://" + ex.getRequestHeaders().getFirst("Host") + "/ads/index.php?id="
        + id + "\" target=\"_blank\">Today's exercises: " + id + "</a>");
  }

  /** Form u = id＄type＠name＠…, s = ＄date＠exercise＠mark…; answers id＄{demo}＄date＠exercise＠mark＠user… */
  static void sync(HttpExchange ex) throws IOException {
    Map<String, String> form = new HashMap<>();
    for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
      String[] kv = pair.split("=", 2);
      form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
          kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
    }
    String[] user = form.getOrDefault("u", "0").split("＄");
    int id;
    try {
      id = Integer.parseInt(user[0]);
    } catch (NumberFormatException e) {
      id = 0;
    }
    if (id == 0) id = names.isEmpty() ? 1 : Collections.max(names.keySet()) + 1;
    String[] profile = user.length > 1 ? user[1].split("＠") : new String[0];
    names.put(id, profile.length > 1 ? profile[1] : "");
    Map<String, String[]> marks = best.computeIfAbsent(id, k -> new TreeMap<>());
    for (String row : form.getOrDefault("s", "").split("＄")) {
      String[] f = row.split("＠");
      if (f.length < 3) continue;
      String[] old = marks.get(f[1]);
      if (old == null || Integer.parseInt(f[2]) > Integer.parseInt(old[1])) marks.put(f[1], new String[] {f[0], f[2]});
    }
    StringBuilder reply = new StringBuilder(id + "＄{demo}");
    best.forEach((userId, games) -> games.forEach((game, m) ->
        reply.append("＄").append(m[0]).append("＠").append(game).append("＠").append(m[1])
            .append("＠").append(names.get(userId))));
    answer(ex, reply.toString());
  }

  static void answer(HttpExchange ex, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    ex.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
