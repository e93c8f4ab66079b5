/*
 * Sends a JSON body by HTTP POST and returns the response body decoded as UTF-8. The connection is
 * disconnected on return and on every exception.
 */
package bravefen.parkingos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtil {

    // POST JSON，返回响应内容；设备无法连接时抛出 IOException
    public static String doPost(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            // Needed before getOutputStream, or writing the request body fails.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            // Closing the output stream ends the request body before the response is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // HttpURLConnection throws IOException here for error statuses (400 and up), so
            // callers get no body in those cases.
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}
