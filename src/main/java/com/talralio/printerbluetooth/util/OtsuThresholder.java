package com.talralio.printerbluetooth.util;

/*
 * Implmentation of Nobuyuki Otsu's automatic thresholding method.
 *
 * Notes:
 * (1) Otsu's method only works with a monochrome image in which the background and objects
 *     have different populations (e.g., bimodal object or image size).
 *
 */

public class OtsuThresholder {

    private int[] histData;
    private int maxLevelValue;
    private int threshold;

    public OtsuThresholder()
    {
        histData = new int[256];
    }

    public int[] getHistData() { return histData; }
    public int getMaxLevelValue() { return maxLevelValue; }
    public int getThreshold() { return threshold; }

    public int doThreshold(byte[] data)
    {
        float sum;

        // Initialize histogram data
        for (int i=0; i<histData.length; i++)
        {
            histData[i] = 0;
        }

        // Calculate histogram, the bytes to int conversion is there to avoid negative numbers, and their conversion.
        maxLevelValue = 0;
        for (int i=0; i<data.length; i++)
        {
            // For example, byte -1 becomes index 255.
            int idx = data[i] & 0xFF;
            histData[idx]++;

            if (histData[idx] > maxLevelValue)
                maxLevelValue = histData[idx];
        }

        int total = data.length;

        float sumB;
        int wB;
        int wF;

        float varMax;

        sumB = 0;
        wB = 0;
        wF = 0;

        varMax = 0;

        // With empty data or a single gray level, no t passes both checks, so the threshold stays
        // 0.
        threshold = 0;
        sum = 0;
        for (int i=0; i<256; i++) sum += i * histData[i];

        for (int t=0; t<256; t++)
        {
            wB += histData[t]; // Weight Background
            // Leading empty bins are skipped so that mB never divides by zero.
            if (wB == 0) continue;

            wF = total - wB; // Weight Foreground
            // Once every pixel is background, no later t can split the image.
            if (wF == 0) break;

            // Level t itself is counted as background, so pixels at or below the threshold form
            // that class.
            sumB += (t * histData[t]);

            float mB = sumB / wB; // Mean Background
            float mF = (sum - sumB) / wF; // Mean Foreground

            float sb = mB - mF;

            // Calculate Between Class Variance
            float varBetween = (float) wB * wF * sb * sb;

            // A strict comparison keeps the lowest t when two levels tie.
            if (varBetween > varMax)
            {
                varMax = varBetween;
                threshold = t;
            }
        }

        return threshold;
    }
}
