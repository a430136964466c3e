/*
 * Sends GET and form POST requests over HttpURLConnection and returns the body as a UTF-8 string.
 * get and both post forms funnel into request, which clears mLastError, sets timeouts and a
 * User-Agent, writes the body for POST and reads the response. get rethrows failures, while post
 * logs them and returns an empty string. A caller of post therefore tells success apart with
 * hasError. Each instance keeps its own timeout and last error.
 */
package com.melvevex.apphelpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP client over HttpURLConnection: GET and form-encoded POST, UTF-8. A non-2xx answer still
 * gives its body when it has one. The last error is kept in mLastError.
 */
public class NetUtils {
    public Throwable mLastError;
    /**
     * Used as both the connect and the read timeout; 20 s until withTimeout changes it.
     */
    private int timeout = 20000;

    public static boolean isConnected(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no network, and a missing service is
        // treated the same way.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getRequest(String url) throws IOException {
        return new NetUtils().get(url);
    }

    /** POST of key/value pairs; "" on any error. */
    public static String postRequest(String url, String... keyValuePairs) {
        return new NetUtils().post(url, keyValuePairs);
    }

    /** Connect and read timeout in ms. */
    public NetUtils withTimeout(int ms) {
        timeout = ms;
        return this;
    }

    public boolean hasError() {
        return mLastError != null;
    }

    public String getUserAgent() {
        // Falls back to the given string when the JVM has no http.agent property.
        return System.getProperty("http.agent", "Mozilla/5.0 (Linux; Android)");
    }

    public String get(String url) throws IOException {
        try {
            return request(url, null);
        } catch (IOException e) {
            mLastError = e;
            throw e;
        }
    }

    /** POST of key, value, key, value...; values are URL-encoded. */
    public String post(String url, String... kv) {
        StringBuilder data = new StringBuilder();
        try {
            // Walks the arguments in pairs. With an odd count the last key has no value and is
            // dropped, e.g. (a, 1, b) sends a=1.
            for (int i = 0; i + 1 < kv.length; i += 2)
                data.append(i == 0 ? "" : "&").append(URLEncoder.encode(kv[i], "UTF-8"))
                        .append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        } catch (IOException e) {
            mLastError = e;
            return "";
        }
        // A plain String argument picks the two-argument overload over the varargs one, so this
        // does not recurse. That overload sends the body and turns failure into "".
        return post(url, data.toString());
    }

    /** POST of an already form-encoded body; "" on any error. */
    public String post(String url, String data) {
        try {
            return request(url, data);
        } catch (IOException e) {
            mLastError = e;
            MyLog.log(e);
            return "";
        }
    }

    private String request(String url, String postData) throws IOException {
        // Cleared at the start so that hasError reports only on this request.
        mLastError = null;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setRequestProperty("User-Agent", getUserAgent());
            if (postData != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(postData.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // Codes below 400, including redirects that were not followed, are read from the input
            // stream and the rest from the error stream, which may be null.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            // With no error body to read, the answer is treated as a failure.
            if (in == null) throw new IOException("HTTP " + code + " " + url);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream is = in) {
                byte[] buf = new byte[8192];
                for (int n; (n = is.read(buf)) != -1; ) out.write(buf, 0, n);
            }
            // An empty body passes only for 2xx: a 204 gives "", but a 404 or 302 with no body
            // throws.
            if (out.size() == 0 && code / 100 != 2) throw new IOException("HTTP " + code + " " + url);
            return out.toString("UTF-8");
        } finally {
            // Runs after success and failure alike, so every path releases the connection.
            c.disconnect();
        }
    }
}
