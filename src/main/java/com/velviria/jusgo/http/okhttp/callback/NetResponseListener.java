/*
 * Receives the outcome of NetRequest.execute on the main thread through one of two methods.
 */
package com.velviria.jusgo.http.okhttp.callback;

/**
 * 网络请求回调，在主线程执行
 */
public interface NetResponseListener {
    void onSuccess(NetResponse netResponse);

    void onFailed(NetResponse netResponse);
}
