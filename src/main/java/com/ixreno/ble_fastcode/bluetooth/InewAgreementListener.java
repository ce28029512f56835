/*
 * Callbacks an app implements for a band on the new protocol: it was found, it can take writes,
 * and it replied with device information, a day's totals or one sport record.
 */
package com.ixreno.ble_fastcode.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.ixreno.ble_fastcode.model.DailySport;
import com.ixreno.ble_fastcode.model.FMdeviceInfo;
import com.ixreno.ble_fastcode.model.LocalSport;

/**
 * 由应用实现：新协议手环的回调
 */
public interface InewAgreementListener {
    void onWristBandFindNewAgreement(BluetoothDevice device);

    void onCharacteristicWriteData();

    void deviceInfoMessage(FMdeviceInfo info);

    void onWristBandReadDailyData(DailySport sport);

    void onWristBandReading(LocalSport sport);
}
