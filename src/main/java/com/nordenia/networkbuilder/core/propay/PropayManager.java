package com.nordenia.networkbuilder.core.propay;

import android.content.Context;

import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.propay.entity.PropayRequest;
import com.nordenia.networkbuilder.core.propay.entity.PropayResponse;
import com.nordenia.stencil.lib.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stores a card with the card-tokenising service and gives back its payment method id. execute
 * blocks, so it runs off the UI thread. The service URL is R.string.PROPAY_TEST_URL when built
 * with test true, else R.string.PROPAY_URL.
 */
public class PropayManager {

    private final String url;
    private final Gson gson = new Gson();

    public PropayManager(Context context, boolean test) {
        url = context.getString(test ? R.string.PROPAY_TEST_URL : R.string.PROPAY_URL);
    }

    /** POSTs the request as JSON; the JSON reply (a refusal too) becomes the PropayResponse. */
    public PropayResponse execute(PropayRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(gson.toJson(request).getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return gson.fromJson(body.toString("UTF-8"), PropayResponse.class);
        } finally {
            connection.disconnect();
        }
    }
}
