// A small working replacement of Leptonica's Pix image, written in plain Java for this project.
// It holds an 8-bit grey image, one byte a pixel in row order (0 black, 255 white). A binary
// image from GrayQuant uses the same layout and stores only 0 (black) and 255 (white); there is
// no separate depth flag.
package com.googlecode.leptonica.android;

public class Pix {

    private final int width;
    private final int height;
    private final byte[] data;

    /** Takes ownership of {@code data}, which must hold width * height grey bytes. */
    Pix(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * A copy of the grey bytes, one a pixel, row by row from the top left. Read a value as
     * {@code data[i] & 0xFF}.
     */
    public byte[] getData() {
        return data.clone();
    }

    /** Grey value 0..255 of pixel {@code i} in row order, for this package. */
    int grey(int i) {
        return data[i] & 0xFF;
    }
}
