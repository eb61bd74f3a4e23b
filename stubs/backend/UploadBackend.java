// Stand-in for the app's upload backend and its object storage: a small working replacement on
// this machine, JDK only. POST /api/upload/presign (header x-user-id, JSON {filename, contentType,
// size, kind}) issues a key with a PUT address (/upload/{key}) and a GET address (/files/{key});
// a PUT on an issued address stores the bytes and their type, a GET on its public address returns
// them. Run on its own: java -cp target/classes backend.UploadBackend PORT
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UploadBackend implements HttpHandler {
  /** A string field of the pre-sign body, its value kept JSON-escaped as it came. */
  private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

  private final Set<String> issued = ConcurrentHashMap.newKeySet();
  private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
  private final Map<String, String> types = new ConcurrentHashMap<>();

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", new UploadBackend());
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]));
    System.out.println("upload backend on http://127.0.0.1:" + server.getAddress().getPort());
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    byte[] body = exchange.getRequestBody().readAllBytes();
    if (method.equals("POST") && path.equals("/api/upload/presign")) {
      presign(exchange, new String(body, StandardCharsets.UTF_8));
    } else if (method.equals("PUT") && path.startsWith("/upload/") && issued.contains(path.substring(8))) {
      String key = path.substring(8);
      String type = exchange.getRequestHeaders().getFirst("Content-Type");
      types.put(key, type == null ? "application/octet-stream" : type);
      objects.put(key, body);
      reply(exchange, 200, "text/plain", new byte[0]);
    } else if (method.equals("GET") && path.startsWith("/files/") && objects.containsKey(path.substring(7))) {
      String key = path.substring(7);
      reply(exchange, 200, types.get(key), objects.get(key));
    } else {
      json(exchange, 404, "{\"error\":\"Not found\"}");
    }
  }

  private void presign(HttpExchange exchange, String body) throws IOException {
    String userId = exchange.getRequestHeaders().getFirst("x-user-id");
    if (userId == null || userId.isBlank()) {
      json(exchange, 401, "{\"error\":\"x-user-id is required\"}");
      return;
    }
    Map<String, String> fields = new HashMap<>();
    for (Matcher m = FIELD.matcher(body); m.find(); ) fields.put(m.group(1), m.group(2));
    String filename = fields.getOrDefault("filename", "file");
    String key = safe(fields.getOrDefault("kind", "attachment")) + "/" + safe(userId) + "/"
        + UUID.randomUUID() + "-" + safe(filename);
    issued.add(key);
    String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
    json(exchange, 200, "{\"uploadUrl\":\"" + base + "/upload/" + key + "\",\"publicUrl\":\"" + base
        + "/files/" + key + "\",\"key\":\"" + key + "\",\"filename\":\"" + filename + "\"}");
  }

  private static String safe(String part) {
    return part.replaceAll("[^A-Za-z0-9._-]", "_");
  }

  private static void json(HttpExchange exchange, int status, String json) throws IOException {
    reply(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
  }

  private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
