/*
 * Checks, under Robolectric with native graphics, that the receipt reached through the main
 * screen's print menu has three properties: it is shown in pure black and white, it gains dark
 * pixels as the thickness bar rises, and it is sent to a paired printer as one 384-dot-wide
 * raster. Each test starts from openFromMain, which also checks the launching intent and the
 * cached image file.
 */
package com.talralio.printerbluetooth;

import static com.talralio.printerbluetooth.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintActivityTest {

    /** MainActivity's print menu "Thickness": writes cache/images/image.png and opens PrintActivity. */
    private static PrintActivity openFromMain() {
        MainActivity m = open(MainActivity.class);
        m.findViewById(R.id.print).performClick();
        choose("Thickness");
        Intent started = shadowOf(m).getNextStartedActivity();
        assertEquals(PrintActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("aa", started.getStringExtra("asu"));
        assertTrue(new File(m.getCacheDir(), "images/image.png").length() > 0);
        // Builds PrintActivity from the very intent MainActivity started, so it receives the same
        // extras and file.
        PrintActivity p = Robolectric.buildActivity(PrintActivity.class, started).setup().get();
        settle();
        return p;
    }

    private static Bitmap shown(PrintActivity p) {
        return ((BitmapDrawable) ((ImageView) p.findViewById(R.id.gambar)).getDrawable()).getBitmap();
    }

    private static int thickness(PrintActivity p, int progress) {
        SeekBar bar = p.findViewById(R.id.tebal);
        bar.setProgress(progress);
        // setProgress alone does not fire onStopTrackingTouch, which a real drag would, so the
        // test calls it directly to make the activity redraw with the new thickness.
        p.onStopTrackingTouch(bar);
        return darkPixels(shown(p));
    }

    @Test
    public void thicknessMenuOpensReceiptInBlackAndWhite() {
        Bitmap b = shown(openFromMain());
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int black = 0;
        for (int c : px) {
            // Each pixel must be exactly opaque black or opaque white; any grey or transparent
            // pixel fails.
            assertTrue(c == 0xFF000000 || c == 0xFFFFFFFF);
            black += c == 0xFF000000 ? 1 : 0;
        }
        assertTrue(black > 0);
    }

    @Test
    public void thickerBarGivesMoreBlack() {
        PrintActivity p = openFromMain();
        int thick = thickness(p, 90);
        assertTrue(thick > thickness(p, 10));
    }

    @Test
    public void printSendsImage384DotsWide() throws Exception {
        PrintActivity p = openFromMain();
        java.util.concurrent.CompletableFuture<byte[]> bytes = sink(pairPrinter());
        p.findViewById(R.id.print).performClick();
        choose("P58");
        byte[] sent = await(bytes);
        Bitmap b = shown(p);
        // Matches the scaling to 384 dots; for example, a 576×800 bitmap gives h = (int)(800 × 384
        // / 576) = 533.
        int h = (int) (b.getHeight() * (384f / b.getWidth()));
        // The header must follow the two ESC @ bytes that connect sends first. It gives 48 bytes
        // per row (384 / 8) and the height low byte first.
        assertEquals(2, indexOf(sent, new byte[]{0x1D, 'v', '0', 0, 48, 0, (byte) h, (byte) (h >> 8)}));
        // Total length is 2 (ESC @) + 8 (header) + 48·h raster bytes + 1 line feed; for h = 533
        // that is 25595.
        assertEquals(2 + 8 + 48 * h + 1, sent.length);
    }
}
