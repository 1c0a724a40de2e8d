// Stand-in for the analytics collecting server: it keeps and prints the records that the uploads post.
// Run: java -cp <a jar with org.json> stubs/Collector.java PORT (binds 127.0.0.1); GET answers all records kept.

package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Collector {
    /** Each record received, with the header of its upload under "header". */
    public static final JSONArray records = new JSONArray();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            String answer = records.toString();
            if ("POST".equals(exchange.getRequestMethod())) {
                try {
                    JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    JSONArray events = body.getJSONArray("events");
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject record = events.getJSONObject(i);
                        System.out.println(record.opt("category") + " " + record.opt("event") + " " + record.opt("params") + " ?" + exchange.getRequestURI().getQuery());
                        records.put(record.put("header", body.getJSONObject("header")));
                    }
                    answer = "{\"message\":\"success\",\"received\":" + events.length() + "}";
                } catch (JSONException e) {
                    status = 400;
                    answer = "{\"message\":\"not JSON\"}";
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
