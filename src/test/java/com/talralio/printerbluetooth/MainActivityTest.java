/*
 * Robolectric tests that drive MainActivity through Host as a user would. They check results in
 * three places: the rows shown in the RecyclerView, the JSON in the activity's json field and in
 * SharedPrefManager, and the bytes each print channel delivers. The print tests first set up the
 * receiving end (a paired Bluetooth socket, a TcpPrinter, a shadowed USB connection or print
 * manager), start a print from the print menu, then read back what arrived and look for the image
 * header in it. UsbPrinter and PrintService are applied only to the tests that name them in
 * @Config.
 */
package com.talralio.printerbluetooth;

import static com.talralio.printerbluetooth.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.labters.documentscanner.ImageCropActivity;
import com.talralio.printerbluetooth.util.SharedPrefManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/**
 * NATIVE graphics mode gives real bitmaps, so pixel reads, PNG files and image bytes hold actual
 * content.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * findViewByPosition returns only rows that are laid out, so i must be a visible row.
     */
    private static String rowText(Activity a, int i) {
        RecyclerView rcv = a.findViewById(R.id.rcv);
        return ((TextView) rcv.getLayoutManager().findViewByPosition(i).findViewById(R.id.text)).getText().toString();
    }

    /**
     * Values come back in their JSON form, so a number stored as 16.0 reads "16.0"; hence the
     * replace on size below.
     */
    private static String row(MainActivity a, int i, String key) throws Exception {
        return String.valueOf(new JSONArray(a.json).getJSONObject(i).get(key));
    }


    private static void print(MainActivity a, String channel) {
        a.findViewById(R.id.print).performClick();
        choose(channel);
    }

    @Test
    public void opensWithDefaultRowsFontsLogoAndBanner() {
        MainActivity a = open(MainActivity.class);
        RecyclerView rcv = a.findViewById(R.id.rcv);
        assertEquals(3, rcv.getAdapter().getItemCount());
        assertEquals("HEADER", rowText(a, 0));
        assertEquals("Text", rowText(a, 1));
        assertEquals("Footer", rowText(a, 2));
        TextView header = rcv.getLayoutManager().findViewByPosition(0).findViewById(R.id.text);
        assertNotEquals(android.graphics.Typeface.DEFAULT, header.getTypeface());
        assertNotNull(a.logo.getDrawable());
        android.widget.FrameLayout ad = a.findViewById(R.id.ad_view_container);
        assertTrue(ad.getChildAt(0) instanceof AdView);
    }

    @Test
    public void rowMenuEditsInsertsAndRemoves() throws Exception {
        MainActivity a = open(MainActivity.class);
        RecyclerView rcv = a.findViewById(R.id.rcv);
        tapRow(rcv, 1);
        choose("Edit");
        type(0, "Item");
        toggle("Bold").setChecked(true);
        toggle("Tall").setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Item", rowText(a, 1));
        assertEquals("true", row(a, 1, "tebal"));
        assertEquals("true", row(a, 1, "scale"));
        // Tall switched on gives a size of 16, compared without a trailing .0 whether it was
        // stored as int or double.
        assertEquals("16", row(a, 1, "size").replace(".0", ""));

        // Rows are now HEADER, Item, Footer. Inserting above row 0 gives Top, HEADER, Item,
        // Footer, and removing row 1 then leaves three rows with Item at 1.
        tapRow(rcv, 0);
        choose("Insert above");
        type(0, "Top");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Top", rowText(a, 0));
        assertEquals("HEADER", rowText(a, 1));

        tapRow(rcv, 1);
        choose("Remove");
        assertEquals(3, new JSONArray(a.json).length());
        assertEquals("Item", rowText(a, 1));
    }

    @Test
    public void insertShiftsEveryFollowingRowOnce() throws Exception {
        MainActivity a = open(MainActivity.class);
        RecyclerView rcv = a.findViewById(R.id.rcv);
        tapRow(rcv, 1);
        choose("Insert below");
        type(0, "New");
        press(DialogInterface.BUTTON_POSITIVE);
        // After the first insert the rows are HEADER, Text, New, Footer, so row 3 is Footer and
        // its insert below lands at the end; each later row must move down exactly once.
        tapRow(rcv, 3);
        choose("Insert below");
        type(0, "Last");
        press(DialogInterface.BUTTON_POSITIVE);
        JSONArray rows = new JSONArray(a.json);
        String[] want = {"HEADER", "Text", "New", "Footer", "Last"};
        assertEquals(want.length, rows.length());
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i], rows.getJSONObject(i).getString("nama"));
        }
    }

    @Test
    public void barsAndFontSwitchApplyToEveryRow() throws Exception {
        MainActivity a = open(MainActivity.class);
        // Bar values 10 and 8 are expected to become size 20 and space 3.0 on all three rows, and
        // the font switch sets font true on each.
        slide(a, R.id.fs, 10);
        slide(a, R.id.ls, 8);
        Switch font = a.findViewById(R.id.ff);
        font.setChecked(true);
        settle();
        for (int i = 0; i < 3; i++) {
            assertEquals(20.0, Double.parseDouble(row(a, i, "size")), 0);
            assertEquals(3.0, Double.parseDouble(row(a, i, "space")), 0);
            assertEquals("true", row(a, i, "font"));
        }
        RecyclerView rcv = a.findViewById(R.id.rcv);
        TextView text = rcv.getLayoutManager().findViewByPosition(1).findViewById(R.id.text);
        // getTextSize reports pixels, so the expected 20 is multiplied by the display density.
        assertEquals(20 * a.getResources().getDisplayMetrics().density, text.getTextSize(), 0.01);
    }

    @Test
    public void logoSwitchAlignAndSize() {
        MainActivity a = open(MainActivity.class);
        Switch onof = a.findViewById(R.id.onof);
        onof.setChecked(false);
        assertEquals(View.GONE, a.logo.getVisibility());
        assertEquals(View.GONE, a.ukl.getVisibility());
        onof.setChecked(true);
        assertEquals(View.VISIBLE, a.logo.getVisibility());

        slide(a, R.id.ut, 1);
        assertEquals(Gravity.CENTER_HORIZONTAL, ((LinearLayout.LayoutParams) a.logo.getLayoutParams()).gravity);
        slide(a, R.id.ut, 2);
        assertEquals(Gravity.END, ((LinearLayout.LayoutParams) a.logo.getLayoutParams()).gravity);
        slide(a, R.id.uk, 100);
        // The width is read only after a pre-draw pass, which the test dispatches by hand.
        a.logo.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals((int) (100 * a.getResources().getDisplayMetrics().density), a.logo.getLayoutParams().width);
    }

    private static void slide(MainActivity a, int id, int progress) {
        android.widget.SeekBar bar = a.findViewById(id);
        bar.setProgress(progress);
        // setProgress does not call onStopTrackingTouch, and the activity applies bar changes
        // there, so the release is simulated by calling it directly.
        a.onStopTrackingTouch(bar);
    }

    @Test
    public void pickedPictureIsCroppedAndSavedAsLogo() throws Exception {
        MainActivity a = open(MainActivity.class);
        File photo = picture(a);
        a.logo.performClick();
        ShadowActivity shadow = shadowOf(a);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(4972, pick.requestCode);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(1234, crop.requestCode);
        ImageCropActivity cropper = Robolectric.buildActivity(ImageCropActivity.class, crop.intent).setup().get();
        // Buttons are tried in view order until one reads CROP; if none does, find throws once the
        // index passes the last button.
        for (int i = 0; ; i++) {
            Button b = find(cropper.getWindow().getDecorView(), Button.class, i);
            if ("CROP".contentEquals(b.getText())) {
                b.performClick();
                break;
            }
        }
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The crop result comes back with no data intent; the saved logo keeps the picture's
        // 64-pixel width.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
        settle();
        File logo = new File(a.getExternalFilesDir(null), "printerbluetooth/logo.jpg");
        assertTrue(logo.exists());
        assertEquals(64, android.graphics.BitmapFactory.decodeFile(logo.getPath()).getWidth());
    }

    @Test
    public void failingPickerFallsBackToTheGallery() throws Exception {
        MainActivity a = open(MainActivity.class);
        Gallery.path = picture(a).getPath();
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        a.logo.performClick();
        ShadowActivity shadow = shadowOf(a);
        // A picker answer of RESULT_OK with no data makes the activity open the gallery pick
        // instead.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(1990, gallery.requestCode);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // This content URI is answered by Gallery, whose "_data" column gives the path of the file
        // to copy.
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
        File logo = new File(a.getExternalFilesDir(null), "printerbluetooth/logo.jpg");
        assertTrue(logo.exists());

        // With no path the gallery returns an empty cursor, the error toast appears, and the logo
        // from the first pick stays 64 pixels wide.
        Gallery.path = null;
        a.logo.performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/2")));
        assertEquals("Error...", ShadowToast.getTextOfLatestToast());
        assertEquals(64, android.graphics.BitmapFactory.decodeFile(logo.getPath()).getWidth());
    }

    @Test
    public void templatesSaveChooseAndDeleteStayAligned() throws Exception {
        MainActivity a = open(MainActivity.class);
        a.findViewById(R.id.save).performClick();
        // Saving with an empty name is refused with a toast, and the stored template list stays
        // "[]".
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Empty ...", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", new SharedPrefManager(a).getSpDbc1());

        a.findViewById(R.id.save).performClick();
        type(0, "first");
        press(DialogInterface.BUTTON_POSITIVE);
        // A one-row json, so the second template differs from the first, which holds the three
        // default rows.
        a.json = "[{\"nama\":\"Second\",\"tebal\":false,\"size\":16,\"scale\":false,\"center\":false,\"font\":false,\"space\":0}]";
        a.findViewById(R.id.save).performClick();
        type(0, "second");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, new JSONArray(new SharedPrefManager(a).getSpDbc1()).length());

        a.findViewById(R.id.lis).performClick();
        choose("first");
        // Deleting first must drop its name and its rows together, so choosing second afterwards
        // loads second's single row.
        choose("Delete");
        a.findViewById(R.id.lis).performClick();
        choose("second");
        choose("Choose");
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.rcv)).getAdapter().getItemCount());
        assertEquals("Second", rowText(a, 0));
        assertEquals(1, new JSONArray(new SharedPrefManager(a).getSpDbc1()).length());
    }

    @Test
    public void shareWritesImageAndOffersIt() {
        MainActivity a = open(MainActivity.class);
        a.findViewById(R.id.share).performClick();
        File png = new File(a.getCacheDir(), "images/image.png");
        // The share writes the same cache/images/image.png that PrintActivity reads.
        assertTrue(png.length() > 0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.talralio.printerbluetooth.fileprovider/images/image.png", uri.toString());
    }

    @Test
    public void bluetooth1PrintsReceiptImageThroughPrintama() throws Exception {
        MainActivity a = open(MainActivity.class);
        java.util.concurrent.CompletableFuture<byte[]> sent = sink(pairPrinter());
        print(a, "Bluetooth 1");
        choose("P58");
        byte[] bytes = await(sent);
        // 48 bytes per row is 384 dots at eight dots per byte.
        int img = indexOf(bytes, new byte[]{0x1D, 0x76, 0x30, 0x00, 48, 0});
        assertTrue(img >= 0);
        // The two bytes after the width give the height, low byte first. Example: a cetak 768 wide
        // and 1000 high, scaled to 384 wide, gives 1000 * 384 / 768 = 500, with one row of slack
        // for rounding.
        int height = (bytes[img + 6] & 0xFF) + 256 * (bytes[img + 7] & 0xFF);
        assertEquals(a.cetak.getHeight() * 384 / a.cetak.getWidth(), height, 1);
    }

    @Test
    public void bluetooth2PrintsEscPosImageOnChosenPrinter() throws Exception {
        MainActivity a = open(MainActivity.class);
        java.util.concurrent.CompletableFuture<byte[]> sent = sink(pairPrinter());
        print(a, "Bluetooth 2");
        choose("80 mm");
        choose("P58");
        byte[] bytes = await(sent);
        // 0x1B 0x40 must sit at offset 0, before anything else in the job.
        assertEquals(0, indexOf(bytes, new byte[]{0x1B, 0x40}));
        // After choosing 80 mm the image is 72 bytes, 576 dots, wide, and the 0x1D 0x56 cut comes
        // after the start.
        assertTrue(indexOf(bytes, new byte[]{0x1D, 0x76, 0x30, 0x00, 72, 0}) > 0);
        assertTrue(indexOf(bytes, new byte[]{0x1D, 0x56}) > 0);
    }

    @Test
    public void lanPrintSendsReceiptImageAndKeepsAddress() throws Exception {
        MainActivity a = open(MainActivity.class);
        try (TcpPrinter printer = new TcpPrinter()) {
            print(a, "Lan/Wifi");
            choose("58 mm");
            type(0, "127.0.0.1");
            // Field 0 takes the address and field 1 the port of the server just opened.
            type(1, String.valueOf(printer.server.getLocalPort()));
            press(DialogInterface.BUTTON_POSITIVE);
            byte[] sent = printer.bytes();
            int img = indexOf(sent, new byte[]{0x1D, 0x76, 0x30, 0x00, 48, 0});
            assertTrue(img > 0);
            // The expected bytes are rebuilt from cetak (drawn, scaled to 384 wide, packed) and
            // must appear unchanged, starting at the image header.
            byte[] expected = MainActivity.bitmapToBytes(MainActivity.getResizedBitmap(draw(a.cetak), 384));
            assertArrayEquals(expected, java.util.Arrays.copyOfRange(sent, img, img + expected.length));
            assertEquals("127.0.0.1", new SharedPrefManager(a).getSpIp());
            assertEquals(String.valueOf(printer.server.getLocalPort()), new SharedPrefManager(a).getSpPort());
        }
    }

    private static Bitmap draw(View v) {
        // Renders the view at its current laid-out size; a view not yet laid out has width 0, and
        // createBitmap throws.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
        return b;
    }

    @Test
    public void lanEmptyFieldAsksAgainAndBadPortIsRefused() {
        MainActivity a = open(MainActivity.class);
        print(a, "Lan/Wifi");
        choose("58 mm");
        type(0, "");
        // With a field empty, the toast is shown and the address is asked for again, so the type
        // calls that follow reach a dialog that is still open.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Wajib di isi ...", ShadowToast.getTextOfLatestToast());
        type(0, "127.0.0.1");
        // 99999999999 lies beyond the TCP port range of 0 to 65535; it is still saved as typed,
        // and a dialog titled "Invalid TCP port address" follows.
        type(1, "99999999999");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("99999999999", new SharedPrefManager(a).getSpPort());
        TextView title = dialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Invalid TCP port address", title.getText().toString());
    }

    @Test
    public void usbWithoutPrinterSaysSo() {
        MainActivity a = open(MainActivity.class);
        print(a, "USB");
        choose("58 mm");
        // With no device plugged in, choosing a paper width leads to this message in a dialog.
        TextView message = dialog().findViewById(android.R.id.message);
        assertEquals("No USB printer found.", message.getText().toString());
    }

    @Test
    @Config(shadows = UsbPrinter.class)
    public void usbPrintsAfterPermission() throws Exception {
        MainActivity a = open(MainActivity.class);
        android.hardware.usb.UsbDevice device = plugUsbPrinter();
        print(a, "USB");
        choose("58 mm");
        // Permission arrives through the pending intent the app registered; received then waits
        // for the cut.
        allowUsb(a, device);
        byte[] bytes = UsbPrinter.received();
        assertEquals(0, indexOf(bytes, new byte[]{0x1B, 0x40}));
        assertTrue(indexOf(bytes, new byte[]{0x1D, 0x76, 0x30, 0x00, 48, 0}) > 0);
    }

    /** The system print service: keeps the last job's name and document adapter. */
    @Implements(PrintManager.class)
    public static class PrintService {
        static String job;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            job = name;
            adapter = documentAdapter;
            // A null PrintJob is enough here, since only the name and adapter handed in are
            // checked.
            return null;
        }
    }

    @Test
    @Config(shadows = PrintService.class)
    public void pdfHandsTheReceiptToThePrintService() throws Exception {
        MainActivity a = open(MainActivity.class);
        print(a, "PDF");
        assertEquals("strukpom.jpg - test print", PrintService.job);
        Bitmap printed = null;
        // The Bitmap field is found by type through reflection; if there are several, the last one
        // wins, and if there are none, printed stays null.
        for (Field f : PrintService.adapter.getClass().getDeclaredFields()) {
            if (f.getType() == Bitmap.class) {
                f.setAccessible(true);
                printed = (Bitmap) f.get(PrintService.adapter);
            }
        }
        View shot = a.findViewById(R.id.shot);
        assertEquals(shot.getWidth(), printed.getWidth());
        assertEquals(shot.getHeight(), printed.getHeight());
    }

    @Test
    public void packsPixelsMostSignificantBitFirst() {
        // 10 pixels wide needs 2 bytes per row, and 300 high is 44 + 1 * 256, so the header ends
        // 2, 0, 44, 1 and 2 * 300 = 600 data bytes follow.
        Bitmap b = Bitmap.createBitmap(10, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        b.setPixel(0, 0, Color.BLACK);
        b.setPixel(9, 0, Color.rgb(200, 100, 200));
        b.setPixel(8, 299, Color.rgb(170, 170, 170));
        byte[] bytes = MainActivity.bitmapToBytes(b);
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 2, 0, 44, 1}, java.util.Arrays.copyOf(bytes, 8));
        assertEquals(8 + 2 * 300, bytes.length);
        // Pixel x = 0 is the top bit of byte 0 (0x80). x = 9 falls in row byte 1 at the second
        // bit, 0x40, so that colour counts as dark, while the light grey at (8, 299) leaves the
        // last byte 0.
        assertEquals((byte) 0x80, bytes[8]);
        assertEquals((byte) 0x40, bytes[9]);
        assertEquals(0, bytes[8 + 2 * 299 + 1]);
    }

    @Test
    public void backButtonAndKeySaveRows() {
        MainActivity a = open(MainActivity.class);
        a.json = "[]";
        // The back button stores json as the saved rows and finishes; onBackPressed on a second
        // activity stores its rows the same way.
        a.findViewById(R.id.back).performClick();
        assertEquals("[]", new SharedPrefManager(a).getSpTxt());
        assertTrue(a.isFinishing());
        MainActivity b = open(MainActivity.class);
        b.json = "[{}]";
        b.onBackPressed();
        assertEquals("[{}]", new SharedPrefManager(b).getSpTxt());
    }
}
