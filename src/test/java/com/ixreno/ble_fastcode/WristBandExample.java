/*
 * Runs the library end to end under Robolectric, with StubWristBand playing the band: it scans,
 * feeds in the advertisement, lets the link open and discovery run, makes the band reply, then
 * prints every read and write the band logged. The test is its own listener for both roles:
 * finding a new-protocol band triggers a connect, and readiness queues version, clock and
 * daily-data requests plus an SMS alert. A band clock seven minutes off should make the library
 * write a clock-setting frame, and the run waits for that write or for 10 s.
 */
package com.ixreno.ble_fastcode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.ixreno.ble_fastcode.bluetooth.InewAgreementListener;
import com.ixreno.ble_fastcode.bluetooth.OnWristBandListener;
import com.ixreno.ble_fastcode.bluetooth.WristBandDevice;
import com.ixreno.ble_fastcode.model.DailySport;
import com.ixreno.ble_fastcode.model.FMdeviceInfo;
import com.ixreno.ble_fastcode.model.LocalSport;
import com.ixreno.ble_fastcode.stubs.StubWristBand;
import com.ixreno.ble_fastcode.task.NewAgreementBackgroundThreadManager;
import com.ixreno.ble_fastcode.task.WriteOneDataTask;
import com.ixreno.ble_fastcode.utils.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * How an app uses the library, with Robolectric as the phone and the band from stubs/:
 * mvn -q test -Dtest=WristBandExample -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class WristBandExample implements OnWristBandListener, InewAgreementListener {
    private Application app;
    private WristBandDevice device;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        StubWristBand band = new StubWristBand(true);

        // Registers this test for both callback sets; device is assigned before the scan, and
        // onWristBandFindNewAgreement relies on that.
        device = WristBandDevice.getInstance(app, this, this);
        device.startLeScan();
        // the host's part: the band's advertisement reaches the scan callback
        device.onLeScan(adapter.getRemoteDevice(StubWristBand.MAC), -60, band.scanRecord());
        // the band answers the link that connect() opened; services are discovered 1.5 s later
        band.answer(adapter);
        // Robolectric's main looper runs delayed work only as time is advanced, so discovery and
        // onCharacteristicWriteData happen here.
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);

        // the band replies: its device information, its clock 7 minutes slow, a day's totals
        band.send(new byte[] {0x22, (byte) 0xFF, 0x00, 18, 0, 0, 'I', '6', 'H', 'R', 0, 0, 1, 2, 3, 4,
                (byte) 0xC0, (byte) 0xFF, (byte) 0xEE, 0, 0, 1});
        DateUtil now = new DateUtil();
        // Minute -7 rolls back into the previous hour through the lenient calendar.
        DateUtil clock = new DateUtil(now.getYear(), now.getMonth(), now.getDay(), now.getHour(), now.getMinute() - 7, now.getSecond());
        // Reply 0x11 with length 6: year less 2000, zero-based month and day, then hour, minute
        // and second.
        band.send(new byte[] {0x22, (byte) 0xFF, 0x11, 6, (byte) (clock.getYear() - 2000), (byte) (clock.getMonth() - 1),
                (byte) (clock.getDay() - 1), (byte) clock.getHour(), (byte) clock.getMinute(), (byte) clock.getSecond()});
        // Reply 0x23, a day's totals: steps 0x1234 = 4660, distance 12345 / 10 = 1234.5, calories
        // 1000 / 10 = 100.
        band.send(new byte[] {0x22, (byte) 0xFF, 0x23, 16, 26, 11, 10, 0, 0x34, 0x12, 0, 0, 0x39, 0x30, 0, 0, (byte) 0xE8, 3, 0, 0});

        // the time frame is queued last: once it is written, so is everything before it
        long deadline = System.currentTimeMillis() + 10000;
        // 21FF10 starts the clock-setting frame; reading the last entry needs a non-empty log, and
        // the descriptor write made at discovery provides one.
        while (!band.log.get(band.log.size() - 1).startsWith("write ff21 21FF10") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        System.out.println("written to the band:");
        for (String entry : band.log) {
            System.out.println("  " + entry);
        }
        // Closes the link the singleton holds.
        device.disconnect();
    }

    public void onWristBandFind(BluetoothDevice device) {
        System.out.println("found a band: " + device.getAddress());
    }

    public void onWristBandFindNewAgreement(BluetoothDevice found) {
        System.out.println("new-protocol band, connecting: " + found.getAddress());
        // Connects from inside the scan callback.
        device.connect(found);
    }

    public void onWristBandCharacteristic() {
        System.out.println("old-protocol band ready");
    }

    public void onCharacteristicWriteData() {
        System.out.println("band ready: asking for its version, clock and daily data, sending an SMS alert");
        // Each frame waits on the queue for the previous frame's answer or its 3 s timeout.
        NewAgreementBackgroundThreadManager.getInstance().addTask(new WriteOneDataTask(app, device.getFmVersionInfo()));
        NewAgreementBackgroundThreadManager.getInstance().addTask(new WriteOneDataTask(app, device.readWristBandTime()));
        NewAgreementBackgroundThreadManager.getInstance().addTask(new WriteOneDataTask(app, device.readDialyData()));
        // The alert test shows such an alert written as one frame cut into pieces of at most 20
        // bytes.
        device.writeWristBandSmsAlertNew(app, "Hi 2u");
    }

    public void deviceInfoMessage(FMdeviceInfo info) {
        System.out.println("device information: model " + info.getModel() + ", firmware " + info.getSwversion() + ", address " + info.getBleAddr());
    }

    public void onWristBandReadDailyData(DailySport sport) {
        System.out.println("day's totals " + sport.getYear() + "-" + sport.getMonth() + "-" + sport.getDay() + ": " + sport.getSteps()
                + " steps, distance " + sport.getDistance() + ", calories " + sport.getCalories());
    }

    public void onWristBandReading(LocalSport sport) {
        System.out.println("sport record " + sport.getIndex() + ": " + sport.getSteps() + " steps");
    }
}
