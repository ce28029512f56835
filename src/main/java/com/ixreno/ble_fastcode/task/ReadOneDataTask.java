/*
 * Runnable that reads one characteristic, chosen by UUID, through the device singleton when a
 * queue runs it.
 */
package com.ixreno.ble_fastcode.task;

import android.content.Context;

import com.ixreno.ble_fastcode.bluetooth.WristBandDevice;

import java.util.UUID;

/**
 * 读取一个旧协议特征
 */
public class ReadOneDataTask implements Runnable {
    private final Context context;
    private final UUID uuid;

    public ReadOneDataTask(Context context, UUID uuid) {
        this.context = context;
        this.uuid = uuid;
    }

    @Override
    public void run() {
        WristBandDevice.getInstance(context).readCharacteristic(uuid);
    }
}
