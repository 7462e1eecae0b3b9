// A small working replacement of Leptonica's ReadFile, written in plain Java for this project.
// Only the Bitmap to grey Pix conversion is provided.
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

public final class ReadFile {

    private ReadFile() {
    }

    /**
     * Converts a bitmap to an 8-bit grey Pix. Each pixel's grey is its luma
     * (299 R + 587 G + 114 B) / 1000, blended over white by its alpha, so fully transparent
     * pixels become white (255).
     */
    public static Pix readBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        byte[] data = new byte[width * height];
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                int color = row[x];
                int alpha = (color >>> 24) & 0xFF;
                int red = (color >> 16) & 0xFF;
                int green = (color >> 8) & 0xFF;
                int blue = color & 0xFF;
                int luma = (299 * red + 587 * green + 114 * blue) / 1000;
                int grey = (luma * alpha + 255 * (255 - alpha)) / 255;
                data[offset + x] = (byte) grey;
            }
        }
        return new Pix(width, height, data);
    }
}
