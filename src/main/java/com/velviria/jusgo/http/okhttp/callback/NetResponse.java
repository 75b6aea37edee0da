/*
 * Immutable holder for one request's outcome text: the reply body on success or the error message
 * on failure.
 */
package com.velviria.jusgo.http.okhttp.callback;

/**
 * 网络请求结果：服务器的应答正文，或失败原因
 */
public class NetResponse {
    private final String result;

    public NetResponse(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
