// Stand-in for the outside servers the library calls (the LASF server, the Sogou engine and the
// map service), on 127.0.0.1 at a free port. Its answers are what the caller gives (answer), the
// files it serves come from the folder it is given.
package localserver;

import com.lenovo.lasf.speech.net.SecUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalServer {
    private final HttpServer mServer;
    private final File mFiles;
    /** path → (value of its key parameter → body) */
    private final Map<String, Map<String, String>> mAnswers = new ConcurrentHashMap<>();
    private final Map<String, Long> mUids = new ConcurrentHashMap<>();
    /** The path and parameters of every request, in order. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /** The grey configuration /lasf/grey answers with. */
    public volatile JSONObject grey = new JSONObject();

    /** Starts serving; files is the folder /lasf/client/query serves from. */
    public LocalServer(File files) throws IOException {
        mFiles = files;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Points the library's settings at this server. */
    public void useForAll() {
        System.setProperty("lasf.server.url", url());
        System.setProperty("sogou.engine.url", url() + "/sogou?query=");
        System.setProperty("map.service.url", url());
    }

    /**
     * The body for a request to path whose key parameter has this value: /lasf/nlp by cmd,
     * /sogou by query, /ws/geocoder/v1/ by address.
     */
    public void answer(String path, String value, String body) {
        mAnswers.computeIfAbsent(path, k -> new ConcurrentHashMap<>()).put(value, body);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        try (InputStream in = exchange.getRequestBody()) {
            params.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        Map<String, String> request = new HashMap<>(params);
        request.put("path", path);
        requests.add(request);
        try {
            switch (path) {
                case "/lasf/connect":
                    String did = params.get("did");
                    String stm = params.get("stm");
                    if (did == null || stm == null || !SecUtil.genKey(did, Long.parseLong(stm)).equals(params.get("key"))) {
                        send(exchange, 200, new JSONObject().put("status", "failure").toString());
                    } else {
                        long uid = mUids.computeIfAbsent(did, k -> (long) (mUids.size() + 1000));
                        send(exchange, 200, new JSONObject().put("status", "success").put("uid", uid).toString());
                    }
                    return;
                case "/lasf/sync/chat":
                    send(exchange, 200, new JSONObject().put("status", "success").toString());
                    return;
                case "/lasf/grey":
                    send(exchange, 200, new JSONObject(grey.toString()).put("status", "success").toString());
                    return;
                case "/lasf/client/query":
                    File file = new File(mFiles, new File(params.get("filename")).getName());
                    if (!file.isFile()) {
                        send(exchange, 404, "");
                    } else {
                        send(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                    }
                    return;
                // Gives back the coordinates unconverted, with status 0, where the map service's
                // translate converts them into its own coordinate system.
                case "/ws/coord/v1/translate":
                    String[] latLng = params.get("locations").split(",");
                    JSONObject location = new JSONObject().put("lat", latLng[0]).put("lng", latLng[1]);
                    send(exchange, 200, new JSONObject().put("status", 0)
                            .put("locations", new JSONArray().put(location)).toString());
                    return;
                default:
                    String key = "/lasf/nlp".equals(path) ? "cmd" : "/sogou".equals(path) ? "query" : "address";
                    Map<String, String> answers = mAnswers.getOrDefault(path, new HashMap<>());
                    String body = answers.get(String.valueOf(params.get(key)));
                    send(exchange, body == null ? 404 : 200, body == null ? "" : body);
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
