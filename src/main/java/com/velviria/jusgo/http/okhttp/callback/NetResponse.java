package com.velviria.jusgo.http.okhttp.callback;

/**
 * 网络请求结果：服务器的应答正文，或失败原因
 */
public class NetResponse {
    private int code;
    private String result;

    public NetResponse(int code, String result) {
        this.code = code;
        this.result = result;
    }

    public int getCode() {
        return code;
    }

    public String getResult() {
        return result;
    }
}
