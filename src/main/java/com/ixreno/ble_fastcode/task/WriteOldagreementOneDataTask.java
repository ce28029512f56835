/*
 * Runnable that writes its payload to one characteristic, chosen by UUID, through the device
 * singleton when a queue runs it.
 */
package com.ixreno.ble_fastcode.task;

import android.content.Context;

import com.ixreno.ble_fastcode.bluetooth.WristBandDevice;

import java.util.UUID;

/**
 * 向一个旧协议特征写数据
 */
public class WriteOldagreementOneDataTask implements Runnable {
    private final Context context;
    private final UUID uuid;
    private final byte[] data;

    public WriteOldagreementOneDataTask(Context context, UUID uuid, byte[] data) {
        this.context = context;
        this.uuid = uuid;
        this.data = data;
    }

    @Override
    public void run() {
        WristBandDevice.getInstance(context).writeCharacteristic(uuid, data);
    }
}
