/*
 * Application subclass carrying a static flag for the connected band's protocol.
 */
package com.ixreno.ble_fastcode.common;

import android.app.Application;

public class ZeronerApplication extends Application {
    /**
     * 已连接的手环是否走新协议（FF20 服务）
     */
    public static boolean newAPI = false;
}
