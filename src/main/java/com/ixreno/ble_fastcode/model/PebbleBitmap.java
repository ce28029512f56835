/*
 * Renders text to a one-bit glyph: Android draws it in black on a transparent ARGB bitmap, then
 * every pixel that is at least half opaque sets one bit in data.
 */
package com.ixreno.ble_fastcode.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * 手环屏幕上显示的单色点阵：逐行自上而下，每行 width / 8 个字节，最左边的像素在最高位，有笔画处置 1
 */
public class PebbleBitmap {
    /** 每行文字的像素高度 */
    private static final int LINE_HEIGHT = 16;

    public byte[] data;

    /**
     * 把文字画成点阵
     *
     * @param width 像素宽度，中文 16，英文 8
     * @param lines 行数，高度为 lines * 16 像素
     */
    public static PebbleBitmap fromString(Context context, String text, int width, int lines) {
        int height = lines * LINE_HEIGHT;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(LINE_HEIGHT);
        // The baseline sits descent above row 16, so descenders stay within the first line.
        new Canvas(bitmap).drawText(text, 0, LINE_HEIGHT - paint.descent(), paint);

        // Width 16 gives 2 bytes a row and a 32-byte glyph; width 8 gives 1 byte a row and a
        // 16-byte glyph, the two sizes the alert test finds.
        int rowBytes = width / 8;
        PebbleBitmap pebbleBitmap = new PebbleBitmap();
        pebbleBitmap.data = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) >= 0x80) {
                    // Pixel x = 10 in row 3 at width 16 sets byte 3 * 2 + 1 = 7 with mask 0x80 >>
                    // 2 = 0x20.
                    pebbleBitmap.data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return pebbleBitmap;
    }
}
