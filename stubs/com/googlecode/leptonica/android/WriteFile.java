// A small working replacement of Leptonica's WriteFile, written in plain Java for this project.
// Only the Pix to Bitmap conversion is provided.
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

public final class WriteFile {

    private WriteFile() {
    }

    /**
     * Converts a Pix to an opaque ARGB_8888 bitmap: each grey byte g becomes the colour
     * (255, g, g, g). A binary Pix from GrayQuant therefore comes out black and white.
     */
    public static Bitmap writeBitmap(Pix pix) {
        int width = pix.getWidth();
        int height = pix.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                int grey = pix.grey(offset + x);
                row[x] = 0xFF000000 | (grey << 16) | (grey << 8) | grey;
            }
            bitmap.setPixels(row, 0, width, 0, y, width, 1);
        }
        return bitmap;
    }
}
