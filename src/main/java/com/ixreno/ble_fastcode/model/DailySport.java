/*
 * Decodes one day-summary reply of the new protocol by reading fixed offsets after its four-byte
 * header; the getters only expose what parse set.
 */
package com.ixreno.ble_fastcode.model;

import com.ixreno.ble_fastcode.utils.ByteUtil;

import java.util.Arrays;

/**
 * 一天的运动汇总（0x23、0x27 回复）
 */
public class DailySport {
    private int year;
    private int month;
    private int day;
    private int dataType;
    private int steps;
    private float distance;
    private float calories;

    /**
     * Bytes 4-7 hold the year since 2000, a zero-based month and day, and a type; bytes 8-19 hold
     * three four-byte little-endian counts, with distance and calories in tenths. For example,
     * steps 34 12 00 00 give 4660, and distance 39 30 00 00 gives 12345 / 10 = 1234.5. Input
     * shorter than 16 bytes throws in copyOfRange, and 16 to 19 bytes are zero-padded.
     */
    public static DailySport parse(byte[] datas) {
        DailySport sport = new DailySport();
        sport.year = ByteUtil.bytesToInt(Arrays.copyOfRange(datas, 4, 5)) + 2000;
        sport.month = ByteUtil.bytesToInt(Arrays.copyOfRange(datas, 5, 6)) + 1;
        sport.day = ByteUtil.bytesToInt(Arrays.copyOfRange(datas, 6, 7)) + 1;
        sport.dataType = ByteUtil.bytesToInt(Arrays.copyOfRange(datas, 7, 8));
        sport.steps = ByteUtil.bytesToInt(Arrays.copyOfRange(datas, 8, 12));
        sport.distance = ByteUtil.bytesToInt(Arrays.copyOfRange(datas, 12, 16)) / 10f;
        sport.calories = ByteUtil.bytesToInt(Arrays.copyOfRange(datas, 16, 20)) / 10f;
        return sport;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getDataType() {
        return dataType;
    }

    public int getSteps() {
        return steps;
    }

    public float getDistance() {
        return distance;
    }

    public float getCalories() {
        return calories;
    }
}
