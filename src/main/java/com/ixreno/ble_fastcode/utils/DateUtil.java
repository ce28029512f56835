/*
 * Wraps one Calendar in the default time zone, set to now or to given fields, and reads the fields
 * back with the month shifted to 1-12.
 */
package com.ixreno.ble_fastcode.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateUtil {
    private final Calendar calendar = Calendar.getInstance();

    /**
     * 当前时间
     */
    public DateUtil() {
    }

    /**
     * @param month 1-12
     */
    public DateUtil(int year, int month, int day, int hour, int minute, int second) {
        // Calendar is lenient by default, so out-of-range fields roll over: minute -7 at 10:03
        // becomes 9:56. The tests build skewed clocks this way.
        calendar.set(year, month - 1, day, hour, minute, second);
        // Without this, the milliseconds from the moment of creation would remain.
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    /**
     * @return 1-12
     */
    public int getMonth() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return calendar.get(Calendar.MINUTE);
    }

    public int getSecond() {
        return calendar.get(Calendar.SECOND);
    }

    /**
     * @return 秒
     */
    public long getUnixTimestamp() {
        return calendar.getTimeInMillis() / 1000;
    }

    public String getYyyyMMdd_HHmmssDate() {
        // A new formatter is made on each call, so no formatter instance is shared between
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(calendar.getTime());
    }
}
