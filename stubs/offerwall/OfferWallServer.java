/*
 * A plain stand-in for the offer-wall (ad) server, for tests and the host example only; it is not the real
 * service. It listens on localhost; the SDK reaches it through the JVM's http.proxyHost/http.proxyPort, so
 * the .example hosts that the code names are never looked up. Requests are dispatched on their path alone.
 */
package offerwall;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public final class OfferWallServer {
    /** ad_id, app_name, package_name, tips_text, point */
    private static final String[][] ADS = {
        {"1", "sudoku", "com.example.sudoku", "打开数独玩一局即可获得积分", "30"},
        {"2", "notes", "com.example.notes", "打开记事本写一条笔记即可获得积分", "50"},
        {"3", "weather", "com.example.weather", "打开天气看一眼即可获得积分", "20"},
    };

    private final Map<String, Integer> balances = new HashMap<>();
    private final Set<String> credited = new HashSet<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** what the SDK sent, each as path?query, oldest first */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parse(query);
        byte[] body;
        String type = "application/json; charset=utf-8";
        synchronized (this) {
            requests.add(path + "?" + (query == null ? "" : query));
            String user = params.get("app_key") + "/" + params.get("device_id");
            if (path.endsWith("/wallboard/indexNew")) {
                body = json("success", "{\"body\":" + quote(wall(user, params.get("device_id"))) + "}");
            } else if (path.startsWith("/apk/") && path.endsWith(".apk")) {
                body = ("APK of " + path.substring(5)).repeat(200).getBytes(StandardCharsets.UTF_8);
                type = "application/vnd.android.package-archive";
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                body = png(path);
                type = "image/png";
            } else if (path.endsWith("/wallboard/stat/downloaded") || path.endsWith("/banner/stat/installed")
                    || path.endsWith("/intercut/stat/installed")) {
                body = json("success", null);
            } else if (path.endsWith("/wallboard/stat/installed") || path.endsWith("/wallboard/stat/actived")) {
                body = credit(user, path.substring(path.lastIndexOf('/') + 1), params.get("ad_id"));
            } else if (path.endsWith("/wallboard/point/get") || path.endsWith("/wallboard/point/award")
                    || path.endsWith("/wallboard/point/spend")) {
                body = points(user, path.substring(path.lastIndexOf('/') + 1), params.get("point"));
            } else {
                body = null;
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** the wall page: one entry an ad, each handing its JSON to the bridge wallboard */
    private String wall(String user, String deviceId) {
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><script>"
                + "function updateState(id, s) { document.getElementById('s' + id).textContent = s; }"
                + "function updatePoint(b) { document.getElementById('points').textContent = b; }"
                + "</script></head><body><p>积分: <span id=\"points\">" + balance(user) + "</span></p><ul>");
        for (String[] ad : ADS) {
            String adJson = "{\"ad_id\":\"" + ad[0] + "\",\"app_name\":\"" + ad[1] + "\",\"package_name\":\"" + ad[2]
                    + "\",\"download_url\":\"http://localhost:" + port() + "/apk/" + ad[1] + ".apk\",\"tips_text\":\""
                    + ad[3] + "\",\"track_id\":\"" + ad[0] + "-" + deviceId + "\"}";
            page.append("<li data-ad='").append(adJson).append("' onclick='wallboard.adClick(this.dataset.ad)'>")
                    .append(ad[1]).append(" +").append(ad[4]).append(" <span id=\"s").append(ad[0]).append("\"></span></li>");
        }
        return page.append("</ul></body></html>").toString();
    }

    /** installed and actived each credit an ad's points once per ad and user */
    private byte[] credit(String user, String event, String adId) {
        String[] ad = null;
        for (String[] a : ADS) {
            if (a[0].equals(adId)) {
                ad = a;
            }
        }
        if (ad == null) {
            return json("error", null);
        }
        int point = 0;
        if (credited.add(event + "/" + adId + "/" + user)) {
            point = Integer.parseInt(ad[4]);
            balances.put(user, balance(user) + point);
        }
        String verifycode = Integer.toHexString((user + "/" + adId + "/" + balance(user)).hashCode());
        return json("success", "{\"return_point\":\"" + (point > 0) + "\",\"point\":" + point + ",\"balance_point\":"
                + balance(user) + ",\"verifycode\":\"" + verifycode + "\"}");
    }

    private byte[] points(String user, String call, String point) {
        int amount = point == null ? 0 : Integer.parseInt(point);
        if (call.equals("spend") && amount > balance(user)) {
            return ("{\"state\":\"error\",\"msg\":\"积分不足: " + balance(user) + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        if (!call.equals("get")) {
            balances.put(user, balance(user) + (call.equals("award") ? amount : -amount));
        }
        return json("success", "{\"point\":" + balance(user) + "}");
    }

    private int balance(String user) {
        return balances.getOrDefault(user, 0);
    }

    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xffffff;
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] json(String state, String data) {
        String s = "{\"state\":\"" + state + "\"" + (data == null ? "" : ",\"data\":" + data) + "}";
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}
