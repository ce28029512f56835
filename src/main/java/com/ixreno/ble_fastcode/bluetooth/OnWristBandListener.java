/*
 * Callbacks an app implements to hear of each scanned band and of an old-protocol band becoming
 * ready.
 */
package com.ixreno.ble_fastcode.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * 由应用实现：手环扫描与旧协议连接的回调
 */
public interface OnWristBandListener {
    void onWristBandFind(BluetoothDevice device);

    void onWristBandCharacteristic();
}
