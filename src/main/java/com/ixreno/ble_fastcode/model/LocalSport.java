/*
 * Decodes one sport-record reply of the new protocol; parse reads fixed offsets after the
 * four-byte header, and the getters only expose what it set.
 */
package com.ixreno.ble_fastcode.model;

import android.content.Context;

import com.ixreno.ble_fastcode.utils.ByteUtil;

import java.util.Arrays;

/**
 * 一条运动记录（0x25 回复）
 */
public class LocalSport {
    private int index;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int sportType;
    private int steps;
    private float distance;
    private float calories;

    /**
     * Unlike DailySport, the time runs minute, hour, day, month, year at bytes 5-9, and the counts
     * are two-byte little-endian, so steps top out at 65535 and distance and calories (in tenths)
     * at 6553.5. For example, 03 1E 08 0A 0B .. 01 F401 AC0D FA00 gives index 3 at 8:30, day 11,
     * month 12, type 1, 500 steps, distance 350 and calories 25. Fewer than 15 bytes throws.
     */
    public static LocalSport parse(byte[] datas, Context context) {
        LocalSport sport = new LocalSport();
        sport.index = ByteUtil.bytesToInt(Arrays.copyOfRange(datas, 4, 5));
        sport.minute = ByteUtil.bytesToInt(Arrays.copyOfRange(datas, 5, 6));
        sport.hour = ByteUtil.bytesToInt(Arrays.copyOfRange(datas, 6, 7));
        sport.day = ByteUtil.bytesToInt(Arrays.copyOfRange(datas, 7, 8)) + 1;
        sport.month = ByteUtil.bytesToInt(Arrays.copyOfRange(datas, 8, 9)) + 1;
        sport.year = ByteUtil.bytesToInt(Arrays.copyOfRange(datas, 9, 10)) + 2000;
        sport.sportType = ByteUtil.bytesToInt(Arrays.copyOfRange(datas, 10, 11));
        sport.steps = ByteUtil.bytesToInt(Arrays.copyOfRange(datas, 11, 13));
        sport.distance = ByteUtil.bytesToInt(Arrays.copyOfRange(datas, 13, 15)) / 10f;
        sport.calories = ByteUtil.bytesToInt(Arrays.copyOfRange(datas, 15, 17)) / 10f;
        return sport;
    }

    public int getIndex() {
        return index;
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

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSportType() {
        return sportType;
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
