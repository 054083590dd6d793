/*
 * Stand-in for FireworkJump TV's update server, which can't be had here. Not part of the app.
 * Serves GET /update.json on 127.0.0.1:8765 with the version it is given and a download url on itself.
 * Run: java stubs/UpdateServer.java <versionCode> <versionName> [notes]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        int versionCode = Integer.parseInt(args[0]);
        String versionName = args[1];
        String notes = args.length > 2 ? args[2] : "Version " + versionName;
        String base = "http://127.0.0.1:8765";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/update.json", exchange -> {
            String json = "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName
                    + "\",\"url\":\"" + base + "/FireworkJumpTV-" + versionName + ".apk\",\"notes\":\"" + notes + "\"}";
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("update server stand-in on " + base + "/update.json: versionCode " + versionCode);
    }
}
