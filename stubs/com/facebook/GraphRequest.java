// Part of the Facebook SDK stand-in (see FacebookSdk): sends the request to the Graph address
// (setting "facebook.graph.url") with the token, and answers on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken token;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod method;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.token = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.method = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    /**
     * Runs each request on a new thread and returns nothing, while the SDK returns a
     * GraphRequestAsyncTask; the callback still comes on the main thread.
     */
    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = execute();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCompleted(response);
                        }
                    }
                });
            }
        }).start();
    }

    GraphResponse execute() {
        try {
            StringBuilder query = new StringBuilder();
            for (String key : parameters.keySet()) {
                query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
            }
            if (token != null) {
                query.append(query.length() == 0 ? "" : "&").append("access_token=")
                        .append(URLEncoder.encode(token.getToken(), "UTF-8"));
            }
            // The path goes straight under the base address, with no Graph API version, which the
            // SDK adds.
            String url = FacebookSdk.graphUrl() + (graphPath.startsWith("/") ? "" : "/") + graphPath;
            HttpURLConnection c = (HttpURLConnection) new URL(method == HttpMethod.GET ? url + "?" + query : url)
                    .openConnection();
            c.setRequestMethod(method.name());
            if (method == HttpMethod.POST) {
                c.setDoOutput(true);
                // The POST body is URL-encoded here, while the SDK sends multipart form data.
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(query.toString().getBytes("UTF-8"));
            }
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            if (status >= 400 || json.has("error")) {
                JSONObject e = json.optJSONObject("error");
                return new GraphResponse(null, new FacebookRequestError(e == null ? status : e.optInt("code", status),
                        e == null ? "HTTP " + status : e.optString("message")));
            }
            return new GraphResponse(json, null);
        } catch (Exception e) {
            return new GraphResponse(null, new FacebookRequestError(-1, String.valueOf(e.getMessage())));
        }
    }
}
