/*
 * Sends one HTTP request and returns the response body as text. get and post pass the method,
 * content type and body to request. Every call blocks on the network.
 */
package com.calvabex.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP text requests for the server documents, header widgets, push analytics and the iSay form. Call off
 * the main thread.
 */
public class HttpText {

    public static String get(String url) throws IOException {
        return request(url, "GET", null, null);
    }

    public static String post(String url, String contentType, String body) throws IOException {
        return request(url, "POST", contentType, body);
    }

    private static String request(String url, String method, String contentType, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            // Each timeout is 15 seconds, one for connecting and one for each read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Only a request with a body, such as a post, writes output; a get sends none.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Any status outside 200–299 throws; for example, a 404 gives "GET <url> -> HTTP 404",
            // and the error body is not read.
            if (code < 200 || code >= 300)
                throw new IOException(method + " " + url + " -> HTTP " + code);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(chunk)) > 0)
                    buf.write(chunk, 0, n);
                // Decoded as UTF-8, whatever charset the server declares.
                return buf.toString("UTF-8");
            }
        } finally {
            // Runs on success and on any thrown IOException alike.
            conn.disconnect();
        }
    }
}
