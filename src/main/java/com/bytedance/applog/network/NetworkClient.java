/*
 * Posts one JSON body over HttpURLConnection and returns the HTTP status. The response body is
 * read only for 2xx answers and is appended to the caller's StringBuilder, so reusing one builder
 * across calls gathers every collected body.
 */
package com.bytedance.applog.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The HTTP client of the uploads.
 */
public class NetworkClient {
    /**
     * Posts the JSON body with the headers and returns the HTTP status; a 2xx answer is appended to answer.
     */
    public int post(String url, String body, Map<String, String> headers, StringBuilder answer) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Content-Type is set before the caller's headers, so a caller header of the same name
            // replaces it.
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Integer division keeps only the hundreds digit: 204 / 100 == 2, but 304 / 100 == 3
            // and 500 / 100 == 5, which leave answer untouched.
            if (status / 100 == 2) {
                answer.append(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            }
            return status;
        } finally {
            // The finally block disconnects on a normal return and also when writing or reading
            // throws.
            connection.disconnect();
        }
    }
}
