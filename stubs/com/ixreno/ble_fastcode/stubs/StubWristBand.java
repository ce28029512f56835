/*
 * Stand-in of the wristband: a device, not rebuilt here, played under Robolectric for the tests and the
 * README example. It advertises a band's scan record; once WristBandDevice has opened the GATT link it
 * offers the band's services, allows notifications, answers the connection and notes what the phone
 * writes and reads; it sends the reply frames its caller gives it as notifications of at most 20 bytes.
 */
package com.ixreno.ble_fastcode.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.ixreno.ble_fastcode.common.Constants;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubWristBand {
    public static final String MAC = "C0:FF:EE:00:00:01";

    private static final int READ_WRITE = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;

    /** What the phone did, in order: "write UUID HEX" or "read UUID", each UUID by its 4 digits (ff21, 2902) */
    public final List<String> log = new CopyOnWriteArrayList<String>();

    private final boolean newProtocol;
    private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
    private BluetoothGattCharacteristic notify;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;

    /**
     * @param newProtocol true: a band with the FF20 service, false: an old-protocol band (F000FF00, F000FF10)
     */
    public StubWristBand(boolean newProtocol) {
        this.newProtocol = newProtocol;
        if (newProtocol) {
            BluetoothGattService main = new BluetoothGattService(Constants.BAND_SERVICE_MAIN_NEW, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            main.addCharacteristic(new BluetoothGattCharacteristic(Constants.BAND_CHARACTERISTIC_NEW_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
            notify = new BluetoothGattCharacteristic(Constants.BAND_CHARACTERISTIC_NEW_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notify.addDescriptor(new BluetoothGattDescriptor(Constants.BAND_DES_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
            main.addCharacteristic(notify);
            services.add(main);
        } else {
            BluetoothGattService main = new BluetoothGattService(Constants.BAND_SERVICE_MAIN, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID uuid : new UUID[] {Constants.BAND_CHARACTERISTIC_SPORT, Constants.BAND_CHARACTERISTIC_DATE, Constants.BAND_CHARACTERISTIC_PAIR,
                    Constants.BAND_CHARACTERISTIC_DAILY, Constants.BAND_CHARACTERISTIC_SEDENTARY, Constants.BAND_CHARACTERISTIC_BATTERY}) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, READ_WRITE, 0);
                characteristic.setValue(new byte[1]);
                main.addCharacteristic(characteristic);
            }
            BluetoothGattService alert = new BluetoothGattService(Constants.BAND_SERVICE_PHONE_ALERT, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            alert.addCharacteristic(new BluetoothGattCharacteristic(Constants.BAND_CHARACTERISTIC_PHONE_ALERT, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
            services.add(main);
            services.add(alert);
        }
    }

    /** A scan record that advertises one 16-bit service id, after the flags */
    public static byte[] advertising(int serviceId) {
        return Arrays.copyOf(new byte[] {2, 1, 6, 3, 3, (byte) serviceId, (byte) (serviceId >> 8)}, 62);
    }

    public byte[] scanRecord() {
        return advertising(newProtocol ? 0xFF20 : 0xFF00);
    }

    /** Takes the GATT link that the phone opened to this band: offers the services and answers the connection */
    public void answer(BluetoothAdapter adapter) {
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt link = shadowOf(gatt);
        phone = link.getGattCallback();
        link.setGattCallback(new Recorder());
        for (BluetoothGattService service : services) {
            link.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                link.allowCharacteristicNotification(characteristic);
            }
        }
        link.notifyConnection(MAC);
    }

    /** Sends a frame (or any piece) to the phone as notifications of FF22, 20 bytes at most each */
    public void send(byte[] frame) {
        for (int i = 0; i < frame.length; i += 20) {
            byte[] piece = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
            notify.setValue(piece);
            // Each piece reaches the phone's callback on the caller's thread before send returns,
            // unlike Android, which delivers GATT callbacks to the app asynchronously on a binder
            // thread.
            phone.onCharacteristicChanged(gatt, notify, piece);
        }
    }

    private static String name(UUID uuid) {
        return uuid.toString().substring(4, 8);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** Notes what reaches the band and hands every callback on to the phone's */
    private class Recorder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            log.add("write " + name(descriptor.getUuid()) + " " + hex(descriptor.getValue()));
            phone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log.add("write " + name(characteristic.getUuid()) + " " + hex(characteristic.getValue()));
            phone.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log.add("read " + name(characteristic.getUuid()));
            phone.onCharacteristicRead(gatt, characteristic, status);
        }
    }
}
