// A small working replacement of Leptonica's GrayQuant, written in plain Java for this project.
// Only thresholding a grey Pix to black and white is provided.
package com.googlecode.leptonica.android;

public final class GrayQuant {

    private GrayQuant() {
    }

    /**
     * Returns a new binary Pix of the same size: a pixel whose grey is below {@code threshold}
     * becomes black (stored as 0), every other pixel white (stored as 255). A threshold of 0 or
     * less gives an all-white image, above 255 an all-black one.
     */
    public static Pix pixThresholdToBinary(Pix pix, int threshold) {
        int count = pix.getWidth() * pix.getHeight();
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) {
            data[i] = pix.grey(i) < threshold ? (byte) 0 : (byte) 255;
        }
        return new Pix(pix.getWidth(), pix.getHeight(), data);
    }
}
