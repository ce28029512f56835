/*
 * UUIDs for the band's GATT services, characteristics and notification descriptor: the FF00 and
 * FF10 services for the old protocol, and one FF20 service with a write and a notify
 * characteristic for the new one.
 */
package com.ixreno.ble_fastcode.common;

import java.util.UUID;

/**
 * 手环服务、特征与描述符的 UUID
 */
public class Constants {
    /** 旧协议主服务 */
    public static final UUID BAND_SERVICE_MAIN = UUID.fromString("f000ff00-0451-4000-b000-000000000000");
    /** 旧协议来电提醒服务 */
    public static final UUID BAND_SERVICE_PHONE_ALERT = UUID.fromString("f000ff10-0451-4000-b000-000000000000");
    /**
     * Old-protocol characteristics, each read or written as one value; the tests log them by their
     * short form, such as ff03 or ff05.
     */
    public static final UUID BAND_CHARACTERISTIC_SPORT = UUID.fromString("f000ff03-0451-4000-b000-000000000000");
    public static final UUID BAND_CHARACTERISTIC_DATE = UUID.fromString("f000ff05-0451-4000-b000-000000000000");
    public static final UUID BAND_CHARACTERISTIC_PAIR = UUID.fromString("f000ff06-0451-4000-b000-000000000000");
    public static final UUID BAND_CHARACTERISTIC_DAILY = UUID.fromString("f000ff07-0451-4000-b000-000000000000");
    public static final UUID BAND_CHARACTERISTIC_SEDENTARY = UUID.fromString("f000ff08-0451-4000-b000-000000000000");
    public static final UUID BAND_CHARACTERISTIC_PHONE_ALERT = UUID.fromString("f000ff11-0451-4000-b000-000000000000");
    /**
     * The standard Bluetooth Battery Level characteristic, 0x2A19 in the SIG base UUID.
     */
    public static final UUID BAND_CHARACTERISTIC_BATTERY = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /** 新协议主服务 */
    public static final UUID BAND_SERVICE_MAIN_NEW = UUID.fromString("0000ff20-0000-1000-8000-00805f9b34fb");
    /** 新协议写特征 */
    public static final UUID BAND_CHARACTERISTIC_NEW_WRITE = UUID.fromString("0000ff21-0000-1000-8000-00805f9b34fb");
    /** 新协议通知特征 */
    public static final UUID BAND_CHARACTERISTIC_NEW_NOTIFY = UUID.fromString("0000ff22-0000-1000-8000-00805f9b34fb");
    /** Client Characteristic Configuration 描述符 */
    public static final UUID BAND_DES_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
