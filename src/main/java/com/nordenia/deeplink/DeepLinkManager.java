package com.nordenia.deeplink;

import android.content.Context;

import com.nordenia.stencil.lib.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the attribution-link service: an attribution link answers a JSON request with the
 * link's data, and R.string.URL_GENERATE_LINK makes a new link from a GenerateLinkRequest.
 */
public class DeepLinkManager {
    private static DeepLinkManager instance;

    private DeepLinkManager() {
    }

    public static synchronized DeepLinkManager getInstance() {
        if (instance == null) {
            instance = new DeepLinkManager();
        }
        return instance;
    }

    /**
     * The attribution JSON ({Data:{Content}, GooglePlayUrl, ...}) behind the link url; empty when
     * the service has none (an unknown link) or cannot be reached, which the caller's JSON parse
     * rejects.
     */
    public String getAttributionData(String url) {
        try {
            return request(url, null);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Registers the link described by the JSON request; returns the new link, or null. */
    public String generateLinkRequest(String json, Context context) {
        try {
            String result = request(context.getString(R.string.URL_GENERATE_LINK), json);
            return new JSONObject(result).optString("Link", null);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String request(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                result.write(buffer, 0, n);
            }
            in.close();
            return result.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
