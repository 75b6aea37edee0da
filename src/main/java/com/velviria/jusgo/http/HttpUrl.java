/*
 * Holds the REST endpoint URLs, each formed by adding a path to one base address, plus a page-size
 * value. Several names resolve to the same string. BIND_DEVICE, SEARCH_DEVICE, UPDATE_DEVICE and
 * DELETE_DEVICE all end in /bike, and PUSH_TOKEN and BIND_UMENG share /push_token, so editing one
 * of them does not change the others.
 */
package com.velviria.jusgo.http;

/**
 * All members are static, so callers read the URLs straight from the class.
 */
public class HttpUrl {
    /**
     * Public and non-final, so any class can change it at run time. None of the URLs below depend
     * on it.
     */
    public static boolean isDebug = true ;

    /**
     * Every endpoint below is a compile-time constant built from this string. Java copies the full
     * URLs into the classes that use them, so those classes must be recompiled after a change
     * here. COUNT, by contrast, is a mutable static int read at run time.
     */
    private static final String DEFAULT_DOMAIN = "https://dev.api.bike.example/v1";

    // 获取验证码
    public static final String GET_CODE = DEFAULT_DOMAIN + "/sms_code";
    // 修改密码
    public static final String CHANGE_PWD = DEFAULT_DOMAIN + "/password";
    // 注册
    public static final String REGISTER = DEFAULT_DOMAIN + "/register";
    // 登录
    public static final String LOGIN = DEFAULT_DOMAIN + "/login";
    // 登出
    public static final String LOGOUT = DEFAULT_DOMAIN + "/logout";
    // 修改用户名
    public static final String CHANGE_NAME = DEFAULT_DOMAIN + "/username";
    // 修改手机号
    public static final String CHANGE_PHONE = DEFAULT_DOMAIN + "/phone";
    // 获取用户信息
    public static final String SEARCH_USER = DEFAULT_DOMAIN + "/user";
    // 获取车辆列表
    public static final String SEARCH_DEVICES = DEFAULT_DOMAIN + "/bikes";
    // 删除轨迹
    public static final String DELETE_RIDES = DEFAULT_DOMAIN + "/rides";
    // 上传或更改头像
    public static final String UPLOAD_PIC = DEFAULT_DOMAIN + "/portrait";
    // 发送用户反馈
    public static final String USER_FEEDBACK = DEFAULT_DOMAIN + "/feedback";
    // 推送token
    public static final String PUSH_TOKEN = DEFAULT_DOMAIN + "/push_token";
    // 绑定友盟推送
    public static final String BIND_UMENG = DEFAULT_DOMAIN + "/push_token";

    // 绑定车辆
    public static final String BIND_DEVICE = DEFAULT_DOMAIN + "/bike";
    // 查询车辆信息
    public static final String SEARCH_DEVICE = DEFAULT_DOMAIN + "/bike";
    // 修改车辆信息
    public static final String UPDATE_DEVICE = DEFAULT_DOMAIN  + "/bike";
    // 删除车辆信息
    public static final String DELETE_DEVICE = DEFAULT_DOMAIN  + "/bike";
    // 发送车辆指令
    public static final String RPC_DEVICE = DEFAULT_DOMAIN  + "/bike/rpc";
    // 获取车辆电压
    public static final String SEARCH_VOLTAGE = DEFAULT_DOMAIN  + "/voltage";
    // 创建电子围栏
    public static final String CREATE_FENCE = DEFAULT_DOMAIN  + "/fence";
    // 获取电子围栏
    public static final String GET_FENCE = DEFAULT_DOMAIN  + "/fence";
    // 更新电子围栏
    public static final String UPDATE_FENCE = DEFAULT_DOMAIN  + "/fence";
    // 删除电子围栏
    public static final String DELETE_FENCE = DEFAULT_DOMAIN  + "/fence";
    // 告警模式
    public static final String NOTIFY_METHOD = DEFAULT_DOMAIN  + "/notify_method";
    // 设置告警模式
    public static final String SET_NOTIFY_METHOD = DEFAULT_DOMAIN  + "/notify_method";
    // 获取告警模式
    public static final String GET_NOTIFY_METHOD = DEFAULT_DOMAIN  + "/notify_method";
    // 设备价格
    public static final String GET_PRICE = DEFAULT_DOMAIN  + "/price";
    // 设备续费
    public static final String DEVICE_RECHARGE = DEFAULT_DOMAIN  + "/recharge";
    // 查询告警信息
    public static final String SEARCH_ALARM = DEFAULT_DOMAIN  + "/alarm";
    // 删除告警信息
    public static final String DELETE_ALARM = DEFAULT_DOMAIN  + "/alarm";

    // 查询轨迹信息
    public static final String SEARCH_RIDES = DEFAULT_DOMAIN  + "/rides";
    // 数据条数
    public static int COUNT = 10;


}
