// Stand-in for the push SDK's registration callback (the push service can't be had).
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String code, String message);
}
