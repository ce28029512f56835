/*
 * Runnable that hands one complete new-protocol frame to the device singleton's writer; on the
 * acknowledged queue, the next frame waits for the band's answer to this one.
 */
package com.ixreno.ble_fastcode.task;

import android.content.Context;

import com.ixreno.ble_fastcode.bluetooth.WristBandDevice;

/**
 * 向新协议写特征写一帧数据
 */
public class WriteOneDataTask implements Runnable {
    private final Context context;
    private final byte[] data;

    public WriteOneDataTask(Context context, byte[] data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public void run() {
        WristBandDevice.getInstance(context).writeDataToWristBand(data);
    }
}
