package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Talks to the ad service.
 */
public class ApiClient {

    /**
     * Address of the ad service; the request paths are appended to it.
     */
    public static String baseUrl = "https://api.selnetia.com/";

    /**
     * POSTs the stored app key and external id, followed by postData (which starts with "&"), to
     * the service path. Returns the answer's body, or null when the request failed.
     */
    public static String request(Context context, String path, String postData) {
        try {
            SharedPreferences sp = context.getSharedPreferences("default", Context.MODE_PRIVATE);
            String body = "app_key=" + URLEncoder.encode(sp.getString("shared_app_key", ""), "UTF-8")
                    + "&external_id=" + URLEncoder.encode(sp.getString("shared_external_id", ""), "UTF-8")
                    + (postData != null ? postData : "");
            return send(baseUrl + path, body, null);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * GETs an address, such as a provider's VAST tag, with the given User-Agent. Returns the body,
     * or null when the request failed.
     */
    public static String fetch(Context context, String url, String userAgent) {
        try {
            return send(url, null, userAgent);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Pairs the given keys and values in order: buildParams("a", "1", "b", "2").
     */
    public static Map<String, String> buildParams(String... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    private static String send(String address, String body, String userAgent) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            in.close();
            return buffer.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
