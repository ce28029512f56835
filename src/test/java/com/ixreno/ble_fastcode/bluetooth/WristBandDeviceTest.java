/*
 * Checks the WristBandDevice singleton under Robolectric against StubWristBand: scanning,
 * connecting and discovery, queued new-protocol commands, alert glyph frames, reply decoding,
 * old-protocol characteristics and failure paths. Main-looper time moves only through idle, while
 * writes from the background queues are polled for with await. band.log lists each read and write
 * the band saw; after a new-protocol connect, its first entry is the descriptor write 2902 0100.
 * Events records listener calls and the last decoded replies, and broadcasts lists the intents
 * sent through the application.
 */
package com.ixreno.ble_fastcode.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.ixreno.ble_fastcode.common.ZeronerApplication;
import com.ixreno.ble_fastcode.model.DailySport;
import com.ixreno.ble_fastcode.model.FMdeviceInfo;
import com.ixreno.ble_fastcode.model.LocalSport;
import com.ixreno.ble_fastcode.stubs.StubWristBand;
import com.ixreno.ble_fastcode.task.NewAgreementBackgroundThreadManager;
import com.ixreno.ble_fastcode.task.WriteOneDataTask;
import com.ixreno.ble_fastcode.utils.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WristBandDeviceTest {
    /**
     * Each test instance gets a new Events, so calls starts empty in every test.
     */
    private final Events events = new Events();
    private Application app;
    private BluetoothAdapter adapter;
    private WristBandDevice device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The tests expect the singleton to report to this test's recorder.
        device = WristBandDevice.getInstance(app, events, events);
    }

    @After
    public void tearDown() {
        // The device is one shared singleton, so closing the link here keeps one test's connection
        // out of the next.
        device.disconnect();
    }

    // Scan

    @Test
    public void scanFindsBandsAndStopsAfterTenSeconds() {
        device.startLeScan();
        assertTrue(device.isScanning());
        device.onLeScan(adapter.getRemoteDevice(StubWristBand.MAC), -50, new StubWristBand(true).scanRecord());
        device.onLeScan(adapter.getRemoteDevice(StubWristBand.MAC), -50, new StubWristBand(false).scanRecord());
        // Each band, whatever its protocol, is expected to yield find and then findNew.
        assertEquals(Arrays.asList("find", "findNew", "find", "findNew"), events.calls);

        // The scan ends after 10 s of looper time.
        idle(10000);
        assertFalse(device.isScanning());
    }

    // Connect

    @Test
    public void connectDiscoversNewBandAndStartsIt() throws Exception {
        StubWristBand band = new StubWristBand(true);
        device.connectMac(StubWristBand.MAC);
        band.answer(adapter);
        // The connect broadcast comes as soon as the band answers, before discovery.
        assertEquals(Arrays.asList("com.WRISTBAND_CONNECT"), broadcasts());

        idle(1500);
        // After the 1.5 s delay: the new-protocol flag is set, writeData has been called once, and
        // only the descriptor has been written so far.
        assertTrue(ZeronerApplication.newAPI);
        assertTrue(device.isConnected());
        assertEquals(Arrays.asList("writeData"), events.calls);
        assertEquals(Arrays.asList("write 2902 0100"), band.log);

        // After 3 s more of looper time the library writes 21FF12020001 on its own, as the second
        // log entry.
        idle(3000);
        await(band.log, 2);
        assertEquals("write ff21 21FF12020001", band.log.get(1));

        BluetoothDevice remote = adapter.getRemoteDevice(StubWristBand.MAC);
        // A drop from the band's side should broadcast disconnect, and a later disconnect() still
        // closes the GATT.
        shadowOf(remote).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("com.WRISTBAND_DISCONNECT", broadcasts().get(1));
        device.disconnect();
        assertTrue(shadowOf(shadowOf(remote).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void disconnectAndFailedConnectionLetTheLinkGo() {
        connect(true);
        BluetoothDevice remote = adapter.getRemoteDevice(StubWristBand.MAC);
        device.disconnect();
        assertFalse(device.isConnected());
        assertEquals(Arrays.asList("com.WRISTBAND_CONNECT", "com.WRISTBAND_DISCONNECT"), broadcasts());
        assertTrue(shadowOf(shadowOf(remote).getBluetoothGatts().get(0)).isClosed());

        // error 133 closes the link, so the next connect opens a new one
        device.connectMac(StubWristBand.MAC);
        shadowOf(remote).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        device.connectMac(StubWristBand.MAC);
        // Three GATTs: the first link, the one ended by error 133, and a fresh one.
        assertEquals(3, shadowOf(remote).getBluetoothGatts().size());
    }

    // Commands, one after another

    @Test
    public void queuedCommandsAreWrittenInOrder() throws Exception {
        StubWristBand band = connect(true);
        // Frames built by the device and queued unchanged; each should reach ff21 byte for byte,
        // in queue order.
        List<byte[]> frames = Arrays.asList(device.getFmVersionInfo(), device.getPower(), device.readWristBandTime(),
                device.writeWristBandDateNew(), device.writeWristBandUserNew(175, 70, true, 30, 8000),
                device.setWristBandGestureAndLight(true, false, true, true, false), device.setWristBandSelfie(true),
                device.setWristBandGameData(2), device.setPhoneStatue(), device.writeWristDialy(), device.readDialyData(),
                device.writeWristBandMintunue(), device.updateDevice(), device.writeVersion(), device.setWristBandBle());
        List<String> expected = new ArrayList<String>();
        for (byte[] frame : frames) {
            NewAgreementBackgroundThreadManager.getInstance().addTask(new WriteOneDataTask(app, frame));
            expected.add("write ff21 " + device.bytesToString(frame));
        }
        // writeClock queues its own frame: 21FF14, length 5, carrying 1, 0x7F, 7 and 30 = 0x1E
        // among its five data bytes.
        device.writeClock(1, 0x7F, 7, 30);
        expected.add("write ff21 21FF140501007F071E");
        // 1 + size accounts for the descriptor write logged first.
        await(band.log, 1 + expected.size());
        device.writeDataToPedomater(0x7F, 9, 18);
        expected.add("write ff21 21FF1607007F091206C800");
        await(band.log, 1 + expected.size());
        // The sublist from index 1 drops the descriptor write.
        assertEquals(expected, band.log.subList(1, band.log.size()));
    }

    // Call and SMS alerts

    @Test
    public void alertsAreSentAsGlyphsInTwentyBytePieces() throws Exception {
        StubWristBand band = connect(true);
        device.writeWristBandSmsAlertNew(app, "A1");
        await(band.log, 4);
        // The 55-byte frame goes out as 20 + 20 + 15 bytes; entry 0 is the descriptor write.
        assertEquals(Arrays.asList(20, 20, 15), Arrays.asList(written(band, 1).length, written(band, 2).length, written(band, 3).length));
        byte[] frame = concat(written(band, 1), written(band, 2), written(band, 3));
        // header, length 51, SMS, then 'A' as a wide 32-byte glyph and '1' as a narrow 16-byte one
        assertEquals("21FF313302", device.bytesToString(Arrays.copyOf(frame, 5)));
        // A flag byte precedes each glyph: 1 before the 32-byte glyph, 0 before the 16-byte one.
        assertEquals(1, frame[5]);
        // Non-zero bit counts show the glyphs were drawn, not what shape they have.
        assertNotEquals(0, bits(Arrays.copyOfRange(frame, 6, 38)));
        assertEquals(0, frame[38]);
        assertNotEquals(0, bits(Arrays.copyOfRange(frame, 39, 55)));

        // One narrow glyph: length 0x12 = 18 = 1 + 1 + 16, type 01; the 22 bytes take two writes,
        // so the log reaches 6 entries.
        device.writeWristBandPhoneAlertNew(app, "1");
        await(band.log, 6);
        assertEquals("21FF311201", device.bytesToString(Arrays.copyOf(written(band, 4), 5)));
    }

    // Band replies

    @Test
    public void bandRepliesReachTheApp() throws Exception {
        StubWristBand band = connect(true);
        // Reply 0x00, length 0x12: model bytes 49364852 are read as ASCII, version bytes joined
        // with dots, and address bytes written as hex.
        band.send(frame("22FF0012 0000 49364852 0000 01020304 C0FFEE000001"));
        assertEquals("I6HR", events.info.getModel());
        assertEquals("1.2.3.4", events.info.getSwversion());
        assertEquals("C0FFEE000001", events.info.getBleAddr());

        band.send(frame("22FF2310 1A0B0A00 34120000 39300000 E8030000"));
        DailySport day = events.daily;
        assertEquals(Arrays.asList(2026, 12, 11, 4660), Arrays.asList(day.getYear(), day.getMonth(), day.getDay(), day.getSteps()));
        assertEquals(1234.5f, day.getDistance(), 0.01f);
        assertEquals(100f, day.getCalories(), 0.01f);
        // Reply 0x27 reaches the same daily callback; day byte 09 gives day 10.
        band.send(frame("22FF2710 1A0B0900 01000000 00000000 00000000"));
        assertEquals(10, events.daily.getDay());

        // Reply 0x25 with length 0x0D = 13 makes 17 bytes in all, the record LocalSport.parse
        // decodes.
        band.send(frame("22FF250D 031E080A0B1A01 F401 AC0D FA00"));
        LocalSport sport = events.sport;
        assertEquals(Arrays.asList(3, 2026, 12, 11, 8, 30, 1, 500),
                Arrays.asList(sport.getIndex(), sport.getYear(), sport.getMonth(), sport.getDay(), sport.getHour(),
                        sport.getMinute(), sport.getSportType(), sport.getSteps()));
        assertEquals(350f, sport.getDistance(), 0.01f);
        assertEquals(25f, sport.getCalories(), 0.01f);

        // A clock five minutes behind makes the library write a 21FF10 frame with six data bytes.
        band.send(clockFrame(-5 * 60));
        await(band.log, 2);
        assertTrue(band.log.get(1).startsWith("write ff21 21FF1006"));

        // Command 0x40 with 01 broadcasts selfie; with 02 it broadcasts find-phone.
        band.send(frame("22FF4001 01"));
        band.send(frame("22FF4001 02"));
        assertEquals(Arrays.asList("com.WRISTBAND_CONNECT", "com.ACTION_SELFIE_DATA", "com.ACTION_FIND_PHONE"), broadcasts());
    }

    // Old protocol

    @Test
    public void oldBandReadsAndWritesItsCharacteristics() throws Exception {
        StubWristBand band = new StubWristBand(false);
        device.connect(adapter.getRemoteDevice(StubWristBand.MAC));
        band.answer(adapter);
        idle(1500);
        assertFalse(ZeronerApplication.newAPI);
        assertEquals(Arrays.asList("characteristic"), events.calls);

        device.readWristBandData();
        device.readWristBandPairCode();
        device.readWristBandDailyData();
        device.readWristBandDate();
        device.readWristBandBattery();
        device.readWristBandSedentary();
        device.writeWristBandLit(true);
        device.writeWristBandSedentary(new byte[] {1, 9, 18});
        device.readCharacteristicOld();
        await(band.log, 11);
        device.writeWristBandDate();
        await(band.log, 12);
        assertEquals(Arrays.asList("read ff03", "read ff06", "read ff07", "read ff05", "read 2a19", "read ff08",
                "write ff06 02", "write ff08 010912", "read ff05", "read ff07", "read ff03"), band.log.subList(0, 11));
        assertTrue(band.log.get(11).startsWith("write ff05 " + String.format("%02X", new DateUtil().getYear() - 2000)));
    }

    // Error paths

    @Test
    public void otherDevicesScanRecordsAreIgnored() {
        // Advertised 16-bit services FFF0 and 180D are not the band's, so no listener is called.
        device.onLeScan(adapter.getRemoteDevice(StubWristBand.MAC), -50, StubWristBand.advertising(0xFFF0));
        device.onLeScan(adapter.getRemoteDevice(StubWristBand.MAC), -50, StubWristBand.advertising(0x180D));
        assertEquals(new ArrayList<String>(), events.calls);
    }

    @Test
    public void piecesOutsideAFrameAreDropped() throws Exception {
        StubWristBand band = connect(true);
        // A first byte of 0x12 instead of 0x22 does not start a reply, so only the second reply
        // broadcasts.
        band.send(frame("12FF4001 01"));
        band.send(frame("22FF4001 02"));
        assertEquals(Arrays.asList("com.WRISTBAND_CONNECT", "com.ACTION_FIND_PHONE"), broadcasts());

        // a reply cut off by a dropped link is not joined to the next one
        band.send(Arrays.copyOf(frame("22FF0012 0000 49364852 0000 01020304 C0FFEE000001"), 20));
        // The drop should discard the 20 buffered bytes, so the next reply parses on its own.
        shadowOf(adapter.getRemoteDevice(StubWristBand.MAC)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        band.send(frame("22FF4001 02"));
        assertEquals(Arrays.asList("com.WRISTBAND_CONNECT", "com.ACTION_FIND_PHONE", "com.WRISTBAND_DISCONNECT",
                "com.ACTION_FIND_PHONE"), broadcasts());
    }

    @Test
    public void clockWithinThirtySecondsIsLeftAlone() throws Exception {
        StubWristBand band = connect(true);
        // Ten seconds off is within the 30 s allowed, so no clock frame comes before the power
        // request.
        band.send(clockFrame(-10));
        byte[] power = device.getPower();
        NewAgreementBackgroundThreadManager.getInstance().addTask(new WriteOneDataTask(app, power));
        await(band.log, 2);
        assertEquals(Arrays.asList("write 2902 0100", "write ff21 " + device.bytesToString(power)), band.log);
    }

    @Test
    public void commandWithNoBandDoesNotStallTheNext() throws Exception {
        // Queued with no band linked: no answer comes, so the worker waits out its 3 s timeout.
        NewAgreementBackgroundThreadManager.getInstance().addTask(new WriteOneDataTask(app, device.getPower()));
        Thread.sleep(300); // the queue tries it while no band is there
        StubWristBand band = connect(true);
        byte[] version = device.getFmVersionInfo();
        NewAgreementBackgroundThreadManager.getInstance().addTask(new WriteOneDataTask(app, version));
        // At about 800 ms, well inside the timeout, the second task is still held.
        Thread.sleep(500);
        assertEquals("held until the first is given up", 1, band.log.size());
        // Once the timeout frees the worker, the version frame is written; the first write never
        // reached the band.
        await(band.log, 2);
        assertEquals(Arrays.asList("write 2902 0100", "write ff21 " + device.bytesToString(version)), band.log);
    }

    @Test
    public void characteristicTheBandLacksIsLoggedAndNotWritten() throws Exception {
        StubWristBand band = connect(true);
        // Clears earlier logs so that only warnings from these two calls are counted.
        ShadowLog.clear();
        device.writeWristBandLit(true);
        device.readWristBandBattery();
        // A new-protocol band lacks these characteristics: nothing reaches it, and each call logs
        // one warning starting with 找不到.
        assertEquals(Arrays.asList("write 2902 0100"), band.log);
        int warnings = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WristBandDevice")) {
            if (item.type == Log.WARN && item.msg.startsWith("找不到")) {
                warnings++;
            }
        }
        assertEquals(2, warnings);
    }

    /**
     * Connects by MAC, lets the band answer and advances past the 1.5 s discovery; background
     * writes may still be pending when it returns.
     */
    private StubWristBand connect(boolean newProtocol) {
        StubWristBand band = new StubWristBand(newProtocol);
        device.connectMac(StubWristBand.MAC);
        band.answer(adapter);
        idle(1500);
        return band;
    }

    /**
     * Advances the main-looper clock, running any delayed work that falls due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Waits for the background writers, up to 8 s */
    private static void await(List<String> log, int size) throws InterruptedException {
        // Returns quietly on timeout, so the assertion that follows reports what was actually
        // logged.
        long deadline = System.currentTimeMillis() + 8000;
        while (log.size() < size && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        // Actions of every broadcast sent so far, in the order sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static byte[] written(StubWristBand band, int index) {
        // Parses the hex after the "write ff21 " prefix back into bytes.
        return frame(band.log.get(index).substring("write ff21 ".length()));
    }

    private static byte[] frame(String hex) {
        // Spaces only group the bytes; an odd trailing digit is ignored because the length is
        // halved.
        hex = hex.replace(" ", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] clockFrame(int offsetSeconds) {
        DateUtil now = new DateUtil();
        // Seconds outside 0-59 roll into minutes, hours and days through the lenient calendar.
        DateUtil band = new DateUtil(now.getYear(), now.getMonth(), now.getDay(), now.getHour(), now.getMinute(), now.getSecond() + offsetSeconds);
        // Same 0x11 encoding as in the example: year less 2000, zero-based month and day.
        return new byte[] {0x22, (byte) 0xFF, 0x11, 6, (byte) (band.getYear() - 2000), (byte) (band.getMonth() - 1),
                (byte) (band.getDay() - 1), (byte) band.getHour(), (byte) band.getMinute(), (byte) band.getSecond()};
    }

    private static byte[] concat(byte[]... pieces) {
        // Starts empty and folds each piece on with the library's concat.
        byte[] all = new byte[0];
        for (byte[] piece : pieces) {
            all = WristBandDevice.concat(all, piece);
        }
        return all;
    }

    private static int bits(byte[] glyph) {
        int count = 0;
        for (byte b : glyph) {
            // Counts set pixels; masking with 0xFF keeps sign extension from adding 24 extra bits
            // for negative bytes.
            count += Integer.bitCount(b & 0xFF);
        }
        return count;
    }

    /** The app's listeners: notes each call */
    private static class Events implements OnWristBandListener, InewAgreementListener {
        /**
         * A copy-on-write list, because listener calls may add from other threads while the test
         * compares it.
         */
        final List<String> calls = new CopyOnWriteArrayList<String>();
        /**
         * Each field holds the last reply decoded; a later reply replaces it.
         */
        FMdeviceInfo info;
        DailySport daily;
        LocalSport sport;

        public void onWristBandFind(BluetoothDevice device) { calls.add("find"); }
        public void onWristBandCharacteristic() { calls.add("characteristic"); }
        public void onWristBandFindNewAgreement(BluetoothDevice device) { calls.add("findNew"); }
        public void onCharacteristicWriteData() { calls.add("writeData"); }
        public void deviceInfoMessage(FMdeviceInfo info) { this.info = info; }
        public void onWristBandReadDailyData(DailySport sport) { this.daily = sport; }
        public void onWristBandReading(LocalSport sport) { this.sport = sport; }
    }
}
