/*
 * Holds a band's model name, firmware version and Bluetooth address as strings; the tests expect
 * version bytes 1, 2, 3, 4 to arrive as 1.2.3.4.
 */
package com.ixreno.ble_fastcode.model;

/**
 * 手环硬件信息
 */
public class FMdeviceInfo {
    private String model;
    private String swversion;
    private String bleAddr;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSwversion() {
        return swversion;
    }

    public void setSwversion(String swversion) {
        this.swversion = swversion;
    }

    public String getBleAddr() {
        return bleAddr;
    }

    public void setBleAddr(String bleAddr) {
        this.bleAddr = bleAddr;
    }
}
