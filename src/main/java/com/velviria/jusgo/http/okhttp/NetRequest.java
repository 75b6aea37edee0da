/*
 * Builds and sends one HTTP request with OkHttp through a fluent chain: a static factory fixes the
 * method, the setters fill url, headers, JSON body and timeouts, and execute sends it
 * asynchronously. The outcome always reaches the listener on the main thread through deliver.
 * Nothing is reset after execute, so reusing an instance resends the same fields.
 */
package com.velviria.jusgo.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.velviria.jusgo.http.okhttp.callback.NetResponse;
import com.velviria.jusgo.http.okhttp.callback.NetResponseListener;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * OkHttp 请求构建：NetRequest.get().url(..).addHeader(..).jsonObject(..).build().execute(listener)
 */
public class NetRequest {
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared base client; execute derives a per-call client from it with newBuilder, which in
     * OkHttp keeps the same connection pool and dispatcher while overriding the timeouts.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String method;
    private String url;
    private final Headers.Builder headers = new Headers.Builder();
    private String json;
    private long connTimeOut = 10000, readTimeOut = 10000;

    private NetRequest(String method) {
        this.method = method;
    }

    public static NetRequest get() {
        return new NetRequest("GET");
    }

    public static NetRequest post() {
        return new NetRequest("POST");
    }

    public static NetRequest put() {
        return new NetRequest("PUT");
    }

    public static NetRequest delete() {
        return new NetRequest("DELETE");
    }

    public NetRequest url(String url) {
        this.url = url;
        return this;
    }

    public NetRequest addHeader(String name, String value) {
        headers.add(name, value);
        return this;
    }

    public NetRequest jsonObject(Map<String, ?> params) {
        // The map is serialized with fastjson at this call, so later changes to the map are not
        // sent, and a second call replaces the body.
        json = JSON.toJSONString(params);
        return this;
    }

    /**
     * Returns the same instance unchanged; execute behaves the same whether or not this is called.
     */
    public NetRequest build() {
        return this;
    }

    public NetRequest connTimeOut(long ms) {
        connTimeOut = ms;
        return this;
    }

    public NetRequest readTimeOut(long ms) {
        readTimeOut = ms;
        return this;
    }

    public void execute(final NetResponseListener listener) {
        // With no JSON, GET gets no body and every other method gets an empty JSON body, since
        // OkHttp rejects a body on GET and requires one on POST and PUT.
        RequestBody body = json == null ? (method.equals("GET") ? null : RequestBody.create(JSON_TYPE, ""))
                : RequestBody.create(JSON_TYPE, json);
        // url must be set before execute; a null url fails here before anything is sent.
        Request request = new Request.Builder().url(url).headers(headers.build()).method(method, body).build();
        CLIENT.newBuilder().connectTimeout(connTimeOut, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeOut, TimeUnit.MILLISECONDS).build()
                .newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // getMessage can be null, in which case the result is the text null.
                deliver(listener, false, new NetResponse(String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP status, error codes included, is reported as success; the whole body is
                // read as a string here on OkHttp's background thread.
                deliver(listener, true, new NetResponse(response.body().string()));
            }
        });
    }

    private static void deliver(final NetResponseListener listener, final boolean answered, final NetResponse response) {
        // Posting to the main looper lets listeners touch views directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answered) {
                    listener.onSuccess(response);
                } else {
                    listener.onFailed(response);
                }
            }
        });
    }
}
