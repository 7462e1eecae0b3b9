// A plain stand-in for the document scanner's shared settings, written for this project.
// The editors put the picture to crop and the screen's colours and texts here before starting
// ImageCropActivity, and read the result back from selectedImageBitmap.
package com.labters.documentscanner.helpers;

import android.graphics.Bitmap;

public final class ScannerConstants {

    /** The picture shown by ImageCropActivity, and its result after a crop. */
    public static Bitmap selectedImageBitmap;

    /** Colours as strings for Color.parseColor, e.g. "#EF6C00". The progress colour is unused. */
    public static String progressColor;
    public static String backColor;
    public static String cropColor;

    /** Button labels. */
    public static String backText;
    public static String cropText;

    private ScannerConstants() {
    }
}
