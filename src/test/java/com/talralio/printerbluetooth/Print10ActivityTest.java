/*
 * Robolectric tests drive Print10Activity through its views and dialogs and check three results:
 * the rows it stores as JSON through SharedPrefManager, the dialogs and toasts it shows, and the
 * ESC/POS bytes a printer receives over TCP, Bluetooth or USB. Each test opens a fresh activity
 * with Host.open and acts through the Host helpers choose, type, press, toggle and tapRow. b
 * builds expected byte runs, and assertReceipt checks the receipt layout that every print channel
 * shares. Stored rows are read back by index straight after an action, so a test sees each save as
 * it happens, before any back press.
 */
package com.talralio.printerbluetooth;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.talralio.printerbluetooth.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.talralio.printerbluetooth.util.OtsuThresholder;
import com.talralio.printerbluetooth.util.SharedPrefManager;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Print10ActivityTest {
    /**
     * Runtime permission names for Bluetooth. Tests deny both up front, then check that each
     * request asks for exactly one of them.
     */
    private static final String CONNECT = "android.permission.BLUETOOTH_CONNECT";
    private static final String SCAN = "android.permission.BLUETOOTH_SCAN";

    private static Print10Activity open10() {
        return open(Print10Activity.class);
    }

    private static SharedPrefManager sp() {
        return new SharedPrefManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Parses the whole stored row list on every call, so it reflects every write so far. Index i
     * must exist, or getJSONObject throws.
     */
    private static JSONObject saved(int i) throws Exception {
        return new JSONArray(sp().getSpCus()).getJSONObject(i);
    }

    /**
     * Reads row i as it is laid out. findViewByPosition returns null for a row that is not laid
     * out, so i must be on screen.
     */
    private static String rowText(Activity a, int i) {
        RecyclerView rcv = a.findViewById(R.id.rcv);
        return ((TextView) rcv.getLayoutManager().findViewByPosition(i).findViewById(R.id.text)).getText().toString();
    }

    /**
     * Builds one stored row with center always false. The parameters come in the order text, bold,
     * wide, tall, big, which differs from the key order. For example, row("A", true, false, true,
     * false) gives tebal true, scale true, fontb false and wide false.
     */
    private static String row(String text, boolean bold, boolean wide, boolean tall, boolean big) {
        return "{\"nama\":\"" + text + "\",\"tebal\":" + bold + ",\"scale\":" + tall + ",\"center\":false,\"fontb\":" + big + ",\"wide\":" + wide + "}";
    }

    private static String shown(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }


    /**
     * Clicks the print button, then picks a channel by its label in the menu that opens.
     */
    private static void print(Activity a, String channel) {
        a.findViewById(R.id.print).performClick();
        choose(channel);
    }

    /** Bytes from ints, chars and ISO-8859-1 strings. */
    private static byte[] b(Object... parts) {
        // Example: b(0x1B, '@', "HI") gives the bytes 1B 40 48 49.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof String) {
                out.writeBytes(((String) p).getBytes(StandardCharsets.ISO_8859_1));
            } else {
                // write(int) keeps only the low eight bits, so 0xFF and -1 produce the same byte.
                out.write(p instanceof Character ? (Character) p : (Integer) p);
            }
        }
        return out.toByteArray();
    }

    private static void assertHas(byte[] data, byte[] part) {
        // The failure message is the expected run shown as text, so a failed match names the
        // missing bytes.
        assertTrue(new String(part, StandardCharsets.ISO_8859_1), indexOf(data, part) >= 0);
    }

    /** ESC @, the logo as a 576-dot image, then the rows and the footer. */
    private static void assertReceipt(byte[] sent) {
        // The reset ESC @ must be the very first bytes sent.
        assertEquals(0, indexOf(sent, b(0x1B, '@')));
        // A centred raster header with 72 bytes per row, which is 576 dots wide.
        int img = indexOf(sent, b(0x1B, 'a', 1, 0x1D, 'v', '0', 0, 72, 0));
        // img > 0 proves the reset comes first. The HEADER line must come after the image, so the
        // logo prints above the rows.
        assertTrue(img > 0 && indexOf(sent, b(0x1B, 'a', 1, 0x1D, '!', 0, "HEADER", 0x1D, '!', 0, 0x0A)) > img);
        assertHas(sent, b(0x1B, 'a', 0, 0x1D, '!', 0, "No Nota: 123456   ABCDEFGHIJK", 0x1D, '!', 0, 0x0A));
        assertHas(sent, b(0x1B, 'a', 1, "POWERED BY EXAMPLE STUDIO", 0x0A));
    }

    /**
     * lanPrint sets this, and the test reads it afterwards to check the saved port.
     */
    private static int lanPort;

    /** Print menu, "Lan/Wifi", 127.0.0.1 and a port, PRINT: what the printer got. */
    private static byte[] lanPrint(Activity a) throws Exception {
        // try-with-resources closes the printer even when a step inside throws. bytes() is read
        // before the close.
        try (TcpPrinter printer = new TcpPrinter()) {
            lanPort = printer.server.getLocalPort();
            print(a, "Lan/Wifi");
            type(0, "127.0.0.1");
            type(1, String.valueOf(lanPort));
            press(BUTTON_POSITIVE);
            return printer.bytes();
        }
    }

    @Test
    public void opensWithNineRowsFooterLogoAndBanner() {
        Print10Activity a = open10();
        assertEquals(9, ((RecyclerView) a.findViewById(R.id.rcv)).getAdapter().getItemCount());
        assertEquals("No Nota: 123456   ABCDEFGHIJK", rowText(a, 5));
        assertEquals("POWERED BY EXAMPLE STUDIO", a.l62.getText().toString());
        // The footer size must equal 12 times the display density in pixels.
        assertEquals(12f * a.getResources().getDisplayMetrics().density, a.l62.getTextSize(), 0.01f);
        assertNotNull(a.logo.getDrawable());
        assertTrue(((ViewGroup) a.findViewById(R.id.ad_view_container)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void rowMenuEditInsertRemoveSaveAtOnce() throws Exception {
        Print10Activity a = open10();
        RecyclerView rcv = a.findViewById(R.id.rcv);
        // Tapping row 2 opens the row menu, and Edit opens the editor for that row.
        tapRow(rcv, 2);
        choose("Edit");
        // The leading and trailing spaces are dropped before saving, as the SHOP asserts show.
        type(0, " SHOP ");
        toggle("Bold").performClick();
        // center ends false below, so this click turns off a centre flag the row already had.
        toggle("Center").performClick();
        toggle("Big").performClick();
        press(BUTTON_POSITIVE);
        // The row is read straight from preferences, which shows the edit is saved on confirm
        // without leaving the activity.
        JSONObject r = saved(2);
        assertEquals("SHOP", r.getString("nama"));
        assertTrue(r.getBoolean("tebal") && r.getBoolean("fontb"));
        assertFalse(r.getBoolean("center") || r.getBoolean("scale") || r.getBoolean("wide"));
        assertEquals("SHOP", rowText(a, 2));

        // Inserting above row 2 pushes SHOP down to index 3.
        tapRow(rcv, 2);
        choose("Insert above");
        type(0, "TOP");
        press(BUTTON_POSITIVE);
        assertEquals("TOP", saved(2).getString("nama"));
        assertEquals("SHOP", saved(3).getString("nama"));

        // After the insert there are ten rows, so index 9 is the last one. Inserting below it
        // appends END at index 10.
        tapRow(rcv, 9);
        choose("Insert below");
        type(0, "END");
        press(BUTTON_POSITIVE);
        assertEquals("END", saved(10).getString("nama"));

        // Removing index 3 leaves ten rows. The row that moves up into index 3 has empty text.
        tapRow(rcv, 3);
        choose("Remove");
        assertEquals(10, new JSONArray(sp().getSpCus()).length());
        assertEquals("", saved(3).getString("nama"));
    }

    /**
     * setProgress does not call onStopTrackingTouch, so the helper calls it by hand. It then
     * returns the logo's layout parameters.
     */
    private static LinearLayout.LayoutParams slide(Print10Activity a, int bar, int progress) {
        SeekBar seekBar = a.findViewById(bar);
        seekBar.setProgress(progress);
        a.onStopTrackingTouch(seekBar);
        return (LinearLayout.LayoutParams) a.logo.getLayoutParams();
    }

    @Test
    public void logoSwitchAlignAndSize() {
        Print10Activity a = open10();
        // The first click hides both the logo and ukl, and the second click shows them again.
        a.onof.performClick();
        assertTrue(a.logo.getVisibility() == View.GONE && a.ukl.getVisibility() == View.GONE);
        a.onof.performClick();
        assertTrue(a.logo.isShown() && a.ukl.isShown());

        assertEquals(Gravity.CENTER_HORIZONTAL, slide(a, R.id.ut, 1).gravity);
        assertEquals(Gravity.END, slide(a, R.id.ut, 2).gravity);
        slide(a, R.id.uk, 100);
        // The ratio is read from the measured size before the pre-draw pass below, so it is the
        // logo's shape before the new width is applied.
        float ratio = a.logo.getMeasuredHeight() / (float) a.logo.getMeasuredWidth();
        // Runs the pre-draw listeners before the layout parameters are read.
        a.logo.getViewTreeObserver().dispatchOnPreDraw();
        ViewGroup.LayoutParams lp = a.logo.getLayoutParams();
        // A bar value of 100 means 100 dp of width, and the height keeps the earlier ratio within
        // 1.5 px. For example, at density 2 a logo twice as tall as wide becomes 200 by 400.
        int w = (int) (100 * a.getResources().getDisplayMetrics().density);
        assertEquals(w, lp.width);
        assertEquals(w * ratio, lp.height, 1.5f);
    }

    /** logo_5.jpg is the picture in black and white; the logo shows it. */
    private static void assertThresholdedLogo(Print10Activity a) {
        Bitmap bw = BitmapFactory.decodeFile(new File(a.getExternalFilesDir(null), "printerbluetooth/logo_5.jpg").getPath());
        assertEquals(64, bw.getWidth());
        // Pixel i sits at column i % 64 and row i / 64, so i < 2048 covers the top 32 rows. Those
        // rows must be near white (above 230) and the rest near black (below 25). The slack allows
        // for JPEG noise.
        for (int i = 0; i < 64 * 64; i++) {
            int r = Color.red(bw.getPixel(i % 64, i / 64));
            assertTrue(i < 64 * 32 ? r > 230 : r < 25);
        }
        var logo = a.logo.getDrawable();
        assertEquals(logo.getIntrinsicWidth(), logo.getIntrinsicHeight());
        // Drawing the square drawable into an 8 by 8 bitmap checks what the view shows: pixel
        // (4,1) in the top half must be light, and pixel (4,6) in the bottom half must be dark.
        Bitmap seen = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        logo.setBounds(0, 0, 8, 8);
        logo.draw(new Canvas(seen));
        assertTrue(Color.red(seen.getPixel(4, 1)) > 200 && Color.red(seen.getPixel(4, 6)) < 50);
    }

    @Test
    public void tapLogoPickCropSavesThresholdedLogo() throws Exception {
        Print10Activity a = open10();
        File png = picture(a);
        a.logo.performClick();
        var pick = shadowOf(a).getNextStartedActivityForResult();
        // The picker is started with request code 4972, and the cropper that follows with 203.
        assertEquals(4972, pick.requestCode);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        var crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);

        // The real cropper is run from the intent the activity started. Button 1 in its window
        // must read CROP, and its OK result intent is passed back to the activity.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        Button button = find(cropper.getWindow().getDecorView(), Button.class, 1);
        assertEquals("CROP", button.getText().toString());
        button.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        settle();
        assertThresholdedLogo(a);
    }

    @Test
    public void pickerErrorFallsBackToGalleryAndThresholds() throws Exception {
        Print10Activity a = open10();
        // With Gallery.path set, the gallery load below succeeds. Setting it to null further down
        // makes the load end in the Error... toast.
        Gallery.path = picture(a).getPath();
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        a.logo.performClick();
        // An OK result with null data from the first picker makes the activity fall back to
        // ACTION_PICK with request code 1990.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        var pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1990, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/images/1")));
        settle();
        assertThresholdedLogo(a);

        // A failed load shows the toast and keeps the logo that was already thresholded.
        Gallery.path = null;
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/images/2")));
        settle();
        assertEquals("Error...", ShadowToast.getTextOfLatestToast());
        assertThresholdedLogo(a);
    }

    @Test
    public void saveAndListTemplates() throws Exception {
        // Seeds one stored template, Mini, holding a single row.
        String mini = "[{\"nama\":\"Mini\",\"data\":[" + row("Hello", false, false, false, false) + "]}]";
        sp().saveSPString("spDbc3", mini);
        Print10Activity a = open10();
        a.findViewById(R.id.save).performClick();
        // Confirming with no name shows Empty..., and the stored string stays exactly as seeded.
        press(BUTTON_POSITIVE);
        assertEquals("Empty...", ShadowToast.getTextOfLatestToast());
        assertEquals(mini, sp().getSpDbc3());

        a.findViewById(R.id.save).performClick();
        type(0, "Shop");
        press(BUTTON_POSITIVE);
        // The new template is appended after Mini and holds all nine current rows.
        JSONObject shop = new JSONArray(sp().getSpDbc3()).getJSONObject(1);
        assertEquals("Shop", shop.getString("nama"));
        assertEquals(9, shop.getJSONArray("data").length());

        a.findViewById(R.id.lis).performClick();
        // Picking a template and then Choose replaces the rows with that template's single row.
        choose("Mini");
        choose("Choose");
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.rcv)).getAdapter().getItemCount());
        assertEquals("Hello", rowText(a, 0));

        a.findViewById(R.id.lis).performClick();
        choose("Shop");
        // Delete removes only Shop, so the stored string becomes Mini's exact text again.
        choose("Delete");
        assertEquals(mini, sp().getSpDbc3());
    }

    @Test
    public void lanPrintSendsLogoRowsAndFooter() throws Exception {
        Print10Activity a = open10();
        // Uses the bar values that the layout test maps to centred gravity and a 40-step width.
        // The pre-draw dispatch and settle then follow, so the print uses the new size.
        slide(a, R.id.ut, 1);
        slide(a, R.id.uk, 40);
        a.logo.getViewTreeObserver().dispatchOnPreDraw();
        settle();
        byte[] sent = lanPrint(a);
        assertReceipt(sent);
        // The centred, smaller logo leaves white paper (0 bits) at both edges of every row.
        int head = indexOf(sent, b(0x1D, 'v', '0', 0, 72, 0));
        // The height is little-endian at offsets 6 and 7 from the GS v 0 start. For example, bytes
        // 0x2C 0x01 give 300 rows.
        int rows = (sent[head + 6] & 0xFF) | (sent[head + 7] & 0xFF) << 8;
        assertTrue(rows > 0);
        // Each raster row is 72 bytes, and the first row starts 8 bytes after the header start.
        // Every row's first and last byte must be 0.
        for (int r = 0, row = head + 8; r < rows; r++, row += 72) {
            assertEquals(0, sent[row]);
            assertEquals(0, sent[row + 71]);
        }
        // A successful LAN print stores the IP and port it used.
        assertEquals("127.0.0.1", sp().getSpIp());
        assertEquals(String.valueOf(lanPort), sp().getSpPort());
    }

    @Test
    public void lanEmptyFieldAsksAgainAndBadPortIsRefused() {
        Print10Activity a = open10();
        print(a, "Lan/Wifi");
        Dialog first = dialog();
        // Confirming with empty fields shows the toast and opens a new, showing dialog instead of
        // keeping the first one.
        press(BUTTON_POSITIVE);
        assertEquals("Wajib di isi ...", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog() != first && dialog().isShowing());
        type(0, "127.0.0.1");
        // A port this large is refused with an alert titled Invalid TCP port address.
        type(1, "99999999999");
        press(BUTTON_POSITIVE);
        assertEquals("Invalid TCP port address", shown(androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void bluetoothPrintsOnChosenPrinter() throws Exception {
        var got = sink(pairPrinter());
        Print10Activity a = open10();
        print(a, "Bluetooth");
        // The Bluetooth chooser lists two entries. Choosing P58 must deliver the full receipt to
        // the paired printer.
        assertEquals(2, ((AlertDialog) dialog()).getListView().getCount());
        choose("P58");
        assertReceipt(await(got));
    }

    @Test
    public void usbWithoutPrinterSaysNoneFound() {
        // With no USB device attached, the activity says so in a message dialog.
        print(open10(), "USB");
        assertEquals("No USB printer found.", shown(android.R.id.message));
    }

    /**
     * Config installs UsbPrinter as a shadow, and received() returns the bytes it got.
     */
    @Test
    @Config(shadows = UsbPrinter.class)
    public void usbPrintsAfterPermission() throws Exception {
        Print10Activity a = open10();
        var device = plugUsbPrinter();
        print(a, "USB");
        allowUsb(a, device);
        assertReceipt(UsbPrinter.received());
    }

    @Test
    public void backButtonAndBackKeySaveRows() throws Exception {
        Print10Activity a = open10();
        // json is set directly to show that back saves whatever the field holds at that moment.
        a.json = "[]";
        a.findViewById(R.id.back).performClick();
        assertEquals("[]", sp().getSpCus());
        assertTrue(a.isFinishing());

        Print10Activity k = open10();
        k.json = "[{}]";
        // Both key down and key up are sent, as a real back press sends them.
        k.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        k.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("[{}]", sp().getSpCus());
        assertTrue(k.isFinishing());
    }

    @Test
    public void sizeTagsWideBeforeTallBeforeBigInsideBold() throws Exception {
        // Row i: level i / 2 = wide+tall+big, tall+big, big, none; even rows bold.
        int[] size = {0x10, 0x01, 0x11, 0x00};
        StringBuilder json = new StringBuilder("[");
        ByteArrayOutputStream want = new ByteArrayOutputStream();
        for (int i = 0; i < 8; i++) {
            int level = i / 2;
            boolean bold = i % 2 == 0;
            // Example: i = 3 gives level 1 and no bold, so row r3 has tall and big set and expects
            // ESC a 0, GS ! 0x01, r3, GS ! 0 and LF.
            json.append(i > 0 ? "," : "").append(row("r" + i, bold, level < 1, level < 2, level < 3));
            // For bold rows, ESC E 1 follows the alignment and ESC E 0 comes just before the line
            // feed.
            want.writeBytes(bold ? b(0x1B, 'a', 0, 0x1B, 'E', 1) : b(0x1B, 'a', 0));
            // size[level] is the expected GS ! byte. With wide, tall and big all set, wide wins
            // (0x10). With tall and big, tall wins (0x01). Big alone gives 0x11, and no size flag
            // gives 0.
            want.writeBytes(b(0x1D, '!', size[level], "r" + i, 0x1D, '!', 0));
            want.writeBytes(bold ? b(0x1B, 'E', 0, 0x0A) : b(0x0A));
        }
        sp().saveSPString("spCus", json + "]");
        Print10Activity a = open10();
        // The logo is switched off, so no GS v 0 image may appear.
        a.onof.performClick();
        byte[] sent = lanPrint(a);
        assertHas(sent, want.toByteArray());
        assertEquals(-1, indexOf(sent, b(0x1D, 'v', '0')));
    }

    @Test
    public void bigTallWideSwitchesStayExclusive() throws Exception {
        Print10Activity a = open10();
        // Row 7 opens with Tall on. Turning on Big clears both Tall and Wide, so at most one size
        // switch stays on.
        tapRow(a.findViewById(R.id.rcv), 7);
        choose("Edit");
        assertTrue(toggle("Tall").isChecked());
        toggle("Big").performClick();
        assertTrue(toggle("Big").isChecked());
        assertFalse(toggle("Tall").isChecked() || toggle("Wide").isChecked());
        press(BUTTON_POSITIVE);
        JSONObject r = saved(7);
        assertTrue(r.getBoolean("fontb"));
        assertFalse(r.getBoolean("scale") || r.getBoolean("wide"));

        tapRow(a.findViewById(R.id.rcv), 0);
        choose("Insert above");
        // In a new row, clicking Big and then Wide leaves only Wide on.
        toggle("Big").performClick();
        toggle("Wide").performClick();
        assertTrue(toggle("Wide").isChecked());
        assertFalse(toggle("Tall").isChecked() || toggle("Big").isChecked());
        press(BUTTON_POSITIVE);
        r = saved(0);
        assertTrue(r.getBoolean("wide"));
        assertFalse(r.getBoolean("scale") || r.getBoolean("fontb"));
    }

    @Test
    public void otsuSplitsTwoLevelsAndGivesZeroForOne() {
        // Half the bytes are 30 and half are 200, so any threshold from 30 up to 199 separates the
        // two groups.
        byte[] two = new byte[200];
        for (int i = 0; i < 200; i++) {
            two[i] = (byte) (i % 2 == 0 ? 30 : 200);
        }
        int t = new OtsuThresholder().doThreshold(two);
        assertTrue("threshold " + t, t >= 30 && t < 200);
        byte[] one = new byte[50];
        // A single grey level has nothing to split, and the thresholder returns 0 for it.
        Arrays.fill(one, (byte) 128);
        assertEquals(0, new OtsuThresholder().doThreshold(one));
    }

    @Test
    public void imagePackingPadsMsbFirstDarkIsOne() {
        // Ten pixels need two bytes per row, and the last six bits are padding. Black at x = 0
        // sets bit 7 and red at x = 2 sets bit 5 of the first byte, giving 0xA0. Grey 100 at x = 8
        // sets bit 7 of the second byte, giving 0x80. White pixels stay 0.
        Bitmap bmp = Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(2, 0, Color.RED);
        bmp.setPixel(8, 0, Color.rgb(100, 100, 100));
        // The header is GS v 0 with mode 0, a width of 2 bytes and a height of 1 row, each as a
        // little-endian pair.
        assertArrayEquals(b(0x1D, 'v', '0', 0, 2, 0, 1, 0, 0xA0, 0x80), Print10Activity.bitmapToBytes(bmp));
        // Takes bytes per row, then rows. 300 is 0x012C, sent as 44, 1, and 260 is 0x0104, sent as
        // 4, 1. The buffer holds 8 header bytes plus 300 × 260 data bytes.
        byte[] big = Print10Activity.initImageCommand(300, 260);
        assertEquals(300 * 260 + 8, big.length);
        assertArrayEquals(b(0x1D, 'v', '0', 0, 44, 1, 4, 1), Arrays.copyOf(big, 8));
    }

    /** Answers the newest request, which must ask for this one permission. */
    private static ShadowActivity.PermissionsRequest answer(Activity a, String permission, boolean allow) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, r.requestedPermissions);
        if (allow) {
            // Granting the permission in the shadow application as well makes later permission
            // checks see it as held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        settle();
        return r;
    }

    @Test
    public void bluetoothPermissionsAskedOneAtATimeAndDenialEnds() throws Exception {
        pairPrinter();
        // Both permissions start denied, so the activity has to request each one.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CONNECT, SCAN);
        Print10Activity a = open10();
        print(a, "Bluetooth");
        Dialog menu = dialog();
        // CONNECT is asked for first, and granting it leads straight to a separate request for
        // SCAN.
        answer(a, CONNECT, true);
        var scan = answer(a, SCAN, false);
        // Denying SCAN makes no further request, and the latest dialog is still the one seen
        // before the requests.
        assertSame(scan, shadowOf(a).getLastRequestedPermission());
        assertSame(menu, dialog());

        // On the retry CONNECT is already held, so only SCAN is asked for. Granting it opens the
        // printer list, whose first entry is Default printer.
        print(a, "Bluetooth");
        menu = dialog();
        answer(a, SCAN, true);
        assertNotSame(menu, dialog());
        assertEquals("Default printer", ((AlertDialog) dialog()).getListView().getAdapter().getItem(0));
    }
}
