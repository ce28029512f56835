/*
 * Manages one Bluetooth LE link to a wristband through a shared singleton. Scan results are
 * filtered by matching hex patterns in the advertisement. Connecting leads to service discovery
 * after 1.5 s, which picks one of two protocols, records the choice in ZeronerApplication.newAPI
 * and caches that protocol's characteristics. On the new protocol, notifications are turned on and
 * a first command is queued 3 s later. Replies arrive in chunks, are joined into whole frames and
 * then routed by header byte to the listeners or to broadcasts. Outgoing commands are framed as
 * 0x21 0xFF header length payload and put on background task queues; each write completion on the
 * new protocol removes one queued task.
 */
package com.ixreno.ble_fastcode.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.ixreno.ble_fastcode.common.Constants;
import com.ixreno.ble_fastcode.common.ZeronerApplication;
import com.ixreno.ble_fastcode.model.DailySport;
import com.ixreno.ble_fastcode.model.FMdeviceInfo;
import com.ixreno.ble_fastcode.model.LocalSport;
import com.ixreno.ble_fastcode.model.PebbleBitmap;
import com.ixreno.ble_fastcode.task.BackgroundThreadManager;
import com.ixreno.ble_fastcode.task.NewAgreementBackgroundThreadManager;
import com.ixreno.ble_fastcode.task.ReadOneDataTask;
import com.ixreno.ble_fastcode.task.WriteOldagreementOneDataTask;
import com.ixreno.ble_fastcode.task.WriteOneDataTask;
import com.ixreno.ble_fastcode.utils.ByteUtil;
import com.ixreno.ble_fastcode.utils.DateUtil;
import com.ixreno.ble_fastcode.utils.LogUtil;
import com.ixreno.ble_fastcode.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * BLE设备操作类，负责BLE设备的扫描、连接、断开以及数据读取、特征监听、数据写入等操作
 */
@SuppressLint({"NewApi"})
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class WristBandDevice extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback
{
    /**
     * 日志 TAG
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * 默认输出日志
     */
    private static boolean isLogEnabled = true;
    /**
     * 对象句柄
     */
    private static WristBandDevice instance;

    /**
     * 应用上下文对象
     */
    private Context context;


    /**
     * 获得单例操作
     *
     * @param context
     * @return
     */
    public synchronized static WristBandDevice getInstance(Context context, OnWristBandListener listener,InewAgreementListener newListener) {
        // Only the first call builds the instance. Every later call still overwrites the context
        // and both listeners, so callbacks go to the most recent caller, and passing null clears a
        // listener.
        if (instance == null) {
            instance = new WristBandDevice(context, listener,newListener);
        }
        instance.context = context;
        instance.newListener = newListener;
        instance.listener = listener;
        return instance;
    }
    
    // Unlike the three-argument overload, this leaves the context and listeners of an existing
    // instance untouched. If the instance is first created here, both listeners stay null until
    // setListener or the other overload sets them.
    public static WristBandDevice getInstance(Context context) {
        if (instance == null) {
            instance = new WristBandDevice(context);
        }
        return instance;
    }

    // Set only through setLeDevice and read only through getLeDevice; connect and connectMac use
    // the separate device field instead.
    private BluetoothDevice wristband;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    // Replaced on each successful service discovery and searched linearly by getCharacteristic.
    // While it is empty, isConnected() reports false even if the link is up.
    private List<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();
    // Created in the constructor with no looper argument, so the delayed scan stop, the delayed
    // service discovery and the delayed first command all run on the thread that built the
    // instance.
    private Handler mHandler;

    // Milliseconds, so every scan is stopped automatically after 10 seconds.
    private final int SCAN_PERIOD = 10000;
    private BluetoothDevice device;
    private boolean isConnected = false;

    private boolean isScanning = false;
    private boolean isLit = false;

	private OnWristBandListener listener;
	private InewAgreementListener newListener;

    // True means the next notification must begin a new reply frame. False means a frame is half
    // received and the next notification is appended to it.
    private boolean isDataOver = true;
    // datas buffers the frame being assembled, header included. dataLength is the payload length
    // taken from byte 3 of the frame's first chunk.
    private byte[] datas = null;
    private int dataLength;

    public WristBandDevice(Context context) {
        this(context, null, null);
    }

    public WristBandDevice(Context context, OnWristBandListener listener, InewAgreementListener newListener) {
        mHandler = new Handler();
        // Stores the adapter once here; startLeScan fetches it again if it is missing or Bluetooth
        // is off.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        this.listener = listener;
        this.newListener = newListener;
        this.context = context;
    }

    /**
     * 开始扫描蓝牙设备
     */
    public void startLeScan() {
    	// Every exception is caught and printed, so a failed start only leaves isScanning set to
    	// true.
    	try {
            if (isLogEnabled){ LogUtil.e(TAG, "+++ START LE SCAN +++"); }
            // Fetches the adapter again in case it was null or Bluetooth was off when this object
            // was built.
            if(adapter == null || !adapter.isEnabled()) {
                BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                adapter = manager.getAdapter();
            }

            // The stop is scheduled before the scan starts, and timers from earlier calls are not
            // removed. A scan restarted within 10 s of an earlier start therefore ends when the
            // earlier timer fires.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    stopLeScan();
                }
            }, SCAN_PERIOD);
            isScanning = true;
            adapter.startLeScan(this);
        }
        catch(Exception ex) { ex.printStackTrace(); }
    }

    /**
     * 停止扫描蓝牙设备
     */
    public void stopLeScan() {
    	// Clears the flag before calling the adapter, so isScanning() returns false even if the
    	// stop call throws.
    	try{
            if (isLogEnabled){ LogUtil.e(TAG, "+++ STOP LE SCAN +++"); }
            isScanning = false;
            adapter.stopLeScan(this);
        }
        catch(Exception ex) { ex.printStackTrace(); }
    }

    public boolean isScanning(){
        return isScanning;
    }

    // Called by the adapter for each advertisement while a scan is running. Wristbands are
    // reported to both listeners. Scales are only logged.
    @SuppressLint("NewApi")
    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        try {
            if (isLogEnabled){ LogUtil.e(TAG, "+++ ON LE SCAN +++"); }
        if (isIwownDev(scanRecord)) {

                if (isLogEnabled){ LogUtil.i(TAG, String.format("手环设备：%s（%s）" + rssi, device.getName(), device.getAddress())); }

           
            BluetoothDevice de = device;
            if (TextUtils.isEmpty(device.getName())) {
                
                de = device;
            }
            if (this.listener != null) {
                this.listener.onWristBandFind(de);
            }
            if (this.newListener != null) {
                this.newListener.onWristBandFindNewAgreement(de);
                    }
            device.getUuids();
                    }
		else if(isElectronicScale(scanRecord)){
        	 if (isLogEnabled){ LogUtil.i(TAG, String.format("体重秤设备：%s（%s）", device.getName(), device.getAddress())); }
        }
        }
        catch(Exception ex) { ex.printStackTrace(); }
    }
    //将久坐参数写入手环
    public void writeDataToPedomater(int week,int begin,int end){
    	// Builds a 7-byte payload: byte 0 is 0, then week, begin and end, the constant 6, and 200
    	// as a little-endian 16-bit value. With header form_Header(1, 6) = 0x16 the frame is 21 FF
    	// 16 07 00 week begin end 06 C8 00. It goes on the BackgroundThreadManager queue, not the
    	// new-protocol queue.
    	byte[] byteData = new byte[7];
        byte b = form_Header(1, 6);
        ArrayList<byte[]> sedentary = new ArrayList();
        
        byteData[0] = (byte)0;
        byteData[1] = (byte)week;
        byteData[2] = (byte)begin;
        byteData[3] = (byte)end;
        byteData[4] = (byte)6;

        // 200 splits into low = 200 % 256 = 200 and high = 0. Each part is cast to a byte, so only
        // the lowest 8 bits are kept.
        int val=200;
        int low = val % 256;
        int high = (val - low) / 256;
        byteData[5] = (byte)low;
        byteData[6] = (byte)high;

        sedentary.add(byteData);
        byte[] data = writeWristBandData(true, b, sedentary);

        WriteOneDataTask oneDateTask=new WriteOneDataTask(context, data);
        // 写入数据下发到队列中
        BackgroundThreadManager.getInstance().addTask(oneDateTask);
    	
    }

    // Walks the advertisement as length-prefixed structures: a length byte, a type byte, then
    // length-1 data bytes. It returns true as soon as one structure's reordered data, written as
    // hex, contains FF00 or FF20.
    private boolean isIwownDev(byte[] scanRecord){
        for (int i = 0; i < scanRecord.length; i++) {
            int len = scanRecord[i];
            // Stops on a length byte above 127, which reads as negative, or on a structure that
            // would run past the end of the array. The structure uses indexes i to i+len, so i+len
            // must be a valid index.
            if (len < 0 || i + len >= scanRecord.length) {
                break;
            }
            // A structure with only a type byte is skipped. i moves by len here, and the loop's
            // i++ then lands on the next length byte.
            if (len == 1) {
                i = i + len;
                continue;
            }
            // A zero length marks the padding after the last structure, so parsing ends.
            if (len == 0) {
                
                break;
            }
           
            int type = scanRecord[i+1];
            
            byte[] data = new byte[len-1];
            for (int j = 0; j < len-1; j++) {
                data[j] =scanRecord[i + 2+j];
            }
            // When the data has an even number of bytes, each pair is swapped; an odd count is
            // copied as is. Example: structure 03 03 00 FF has len 3 and data 00 FF, which becomes
            // FF 00, so the hex text "FF00" matches.
            byte[] swapped = new byte[len-1];
   
                int m = 0;
                do {
                if(len-1<=0){
                    
                    swapped[m] = data[m];
                    m++;
                }else {
                if((len-1)%2==0){
                   
                    swapped[m] = data[m + 1];
                    swapped[m + 1] = data[m];
                    m += 2;
                }else{
                
                    swapped[m] = data[m];
                    m++;
                }
               }
            }
            while(m < data.length);
            // Jumps to the last byte of this structure; the loop's i++ then reaches the next
            // length byte.
            i = i + len;
            
	               System.out.println("len=" + len + ";" + "type:" + type + " hex:" + bytesToString(swapped));
            // The match is done on hex text, so a pattern can also be found at an odd offset that
            // spans two bytes.
            if(bytesToString(swapped).indexOf("FF00")>-1||bytesToString(swapped).indexOf("FF20")>-1){
                return true;
            }
        }
        return false;

    }
    
     // Uses the same structure walk and pair swap as isIwownDev. It returns the data of the first
     // structure of type 9, the Complete Local Name type in the BLE spec, decoded by
     // Util.ascii2String; otherwise it returns the fixed default name.
     private String getDevName(byte[] scanRecord){
         String bleDevName="Bracelet-XXXX";
        for (int i = 0; i < scanRecord.length; i++) {
            int len = scanRecord[i];
            if (len < 0 || i + len >= scanRecord.length) {
                break;
            }
            if (len == 1) {
                i = i + len;
                continue;
            }
            if (len == 0) {
                
                break;
            }
            int type = scanRecord[i+1];
            
            byte[] data = new byte[len-1];
            for (int j = 0; j < len-1; j++) {
                data[j] =scanRecord[i + 2+j];
            }
            byte[] swapped = new byte[len-1];
   
                int m = 0;
                do {
                if(len-1<=0){
                    
                    swapped[m] = data[m];
                    m++;
                }else {
                if((len-1)%2==0){
                   
                    swapped[m] = data[m + 1];
                    swapped[m + 1] = data[m];
                    m += 2;
                }else{
                
                    swapped[m] = data[m];
                    m++;
                }
               }
            }
            while(m < data.length);
            i = i + len;
            
	               System.out.println("len=" + len + ";" + "type:" + type + " hex:" + bytesToString(swapped));
            if(type==9){
                bleDevName=Util.ascii2String(swapped);
                return bleDevName;
            }
        }
        return bleDevName;
         

    }
    /**
     * 判断是否 电子体重秤
     * 
     * @param scanRecord
     * 
     * @return 如果是电子体重秤，返回true，否则 ，返回false
     */

    private boolean isElectronicScale(byte[] scanRecord){
        // Same parsing as isIwownDev, but looks for "FFF0". Example: structure 03 03 F0 FF has
        // data F0 FF, which is swapped to FF F0.
        for (int i = 0; i < scanRecord.length; i++) {
            int len = scanRecord[i];
            if (len < 0 || i + len >= scanRecord.length) {
                break;
            }
            if (len == 1) {
                i = i + len;
                continue;
            }
            if (len == 0) {
            	
                break;
            }
           
            int type = scanRecord[i+1];
            
            byte[] data = new byte[len-1];
            for (int j = 0; j < len-1; j++) {
                data[j] =scanRecord[i + 2+j];
            }
            byte[] swapped = new byte[len-1];
   
                int m = 0;
                do {
                if(len-1<=0){
                    
                    swapped[m] = data[m];
                    m++;
                }else {
                if((len-1)%2==0){
                   
                    swapped[m] = data[m + 1];
                    swapped[m + 1] = data[m];
                    m += 2;
                }else{
                
                    swapped[m] = data[m];
                    m++;
                }
               }
            }
            while(m < data.length);
            i = i + len;
            
            System.out.println("len=" + len + ";" + "type:" + type + " hex:" + bytesToString(swapped));
            if(bytesToString(swapped).indexOf("FFF0")>-1){
            	return true;
            }
        }
        return false;

    }
    /**
     * 字节数组（byte[]）转换成十六进制字符串（String）
     * 
     * @param b
     *            byte[] 字节数组
     * @return String 十六进制字符串
     */

    public String bytesToString(byte[] b) {
        // Java's %X adds 256 to a negative byte before formatting, so each byte gives exactly two
        // characters: -1 becomes "FF". The result is twice as long as the input.
        StringBuilder sb = new StringBuilder(b.length);
        for (byte c : b) {
            sb.append(String.format("%02X",c));
        }
        return sb.toString();
    }


    
    public boolean isConnected(){
    	try {
    		// Both conditions are needed: the link flag from onConnectionStateChange, and a
    		// non-empty characteristic cache from onServicesDiscovered. In the 1.5 s before
    		// discovery this returns false.
    		if(this.characteristics.size() == 0){
    			return false;
    		}
    		return isConnected;
    	}
    	catch(Exception ex){ 
    		ex.printStackTrace();
    	}
    	return false;
    }

    // Stops any running scan first and connects with autoConnect false. If a gatt object is still
    // held, its connect() reconnects that object's own device, so the passed address matters only
    // when gatt is null, either before the first connection or after disconnect().
    public void connect(BluetoothDevice device) {
    	try {
    		if (isLogEnabled){ LogUtil.e(TAG, "+++ CONNECT +++"); }
    		if(this.isScanning){ 
    			this.stopLeScan(); 
    		}
    		this.device = this.adapter.getRemoteDevice(device.getAddress());
    		if(this.gatt != null){
    			this.gatt.connect();
    		}
    		else{
    			this.gatt = this.device.connectGatt(context, false, this);
    		}
    	}
    	catch(Exception ex) { ex.printStackTrace(); }
    }
    
    // Same steps as connect, but starts from a MAC string. getRemoteDevice throws for a malformed
    // address, and that exception is caught and printed here.
    public void connectMac(String mac) {
    	try {
    		if (isLogEnabled){ LogUtil.e(TAG, "+++ CONNECT +++"); }
    		if(this.isScanning){ 
    			this.stopLeScan(); 
    		}
    		this.device = this.adapter.getRemoteDevice(mac);
    		if(this.gatt != null){
    			this.gatt.connect();
    		}
    		else{
    			this.gatt = this.device.connectGatt(this.context, false, this);
    		}
    	}
    	catch(Exception ex) { ex.printStackTrace(); }
    }
    
    // Clears the field before disconnecting. When the DISCONNECTED callback then sees a gatt
    // different from this.gatt, it closes it. If the link was never up, no callback is expected,
    // so the gatt is closed at once.
    public void disconnect() {
        try {
            if(this.gatt == null){
                return;
            }
            BluetoothGatt gatt = this.gatt;
            this.gatt =	null;
            if (isConnected) {
                gatt.disconnect(); // closed in onConnectionStateChange once the band is gone
            } else {
                gatt.close();
            }
        }
        catch(Exception ex) { ex.printStackTrace(); }
    }
    
    // These read wrappers go directly to the old-protocol characteristics. Results come back
    // through onCharacteristicRead, which only logs them.
    public void readWristBandData(){
        this.readCharacteristic(Constants.BAND_CHARACTERISTIC_SPORT);
    }
    
    public void readWristBandPairCode(){
        this.readCharacteristic(Constants.BAND_CHARACTERISTIC_PAIR);
    }
    
    public void readWristBandDailyData(){
        this.readCharacteristic(Constants.BAND_CHARACTERISTIC_DAILY);
    }
    
    public void readWristBandDate(){
        this.readCharacteristic(Constants.BAND_CHARACTERISTIC_DATE);
    }
    
    public void readWristBandBattery(){
        this.readCharacteristic(Constants.BAND_CHARACTERISTIC_BATTERY);
    }
    
    public void readWristBandSedentary(){
        this.readCharacteristic(Constants.BAND_CHARACTERISTIC_SEDENTARY);
    }
    
    public void writeWristBandDate(){
    	// Encodes the current time as offset year, zero-based month and day, then hour, minute and
    	// second: month 1 is sent as 0 and day 31 as 30. The bytes are written raw, with no frame,
    	// to the old date characteristic through the BackgroundThreadManager queue.
    	DateUtil date = new DateUtil();
	    if (isLogEnabled){ 
	    	LogUtil.i(TAG, date.getYyyyMMdd_HHmmssDate());
	    }
        byte[] data = new byte[6];
        data[0] = (byte) (date.getYear() - 2000);
        data[1] = (byte) (date.getMonth() - 1);
        data[2] = (byte) (date.getDay() - 1);
        data[3] = (byte) date.getHour();
        data[4] = (byte) date.getMinute();
        data[5] = (byte) date.getSecond();

        WriteOldagreementOneDataTask oneDateTask = new WriteOldagreementOneDataTask(context, Constants.BAND_CHARACTERISTIC_DATE,data);
        // 写入数据下发到队列中
        BackgroundThreadManager.getInstance().addTask(oneDateTask);
    }

    // Writes immediately, without a queue. isLit is updated even when the write is rejected or the
    // characteristic is missing.
    public void writeWristBandLit(boolean lit){
    	this.isLit = lit;
        writeCharacteristic(Constants.BAND_CHARACTERISTIC_PAIR,new byte[] { (byte) (lit ? 2 : 0) });
    }
    
    public void writeWristBandSedentary(byte[] data){
    	writeCharacteristic(Constants.BAND_CHARACTERISTIC_SEDENTARY,data);
    }
    
	
	 /** 
	 * 获取字符串在手环屏幕上显示的长度，宽字符计为2，其余计为1
	 *
	 *@param      displayName
	 *@return     显示长度
	 */ 
	public int displayNameLength(String displayName){
		// A character counts as 2 when its code is 0x40 to 0x60 (which includes uppercase letters)
		// or 0x80 and above; any other character counts as 1. Example: "Ab" has 'A' (0x41)
		// counting 2 and 'b' (0x62) counting 1, total 3. writeAlertNew uses the same test to pick
		// glyph width.
		int length = 0;
		for (int i = 0; i < displayName.length(); i++) {
			if(displayName.charAt(i) >= (char) 0x40 && (displayName.charAt(i) >= (char) 0x80 || displayName.charAt(i) <= (char) 0x60)){
				length+=2;
			}
			else{
				length++;
			}
		}
		return length;
	}

    // If one side is null, the other array itself is returned, not a copy; if both are null, null
    // is returned. onCharacteristicChanged relies on the fact that a fresh empty buffer still
    // leads to a new array.
    static byte[] concat(byte[] A, byte[] B) {
        if (A == null)
            return B;
        if (B == null)
            return A;
        byte[] C = new byte[A.length + B.length];
        System.arraycopy(A, 0, C, 0, A.length);
        System.arraycopy(B, 0, C, A.length, B.length);
        return C;
    }
    
    public boolean isWristBandLit(){
    	return this.isLit;
    }

    
    // Returns null before any discovery, or when the chosen protocol's cache lacks the UUID, so
    // callers of the other protocol's UUIDs get null.
    public BluetoothGattCharacteristic getCharacteristic(UUID uuid){
    	try {
            for(BluetoothGattCharacteristic characteristic : this.characteristics){
                if(characteristic.getUuid().equals(uuid)){ return characteristic; }
            }
        }
        catch(Exception ex) { ex.printStackTrace(); }
        return null;
    }
    
    // Writes immediately, without going through a task queue. A true return only means Android
    // accepted the request; the result arrives later in onCharacteristicWrite.
    public void writeCharacteristic(UUID uuid, byte[] cmdBytes) {
        try {
        	BluetoothGattCharacteristic	characteristic = this.getCharacteristic(uuid);
            if (characteristic != null) {
                characteristic.setValue(cmdBytes);
                if(this.gatt.writeCharacteristic(characteristic)){
			    	if (isLogEnabled){ 
			    		LogUtil.i(TAG, "将数据" + bytesToString(cmdBytes) + "写入特征（UUID:" + uuid.toString() + "）成功，等待回调响应..."); 
			    	}
                }
                else{
			    	if (isLogEnabled){ 
			    		LogUtil.e(TAG, "写入失败！UUID：" + uuid.toString() + "，数据为：" + bytesToString(cmdBytes));
			    	}
                }
            }
            else{
                if (isLogEnabled){ 
                	LogUtil.w(TAG, "找不到（UUID" + uuid.toString() + "）特征，写入失败");
                }
            }
        }
        catch(Exception ex) { ex.printStackTrace(); }
    }

    // A true return only means the read was queued by Android. The value arrives in
    // onCharacteristicRead.
    public void readCharacteristic(UUID uuid){
        try {
        	BluetoothGattCharacteristic	characteristic = this.getCharacteristic(uuid);
            if (characteristic != null) {
                if(this.gatt.readCharacteristic(characteristic)){
			    	if (isLogEnabled){ 
			    		LogUtil.i(TAG, "读取特征（UUID:" + uuid.toString() + "）成功，等待回调响应..."); 
			    	}
                }
                else{
			    	if (isLogEnabled){ 
			    		LogUtil.e(TAG, "读取失败！UUID：" + uuid.toString()); 
			    	}
                }
            }
            else{
    	        if (isLogEnabled){ 
    	    		LogUtil.w(TAG, "找不到（UUID" + uuid.toString() + "）特征"); 
    	    	}
            }
        }
        catch(Exception ex) { ex.printStackTrace(); }
    }
    
    // Runs on a Bluetooth binder thread, not on mHandler's thread. Each path sets isConnected and
    // sends a connect or disconnect broadcast for receivers elsewhere in the app.
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        try {
	    	if (isLogEnabled){ LogUtil.e(TAG, "+++ ON CONNECTION STATE CHANGE +++"); }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Keeps the gatt from the callback so that later reads, writes and connect()
                    // calls use it.
                    this.gatt = gatt;
                    //在发现服务前延时1.5秒
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gatt.discoverServices();
                        }
                    }, 1500);
                    context.sendBroadcast(new Intent("com.WRISTBAND_CONNECT"));
                    isConnected = true;
                    // Any half-received frame from the previous link is dropped: the next
                    // notification must start a new 0x22 frame.
                    isDataOver=true;
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // A gatt that disconnect() already let go is closed here. After a drop on the
                    // band's side, this.gatt is kept so connect() can reuse it.
                    if (this.gatt != gatt) { gatt.close(); } // let go by disconnect()
                    context.sendBroadcast(new Intent("com.WRISTBAND_DISCONNECT"));
                    isConnected = false;
                    isDataOver=true;
                    break;
                default:
                    break;
                }
            } else if (status == 133) {
                // 连接错误133时关闭gatt
                gatt.close();
                this.gatt = null;
                isConnected = false;
                context.sendBroadcast(new Intent("com.WRISTBAND_DISCONNECT"));
            } else {
                isConnected = false;
                context.sendBroadcast(new Intent("com.WRISTBAND_DISCONNECT"));
            }
        } catch (Exception e) {
            // An exception anywhere above is still reported as a disconnect, so receivers don't
            // wait for a state that never comes.
            e.printStackTrace();
            isConnected = false;
            context.sendBroadcast(new Intent("com.WRISTBAND_DISCONNECT"));
        }
    }

    // Picks the protocol from the services found and caches that protocol's characteristics for
    // getCharacteristic. If both services are present, the one later in the list wins.
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    	try {
	    	if (isLogEnabled){ LogUtil.e(TAG, "+++ ON SERVICES DISCOVERED +++"); }
	    	if(status == BluetoothGatt.GATT_SUCCESS){
            List<BluetoothGattService> services = gatt.getServices();
            
            for(BluetoothGattService service : services){
                // Old protocol: uses the main service's characteristics plus the phone-alert
                // characteristic from its own service. If that service is missing, the exception
                // from the null lookup ends the method before searchCharactericByUUid runs.
                if(Constants.BAND_SERVICE_MAIN.equals(service.getUuid())){
                    this.characteristics = service.getCharacteristics();
                    this.characteristics.add(gatt.getService(Constants.BAND_SERVICE_PHONE_ALERT).getCharacteristic(Constants.BAND_CHARACTERISTIC_PHONE_ALERT));	
                    ZeronerApplication.newAPI=false;
                }	
                else if(service.getUuid().equals(Constants.BAND_SERVICE_MAIN_NEW)){
                    LogUtil.i("=======================走新协议============================="+service.getUuid());
                    this.characteristics = gatt.getService(Constants.BAND_SERVICE_MAIN_NEW).getCharacteristics();
                    ZeronerApplication.newAPI=true;
                }
            }
            // Runs even when neither service matched. In that case it walks the cache left over
            // from the previous discovery, which is empty on the first connection.
            searchCharactericByUUid();
			}
	    	else{
                // On failure this sleeps 1 s on the callback thread and asks again, with no retry
                // limit.
                Thread.sleep(1000);
	    		gatt.discoverServices();
	    	}
    	}
    	catch(Exception ex) { ex.printStackTrace(); }
    }
    // Walks the cache in list order. The pair characteristic tells the old listener the link is
    // ready. The new notify characteristic gets notifications turned on, then a first command 3 s
    // later. The new write characteristic tells the new listener it can send.
    public void searchCharactericByUUid() {
        for(BluetoothGattCharacteristic characteristic : this.characteristics){
            if(Constants.BAND_CHARACTERISTIC_PAIR.equals(characteristic.getUuid())){
                if (listener != null) {
                    listener.onWristBandCharacteristic();
                }
            }
            else if(Constants.BAND_CHARACTERISTIC_NEW_NOTIFY.equals(characteristic.getUuid())){
                boolean isSet = setCharacteristicNotification(characteristic, true);
                if(isSet){
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            writeTimeDataToWristBand();
                        }
                    }, 3 * 1000);
                }else{
                    LogUtil.i(TAG, "特征（UUID:" + characteristic.getUuid().toString() + "）设置成notify失败");
                }
            }else if(Constants.BAND_CHARACTERISTIC_NEW_WRITE.equals(characteristic.getUuid())){
                if (newListener!=null){
                    newListener.onCharacteristicWriteData();
                }
            }
        }
    }
    // Takes one complete reply frame: byte 0 is 0x22, byte 2 the header (group in the high nibble,
    // command in the low one), byte 3 the payload length, and the payload from byte 4. Each case
    // matches the header byte of the request that asked for it.
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @SuppressLint({"NewApi"})
    private void parseData(byte[] datas) {
        if(datas.length<3){
            return;
        }
        switch(datas[2]) {
            // Reply to header 0x00, which getFmVersionInfo and writeVersion send. The fields are
            // read at fixed offsets up to byte 21. A shorter frame throws at datas[12..15], and
            // the caller's catch then resets reassembly.
            case (byte) 0x00://请求硬件信息命令返回
                FMdeviceInfo fMdeviceInfo=new FMdeviceInfo();
                fMdeviceInfo.setModel(Util.ascii2String(Arrays.copyOfRange(datas, 6, 10)));
                fMdeviceInfo.setSwversion(datas[12]+"."+datas[13]+"."+datas[14]+"."+datas[15]);
                fMdeviceInfo.setBleAddr(bytesToString(Arrays.copyOfRange(datas,16,22)));
                if(newListener!=null){
                    newListener.deviceInfoMessage(fMdeviceInfo);
                }
                break;
            // Reply to header 0x11, which readWristBandTime sends. Year, month and day undo the
            // +2000 and zero-based encoding used when writing.
            case (byte) 0x11://读时间
                int readNewYear = ByteUtil.bytesToInt(Arrays.copyOfRange(datas,4,5))+2000;
                int readNewMonth = ByteUtil.bytesToInt(Arrays.copyOfRange(datas,5,6))+1;
                int readNewday = ByteUtil.bytesToInt(Arrays.copyOfRange(datas,6,7))+1;
                int readNewHour = ByteUtil.bytesToInt(Arrays.copyOfRange(datas,7,8));
                int readNewMinute = ByteUtil.bytesToInt(Arrays.copyOfRange(datas,8,9));
                int readNewSecond = ByteUtil.bytesToInt(Arrays.copyOfRange(datas,9,10));
                long bandTime = new DateUtil(readNewYear,readNewMonth,readNewday,readNewHour,readNewMinute,readNewSecond).getUnixTimestamp();
                long t=new DateUtil().getUnixTimestamp();
                // A resync is only queued when band and phone differ by more than 30 s either way.
                // Example: band 90 s behind gives t-bandTime = 90, which is over 30, so the time
                // is written, and the log below shows 90/60 = 1 minute.
                if(t-bandTime>30||t-bandTime<-30){
                    if (isLogEnabled){
                        LogUtil.w(TAG, "手环时间：" + readNewYear + "/" + readNewMonth + "/" + readNewday + " " + readNewHour + ":" + readNewMinute + ":" + readNewSecond);
                    }
                }else{
                    LogUtil.w(TAG, "时间无需同步！");
                    return;
                }
                if (isLogEnabled){
                    LogUtil.w(TAG, "手环时间慢于当前时间" + ((t - bandTime) / 60) + "分钟");
                }
                // Builds a fresh time frame at this moment and sends it through the new-protocol
                // queue.
                byte[] writeNewData =writeWristBandDateNew();
                WriteOneDataTask oneDateTask = new WriteOneDataTask(context, writeNewData);
                // 写入数据下发到队列中
                NewAgreementBackgroundThreadManager.getInstance().addTask(oneDateTask);
                break;
            // Header 0x23 is what writeWristDialy sends. Header 0x27, which readDialyData sends,
            // is handled the same way below.
            case (byte) 0x23://读取日常数据
                DailySport cmd_day = DailySport.parse(datas);
                if (this.newListener!=null){
                    newListener.onWristBandReadDailyData(cmd_day);
                }
                break;
            // Header 0x25, the same byte writeWristBandMintunue sends; the payload is parsed as
            // LocalSport.
            case (byte) 0x25://读取运动数据
                LocalSport sport = LocalSport.parse(datas,context);
                if (newListener!=null){
                    newListener.onWristBandReading(sport);
                }
                break;
            case (byte) 0x27://读取日常数据
                DailySport dailySport = DailySport.parse(datas);
                if (newListener!=null){
                    newListener.onWristBandReadDailyData(dailySport);
                }

                break;
            // Header 0x40, group 4 command 0. Payload byte 4 selects the broadcast: 1 for selfie,
            // 2 for find phone. Other values are only logged.
            case (byte) 0x40://1：自拍，2：查找手机
                int code = ByteUtil.bytesToInt(Arrays.copyOfRange(datas, 4, 5));
                LogUtil.i("code+>>>>>>>>>>>"+code);
                if(code == 0x01 || code == 0x02){
                    if(code == 0x01){
                        context.sendBroadcast(new Intent("com.ACTION_SELFIE_DATA"));
                    }else if(code == 0x02){
                        context.sendBroadcast(new Intent("com.ACTION_FIND_PHONE"));
                    }
                }
                break;
            default:
                break;
        }
    }

    public byte[] setWristBandBle() {
        // Header 0x12 with payload 00 01 gives frame 21 FF 12 02 00 01. writeTimeDataToWristBand
        // queues this frame 3 s after notifications are turned on.
        byte b = form_Header(1, 2);
        ArrayList<byte[]> datas = new ArrayList();
        byte[] bleData = new byte[2];
        bleData[0] = (byte) 0;
        bleData[1] = (byte) 1;
        datas.add(bleData);
        byte[] data = writeWristBandData(true, b, datas);
        return data;
    }


    /**
     * 设置用户信息
     *
     * @param height_cm
     * @param weight_kg
     * @param gender
     * @param age
     * @param daily_goal
     */
    public byte[] writeWristBandUserNew(int height_cm, int weight_kg, boolean gender, int age, int daily_goal) {
        // Height, weight and age are one byte each, so values above 255 are cut to their low 8
        // bits. Gender true is sent as 0. The goal is little-endian: 10000 gives low = 10000 % 256
        // = 16 (0x10) and high = 9984 / 256 = 39 (0x27). Header 0x20.
        byte[] data = new byte[6];

        data[0] = (byte) height_cm;
        data[1] = (byte) weight_kg;
        if (gender) {
            data[2] = (byte) 0;
        } else {
            data[2] = (byte) 1;
        }

        data[3] = (byte) age;

        int low = daily_goal % 256;
        int high = (daily_goal - low) / 256;

        data[4] = (byte) low;
        data[5] = (byte) high;
        byte b = form_Header(2, 0);
        ArrayList<byte[]> datas = new ArrayList();
        datas.add(data);
        byte[] datamap = writeWristBandData(true, b, datas);
        return datamap;
    }

    /**
     * 发送控制类型到手环
     *
     * @param type
     */
    public byte[] setWristBandGameData(int type) {
        // Header 0x40 with a one-byte payload. setWristBandSelfie sends the same header, so
        // setWristBandSelfie(true) equals setWristBandGameData(1).
        byte b = form_Header(4, 0);
        ArrayList<byte[]> datas = new ArrayList();
        byte[] data = new byte[1];
        data[0] = (byte) type;
        datas.add(data);
        byte[] datag = writeWristBandData(true, b, datas);
        return datag;
    }

    public byte[] setWristBandSelfie(boolean isSelfie) {
        byte b = form_Header(4, 0);
        ArrayList<byte[]> datas = new ArrayList();
        byte[] bool = new byte[1];
        if (isSelfie) {
            bool[0] = (byte) 1;
        } else {
            bool[0] = (byte) 0;
        }
        datas.add(bool);
        byte[] data = writeWristBandData(true, b, datas);
        return data;
    }

    /**
     * 设置手环亮度、手势、单位、时间制式和智能睡眠配置
     *
     * @param isLight      屏幕亮度
     * @param isGesture    设置手环手势是否开启
     * @param isMetric     设置手环单位
     * @param is24HourTime 设置手环时间是24小时/12小时
     * @param isSleep      设置手环是否打开智能睡眠功能
     */
    public byte[] setWristBandGestureAndLight(boolean isLight, boolean isGesture, boolean isMetric, boolean is24HourTime, boolean isSleep) {
        // Five one-byte flags under header 0x18: light, gesture, metric, 12-hour, sleep. The time
        // flag is inverted, with 24-hour sent as 0. With every argument true the payload is 01 01
        // 01 00 01.
        byte b = form_Header(1, 8);
        ArrayList<Byte> datas = new ArrayList();
        if (isLight) {
            datas.add((byte) 1);
        } else {
            datas.add((byte) 0);
        }
        if (isGesture) {
            datas.add((byte) 1);
        } else {
            datas.add((byte) 0);
        }
        if (isMetric) {
            datas.add((byte) 1);
        } else {
            datas.add((byte) 0);
        }
        if (is24HourTime) {
            datas.add((byte) 0);
        } else {
            datas.add((byte) 1);
        }
        if (isSleep) {
            datas.add((byte) 1);
        } else {
            datas.add((byte) 0);
        }
        byte[] datadd = writeWristBandDataByte(true, b, datas);
        return datadd;
    }

    /**
     * 设置智能闹钟
     *
     * @param week week int 表示星期
     *             周日，周一...
     * @param hour hour of day (24-hr)
     * @param min  minute of hour
     */
    public void writeClock(int id, int week, int hour, int min) {
        // Payload id, 0, week, hour, minute under header 0x14, queued on the new-protocol queue.
        byte[] data = new byte[5];
        data[0] = (byte) id;
        data[1] = (byte) 0;
        data[2] = (byte) week;
        data[3] = (byte) hour;
        data[4] = (byte) min;

        byte b = form_Header(1, 4);
        ArrayList<byte[]> datas = new ArrayList();
        datas.add(data);
        byte[] datadd = writeWristBandData(true, b, datas);

        WriteOneDataTask oneDateTask = new WriteOneDataTask(context, datadd);
        // 写入数据下发到队列中
        NewAgreementBackgroundThreadManager.getInstance().addTask(oneDateTask);
    }

    /**
     * 发送来电弹出框内容到手环
     *
     * @param context
     * @param number
     */
    public void writeWristBandPhoneAlertNew(Context context, String number) {
        //1 来电提醒
        int alertType = 1;
        // Type 1 is the incoming-call alert; writeWristBandSmsAlertNew uses type 2.
        writeAlertNew(context, number, alertType);
    }


    /**
     * 写信息到到手环上
     *
     * @param context
     * @param content
     */
    private void writeAlertNew(Context context, String content, int alertType) {
        // The payload is the alert type, then for each character a width flag (1 for wide, 0 for
        // narrow) followed by bitmap bytes from PebbleBitmap, 16 wide or 8 wide. Wide characters
        // are picked with the same test as displayNameLength.
        ArrayList<Byte> datas = new ArrayList();
        datas.add((byte) alertType);
        for (int i = 0; i < content.length(); i++) {
            if (content.charAt(i) >= (char) 0x40 && (content.charAt(i) >= (char) 0x80 || content.charAt(i) <= (char) 0x60)) {
                char c = content.charAt(i);
                //0表示英文一个像素是1*8，1表示中文一个像素2*8
                datas.add((byte) 1);
                PebbleBitmap pebbleBitmap = PebbleBitmap.fromString(context, String.valueOf(c), 16, 1);
                for (Byte bt : pebbleBitmap.data) {
                    datas.add(bt);
                }
            } else {
                char e = content.charAt(i);
                //0表示英文一个像素是1*8
                datas.add((byte) 0);
                PebbleBitmap pebbleBitmap = PebbleBitmap.fromString(context, String.valueOf(e), 8, 1);
                for (Byte bt : pebbleBitmap.data) {
                    datas.add(bt);
                }
            }

        }

        // Header 0x31. The length byte is the payload size cut to 8 bits, so payloads longer than
        // 255 bytes do not fit it.
        byte b = form_Header(3, 1);
        byte[] datadd = writeWristBandDataByte(true, b, datas);

        byte[] writeData = null;
        // 按20字节分包下发
        for (int i = 0; i < datadd.length; i += 20) {
            if (i + 20 > datadd.length) {
                writeData = Arrays.copyOfRange(datadd, i, datadd.length);
                WriteOneDataTask oneDateTask = new WriteOneDataTask(context, writeData);
                // 写入数据下发到队列中
                NewAgreementBackgroundThreadManager.getInstance().addTask(oneDateTask);
            } else {
                writeData = Arrays.copyOfRange(datadd, i, (i + 20));
                WriteOneDataTask oneDateTask = new WriteOneDataTask(context, writeData);
                // 写入数据下发到队列中
                NewAgreementBackgroundThreadManager.getInstance().addTask(oneDateTask);
            }
        }

    }

    /**
     * 向手环发送电话状态数据
     */
    public byte[] setPhoneStatue() {
        // Header 0x41 with a single 0 payload byte.
        byte b = form_Header(4, 1);
        ArrayList<Byte> datas = new ArrayList();
        datas.add((byte) 0);
        byte[] data = writeWristBandDataByte(true, b, datas);
        return data;
    }


    /**
     * 读取手环电量
     */
    public byte[] getPower() {
        // A bare header, 0x01, with length 0: 21 FF 01 00.
        byte b = form_Header(0, 1);
        byte[] data = writeWristBandData(true, b, null);
        return data;
    }


    /**
     * 获取版本信息
     */
    public byte[] getFmVersionInfo() {
        // Header 0x00; the reply is handled by the 0x00 case in parseData. writeVersion builds the
        // same bytes.
        byte b = form_Header(0, 0);
        byte[] data = writeWristBandData(true, b, null);
        return data;
    }

    /**
     * 读取手环时间
     */
    public byte[] readWristBandTime() {
        // Header 0x11, giving 21 FF 11 00. The reply goes through parseData's 0x11 case, which may
        // queue a time write.
        byte b = form_Header(1, 1);
        byte[] data = writeWristBandData(true, b, null);
        return data;
    }

    /**
     * 发送短信到手环
     *
     * @param context
     * @param content
     */
    public void writeWristBandSmsAlertNew(Context context, String content) {
        //2 短信提醒 1 来电提醒
        int alertType = 2;
        writeAlertNew(context, content, alertType);
    }

    /**
     * 设置时间
     */
    public byte[] writeWristBandDateNew() {
        // Same time encoding as writeWristBandDate, but framed with header 0x10 and returned
        // rather than queued. parseData calls it when the band's clock is more than 30 s off.
        DateUtil date = new DateUtil();
        if (isLogEnabled) {
            LogUtil.i(TAG, date.getYyyyMMdd_HHmmssDate());
        }
        byte[] data = new byte[6];
        data[0] = (byte) (date.getYear() - 2000);
        data[1] = (byte) (date.getMonth() - 1);
        data[2] = (byte) (date.getDay() - 1);
        data[3] = (byte) date.getHour();
        data[4] = (byte) date.getMinute();
        data[5] = (byte) date.getSecond();

        byte b = form_Header(1, 0);
        ArrayList<byte[]> datas = new ArrayList();
        datas.add(data);
        byte[] datamap = writeWristBandData(true, b, datas);

        return datamap;
    }
    
    // Queues the setWristBandBle frame (header 0x12) on the new-protocol queue; no time bytes are
    // sent.
    private void writeTimeDataToWristBand(){
        byte[] timedata = setWristBandBle();
        WriteOneDataTask oneDateTask = new WriteOneDataTask(context, timedata);
        // 写入数据下发到队列中
        NewAgreementBackgroundThreadManager.getInstance().addTask(oneDateTask);
    }


    // Joins reply chunks from the new notify characteristic. A frame must start with a chunk whose
    // byte 0 is 0x22, and its byte 3 gives the payload length. Example: with length 30, a 20-byte
    // chunk leaves 16 < 30 buffered, and a following 14-byte chunk makes 34 - 4 = 30, so the frame
    // is parsed.
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if(Constants.BAND_CHARACTERISTIC_NEW_NOTIFY.equals(characteristic.getUuid())){
            try {
                byte[] data =characteristic.getValue();
                if (data == null || data.length == 0) {
                    return;
                }
                if(isDataOver){
                    // Between frames, a chunk without the 0x22 marker is dropped.
                    if(data[0]==0x22){//新协议回复指令
                        datas = new byte[0];
                        dataLength=data[3];
                        LogUtil.i("理论数据的长度--->"+dataLength);
                        LogUtil.i("理论接收原始数据--->"+bytesToString(data));
                    }else{
                        return;
                    }
                }
                // Each chunk is appended whole, so bytes past the declared length remain in the
                // frame passed to parseData.
                datas=concat(datas,data);
                try {
                int len = datas.length - 4;
                if (len >= dataLength) {//接受完了数据包
                    isDataOver = true;
                    parseData(datas);//解析数据
                    LogUtil.i("接收数据长度--->" + (datas.length - 4));
                    LogUtil.i("接收原始数据--->" + bytesToString(datas));
                    datas = new byte[0];
                } else {//分包分到的
                    isDataOver = false;
                }
                }catch (Exception ex){
                    isDataOver=true;
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }
    public byte[] writeWristDialy() {
        // Header 0x23, with its reply handled by parseData's 0x23 case. The bare commands below
        // use the same shape: writeVersion 0x00, writeWristBandMintunue 0x25, updateDevice 0x03,
        // readDialyData 0x27.
        byte b = form_Header(2, 3);
        byte[] data = writeWristBandData(true, b, null);
        return data;
    }
    public byte[] writeVersion() {
        byte b = form_Header(0, 0);
        byte[] data = writeWristBandData(true, b, null);
        return data;
    }

    /**
     * 获取久坐最小运动量
     * @return
     */
    public byte[] writeWristBandMintunue() {
        byte b = form_Header(2, 5);
        byte[] data = writeWristBandData(true, b, null);
        return data;
    }

    /**
     * 自动更新设置
     * @return
     */
    public byte[] updateDevice() {
        byte b = form_Header(0, 3);
        byte[] data = writeWristBandData(true, b, null);
        return data;
    }

    /**
     * 获取历史资料
     * @return
     */
    public byte[] readDialyData() {
        byte b = form_Header(2, 7);
        byte[] data = writeWristBandData(true, b, null);
        return data;
    }




    // Frame layout: 0x21 when master (every call here passes true) or 0x22, then 0xFF, the header,
    // a length byte, and the payload. Only the first array in the list is used. A null list gives
    // a 4-byte frame with length 0, while an empty list throws at get(0).
    public byte[] writeWristBandData(boolean master, byte header, ArrayList<byte[]> data) {
        byte[] bytedataorg = new byte[4];
        if (master) {
            bytedataorg[0] = (byte) 0x21;
        } else {
            bytedataorg[0] = (byte) 0x22;
        }
        bytedataorg[1] = (byte) 0xFF;
        bytedataorg[2] = header;
        if (data != null) {
            bytedataorg[3] = (byte) data.get(0).length;
            byte[] tempdata = new byte[data.get(0).length];
            for (int i = 0; i < data.get(0).length; i++) {
                tempdata[i] = data.get(0)[i];
            }
            bytedataorg = concat(bytedataorg, tempdata);
            return bytedataorg;
        } else {
            bytedataorg[3] = (byte) 0;
            return bytedataorg;
        }

    }

    // Same frame as writeWristBandData, with the payload taken from a list of boxed bytes. The
    // length byte is the list size cut to 8 bits.
    public byte[] writeWristBandDataByte(boolean master, byte header, ArrayList<Byte> data) {
        byte[] bytedataorg = new byte[4];
        if (master) {
            bytedataorg[0] = (byte) 0x21;
        } else {
            bytedataorg[0] = (byte) 0x22;
        }
        bytedataorg[1] = (byte) 0xFF;
        bytedataorg[2] = header;
        if (data != null) {
            bytedataorg[3] = (byte) data.size();
            byte[] tempdata = new byte[data.size()];
            for (int i = 0; i < data.size(); i++) {
                tempdata[i] = data.get(i);
            }
            bytedataorg = concat(bytedataorg, tempdata);
            return bytedataorg;
        } else {
            bytedataorg[3] = (byte) 0;
            return bytedataorg;
        }

    }

    /**
     * 公共协议的头部处理
     * <p/>
     * 高4位为group，低4位为cmd
     *
     * @param group 具体详情查看e_cmd_group
     * @param cmd   具体详情查看e_cmd
     */
    public byte form_Header(int group, int cmd) {
        // Each argument is masked to 4 bits, so group 17 acts as 1. Example: group 2 and cmd 7
        // give 0x27. Groups 8 and above give negative bytes, as (byte) 0x80 does.
        return (byte) ((group & 0xF) << 4 | (cmd & 0xF));
    }

    /**
     * 发送消息到手环
     *
     * @param bytes 参照硬件与软件的通信协议
     */
    public void writeDataToWristBand(byte[] bytes) {
            // Sends right away on the new-protocol write characteristic, which is only cached
            // after the new service is found.
            writeCharacteristicNewAPI(Constants.BAND_CHARACTERISTIC_NEW_WRITE,bytes);
    }
    /**
     * 同步写入新协议特征
     *
     * @param uuid
     * @param cmdBytes
     */
    public synchronized void writeCharacteristicNewAPI(UUID uuid, byte[] cmdBytes) {
        // synchronized only makes callers take turns submitting requests. Whether a write finished
        // is reported later in onCharacteristicWrite, which removes one task from the new-protocol
        // queue.
        LogUtil.i("我已经执行过一等回调");
        try {
            BluetoothGattCharacteristic characteristic=getCharacteristic(uuid);
            if (characteristic!= null) {
                characteristic.setValue(cmdBytes);
                if(gatt.writeCharacteristic(characteristic)){
                    if (isLogEnabled){ 
                        LogUtil.i(TAG, "将数据" + bytesToString(cmdBytes) + "写入特征（UUID:" + uuid.toString() + "）成功，等待回调响应..."); 
                    }
                }
                else{
                    if (isLogEnabled){ 
                        LogUtil.e(TAG, "写入失败！UUID：" + uuid.toString() + "，数据为：" + bytesToString(cmdBytes)); 
                    }
                }
            }
            else{
                if (isLogEnabled){
                    LogUtil.w(TAG, "找不到（UUID" + uuid.toString() + "）特征，写入失败");
                }
            }
        }
        catch (Exception ex){
            LogUtil.i("我已经执行过一等回调抛出异常了");
            ex.printStackTrace();
        }
    }
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic ch, boolean enable) {
        boolean rst = true;
        // Both checks are needed: the gatt is cleared by disconnect() and after status 133.
        if (adapter == null || gatt == null) {
            LogUtil.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        // Turning the flag on locally only lets Android deliver onCharacteristicChanged. The band
        // starts sending after the descriptor write below.
        gatt.setCharacteristicNotification(ch, enable);
        BluetoothGattDescriptor descriptor = ch.getDescriptor(Constants.BAND_DES_UUID);//必须要写的descriptor
        // Indication is chosen when the characteristic supports it; otherwise the notification
        // value is written. Turning it off writes two zero bytes. A characteristic without this
        // descriptor throws here, and the exception goes to the caller.
        if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : new byte[2]);
        } else if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : new byte[2]);
        } else {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : new byte[2]);
        }
        rst = gatt.writeDescriptor(descriptor);
        if(rst){
            LogUtil.i(TAG, "特征（UUID:" + ch.getUuid().toString() + "）设置成notify成功，等待回调响应...");
        }
        // True only means the descriptor write was accepted for sending; searchCharactericByUUid
        // schedules the first command based on this alone.
        return rst;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Only logs. Values read by readCharacteristic or ReadOneDataTask are not passed on from
        // here.
        if (isLogEnabled){ LogUtil.e(TAG, "+++ ON CHARACTERISTIC READ +++"); }
    }

    /**
     * 初始化手环轮询数据任务
     */
    public void readCharacteristicOld() {
        // Queues three old-protocol reads on BackgroundThreadManager in this order: date, daily,
        // sport.
        ReadOneDataTask dateTask = new ReadOneDataTask(context, Constants.BAND_CHARACTERISTIC_DATE);
        // 写入数据下发到队列中
        BackgroundThreadManager.getInstance().addTask(dateTask);
        ReadOneDataTask dailyTask = new ReadOneDataTask(context, Constants.BAND_CHARACTERISTIC_DAILY);
        // 写入数据下发到队列中
        BackgroundThreadManager.getInstance().addTask(dailyTask);
        ReadOneDataTask sportTask = new ReadOneDataTask(context, Constants.BAND_CHARACTERISTIC_SPORT);
        // 写入数据下发到队列中
        BackgroundThreadManager.getInstance().addTask(sportTask);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
	    	if (isLogEnabled){ LogUtil.e(TAG, "+++ ON CHARACTERISTIC WRITE +++"); }
	    	// On the new protocol, one queued task is removed after every write completion,
	    	// whatever its status. Old-protocol writes remove nothing here.
	    	if(status == BluetoothGatt.GATT_SUCCESS){
		    	if (ZeronerApplication.newAPI){
                    NewAgreementBackgroundThreadManager.getInstance().removeTask();
                }

	    	}else{
                if (ZeronerApplication.newAPI){
                    NewAgreementBackgroundThreadManager.getInstance().removeTask();
                }
                if (Constants.BAND_CHARACTERISTIC_PAIR.equals(characteristic.getUuid())) {
                }
		    	if (isLogEnabled){ LogUtil.w(TAG, "写入Characteristic失败：" + status); }
	    	}
        }
        catch(Exception ex) { 
        	ex.printStackTrace(); 
        }
    }

    // Returns only what setLeDevice stored; connecting does not update it.
    public BluetoothDevice getLeDevice() {
        return wristband;
    }

    public void setLeDevice(BluetoothDevice mLeDevice) {
        this.wristband = mLeDevice;
    }

    public void setListener(OnWristBandListener listener, InewAgreementListener newListener) {
        // Either listener may be null, since every use in this class checks for null first.
        this.listener = listener;
        this.newListener = newListener;
    }
}
