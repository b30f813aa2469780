// Stand-in for the platform's HTTP client: POSTs with java.net.HttpURLConnection and returns the
// response body (also of an error status).
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClientUtils {

    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body,
            int connectTimeout, int readTimeout) throws IOException {
        return send(url, header, "application/json", JSONUtils.toString(body), connectTimeout, readTimeout);
    }

    public static String postjson(String url, Map<String, String> header, String json,
            int connectTimeout, int readTimeout) throws IOException {
        return send(url, header, "text/json", json, connectTimeout, readTimeout);
    }

    public static String post(String url, Map<String, String> header, Map<String, Object> params) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
            }
        }
        // Zero timeouts make HttpURLConnection wait without limit to connect and to read.
        return send(url, header, "application/x-www-form-urlencoded", form.toString(), 0, 0);
    }

    private static String send(String url, Map<String, String> header, String contentType, String body,
            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod("POST");
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(readTimeout);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", contentType + ";charset=UTF-8");
            if (header != null) {
                header.forEach(con::setRequestProperty);
            }
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // HttpURLConnection's getInputStream throws for a status of 400 or more. Reading the
            // error stream instead returns that error body, or an empty string when there is none.
            InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            if (in == null) {
                return "";
            }
            try (InputStream is = in) {
                return new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            con.disconnect();
        }
    }
}
