/*
 * Robolectric tests drive Print7Activity through the row menu, template save and list, logo pick
 * and crop, and printing to a paired Bluetooth printer named P58. They check the stored JSON, the
 * views and the exact bytes sent. Rows live in the activity's json field and in SharedPrefManager
 * under spCus, and templates under spDbc2; the helpers read these back afresh each time. line
 * builds the expected bytes for one printed row, so the print tests compare whole byte arrays
 * instead of searching inside them.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.labters.documentscanner.ImageCropActivity;
import com.talralio.printerbluetooth.util.SharedPrefManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Print7ActivityTest {

    private static RecyclerView rcv(Print7Activity a) {
        return a.findViewById(R.id.rcv);
    }

    private static String rowText(Print7Activity a, int i) {
        return ((TextView) rcv(a).getLayoutManager().findViewByPosition(i).findViewById(R.id.text)).getText().toString();
    }

    private static void rowMenu(Print7Activity a, int row, String item) {
        tapRow(rcv(a), row);
        choose(item);
    }

    /**
     * Returns each row's text in order, for example ["A", "", "B"] for three rows. A row without
     * nama makes getString throw.
     */
    private static List<String> names(String json) throws Exception {
        JSONArray rows = new JSONArray(json);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            out.add(rows.getJSONObject(i).getString("nama"));
        }
        return out;
    }

    private static String saved(Activity a) {
        return new SharedPrefManager(a).getSpCus();
    }

    /**
     * Fills the first EditText of the latest dialog and confirms it. Both row text and template
     * names go through this.
     */
    private static void typeAndPress(String text) {
        find(dialog().getWindow().getDecorView(), EditText.class, 0).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static void saveTemplate(Print7Activity a, String title) {
        a.findViewById(R.id.save).performClick();
        typeAndPress(title);
    }

    /**
     * Opens the template list, picks the entry by its title, then picks the action.
     */
    private static void fromList(Print7Activity a, String title, String action) {
        a.findViewById(R.id.lis).performClick();
        choose(title);
        choose(action);
    }

    /** The bytes printWithPrintama sends for one row: font, GS ! size + ESC E bold, ESC a align, text. */
    private static void line(ByteArrayOutputStream out, boolean small, int size, boolean bold, boolean center, String text) {
        // Writes twelve command bytes: ESC M for the font, GS ! for the size, ESC E for bold and
        // ESC a for alignment. For example, small, size 0x11, bold and centred give 1B 4D 01 1D 21
        // 11 1B 45 01 1B 61 01, followed by the text and LF.
        out.write(new byte[]{0x1B, 'M', (byte) (small ? 1 : 0), 0x1D, '!', (byte) size, 0x1B, 'E', (byte) (bold ? 1 : 0),
                0x1B, 'a', (byte) (center ? 1 : 0)}, 0, 12);
        // The text is encoded one byte per char, so a character outside Latin-1 becomes '?'.
        byte[] t = (text + "\n").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        out.write(t, 0, t.length);
    }

    private static byte[] printP58(Print7Activity a) throws Exception {
        java.util.concurrent.CompletableFuture<byte[]> bytes = sink(pairPrinter());
        a.findViewById(R.id.print).performClick();
        // Print opens a platform AlertDialog here, not the appcompat one. Choosing P58 sends the
        // data to the paired printer.
        assertTrue(dialog() instanceof android.app.AlertDialog);
        choose("P58");
        return await(bytes);
    }

    @Test
    public void opensNineDefaultRowsLogoAndAdBanner() {
        Print7Activity a = open(Print7Activity.class);
        assertEquals(9, rcv(a).getAdapter().getItemCount());
        assertEquals("HEADER", rowText(a, 2));
        assertEquals("No Nota: 123456   ABCDEFGHIJK", rowText(a, 5));
        assertEquals(View.VISIBLE, a.logo.getVisibility());
        assertNotNull(a.logo.getDrawable());
        android.widget.FrameLayout ads = a.findViewById(R.id.ad_view_container);
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }

    @Test
    public void rowEditSavesAtOnceAndRemoveDropsTheRow() throws Exception {
        Print7Activity a = open(Print7Activity.class);
        rowMenu(a, 2, "Edit");
        // Each of the five switches is clicked once. Center ends false, so row 2 had it on before,
        // and the other four end true, with Tall and Wide both on.
        for (String s : new String[]{"Small", "Center", "Bold", "Tall", "Wide"}) {
            toggle(s).performClick();
        }
        typeAndPress("SHOP");
        // The row is read from preferences right after confirming, so the edit is saved without
        // leaving the activity.
        JSONObject row = new JSONArray(saved(a)).getJSONObject(2);
        assertEquals("SHOP", row.getString("nama"));
        assertTrue(row.getBoolean("fontb") && row.getBoolean("tebal") && row.getBoolean("scale") && row.getBoolean("wide"));
        assertFalse(row.getBoolean("center"));
        assertEquals("SHOP", rowText(a, 2));

        // Removing row 0 moves SHOP to index 1 in json.
        rowMenu(a, 0, "Remove");
        assertEquals(8, rcv(a).getAdapter().getItemCount());
        assertEquals("SHOP", names(a.json).get(1));
    }

    @Test
    public void insertAboveAndBelowShiftTheRowsAfterIt() throws Exception {
        Print7Activity a = open(Print7Activity.class);
        List<String> expected = names(a.json);
        rowMenu(a, 0, "Insert above");
        toggle("Bold").performClick();
        typeAndPress("TOP");
        // expected mirrors each insert. TOP at index 0 gives ten rows, and inserting below row 5
        // puts MID at index 6. Row 10 is then the last, so END is appended, for twelve rows in
        // all.
        expected.add(0, "TOP");
        rowMenu(a, 5, "Insert below");
        typeAndPress("MID");
        expected.add(6, "MID");
        rowMenu(a, 10, "Insert below");
        typeAndPress("END");
        expected.add("END");
        assertEquals(expected, names(saved(a)));
        assertEquals(12, rcv(a).getAdapter().getItemCount());
        JSONObject top = new JSONArray(saved(a)).getJSONObject(0);
        // TOP keeps its Bold. MID was added without clicking Bold and is saved unbolded.
        assertTrue(top.getBoolean("tebal"));
        assertFalse(new JSONArray(saved(a)).getJSONObject(6).getBoolean("tebal"));
    }

    @Test
    public void logoSwitchHidesAndShowsBarsAlignAndSize() {
        Print7Activity a = open(Print7Activity.class);
        a.onof.performClick();
        assertEquals(View.GONE, a.ukl.getVisibility());
        assertEquals(View.GONE, a.logo.getVisibility());
        a.onof.performClick();
        assertEquals(View.VISIBLE, a.ukl.getVisibility());
        assertEquals(View.VISIBLE, a.logo.getVisibility());

        SeekBar ut = a.findViewById(R.id.ut);
        // Each of the three bar positions is set in turn and must give START, CENTER_HORIZONTAL
        // and END respectively.
        int[] gravity = {Gravity.START, Gravity.CENTER_HORIZONTAL, Gravity.END};
        for (int p = 2; p >= 0; p--) {
            ut.setProgress(p);
            a.onStopTrackingTouch(ut);
            assertEquals(gravity[p], ((LinearLayout.LayoutParams) a.logo.getLayoutParams()).gravity);
        }

        SeekBar uk = a.findViewById(R.id.uk);
        // The size measured before the change gives the aspect ratio the new height must keep.
        int w = a.logo.getMeasuredWidth();
        int h = a.logo.getMeasuredHeight();
        assertTrue(w > 0 && h > 0);
        uk.setProgress(100);
        a.onStopTrackingTouch(uk);
        a.logo.getViewTreeObserver().dispatchOnPreDraw();
        // A bar value of 100 means 100 dp of width, and the height must be h × px / w within 1 px.
        // For example, a 60 by 40 logo at px = 150 becomes 150 by 100.
        int px = (int) (100 * a.getResources().getDisplayMetrics().density);
        assertEquals(px, a.logo.getLayoutParams().width);
        assertEquals(h * px / (double) w, a.logo.getLayoutParams().height, 1.0);
    }

    @Test
    public void pickedAndCroppedLogoIsSavedAndShown() throws Exception {
        Print7Activity a = open(Print7Activity.class);
        a.logo.performClick();
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(4972, pick.requestCode);

        // The picked picture is a 60 by 40 PNG filled with solid red.
        File png = new File(a.getCacheDir(), "red.png");
        Bitmap red = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        settle();

        // After the pick, the crop goes to ImageCropActivity with request code 1234.
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1234, crop.requestCode);
        assertEquals(ImageCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        ImageCropActivity c = Robolectric.buildActivity(ImageCropActivity.class, crop.intent).setup().get();
        // Button 1 must read CROP, and its OK result is passed back to the activity.
        Button button = find(c.getWindow().getDecorView(), Button.class, 1);
        assertEquals("CROP", button.getText().toString());
        button.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        settle();

        assertTrue(new File(a.getExternalFilesDir(null), "printerbluetooth/logo.jpg").exists());
        // The shown logo keeps its colour: the centre pixel is still strongly red, so no
        // black-and-white step is applied.
        Bitmap shown = ((BitmapDrawable) a.logo.getDrawable()).getBitmap();
        int px = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Color.red(px) > 200 && Color.green(px) < 60 && Color.blue(px) < 60);

        // A picker error falls back to the gallery; a picture with no row keeps the logo.
        Gallery.path = null;
        Robolectric.setupContentProvider(Gallery.class, "gallery7");
        a.logo.performClick();
        // An OK result with null data from the picker starts the gallery with request code 1990.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1990, gallery.requestCode);
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery7/images/1")));
        // With Gallery.path null the load fails and shows Error..., and logo.jpg is still the
        // 60-pixel-wide image from the crop.
        assertEquals("Error...", ShadowToast.getTextOfLatestToast());
        assertEquals(60, android.graphics.BitmapFactory.decodeFile(new File(a.getExternalFilesDir(null), "printerbluetooth/logo.jpg").getPath()).getWidth());
    }

    @Test
    public void saveTemplateThenChooseAndDeleteIt() throws Exception {
        Print7Activity a = open(Print7Activity.class);
        // A blank name is refused with Empty ..., which has a space before the dots, and nothing
        // is stored.
        saveTemplate(a, "  ");
        assertEquals("Empty ...", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", new SharedPrefManager(a).getSpDbc2());

        saveTemplate(a, "Mine");
        // One row is removed after saving, so Choose must restore the nine saved rows rather than
        // keep the current eight.
        rowMenu(a, 0, "Remove");
        assertEquals(8, rcv(a).getAdapter().getItemCount());
        fromList(a, "Mine", "Choose");
        assertEquals(9, rcv(a).getAdapter().getItemCount());
        assertEquals("No Nota: 123456   ABCDEFGHIJK", rowText(a, 5));

        fromList(a, "Mine", "Delete");
        assertEquals("[]", new SharedPrefManager(a).getSpDbc2());
    }

    @Test
    public void listStaysAlignedWithTemplatesAfterDelete() throws Exception {
        Print7Activity a = open(Print7Activity.class);
        // Each save stores the current rows before one is removed, so A holds 9 rows, B holds 8
        // and C holds 7.
        for (String t : new String[]{"A", "B", "C"}) {
            saveTemplate(a, t);
            rowMenu(a, 0, "Remove");
        }
        // After B is deleted, each list entry must still load its own template: C loads 7 rows and
        // A loads 9.
        fromList(a, "B", "Delete");
        assertEquals(Arrays.asList("A", "C"), names(new SharedPrefManager(a).getSpDbc2()));
        fromList(a, "C", "Choose");
        assertEquals(7, rcv(a).getAdapter().getItemCount());
        fromList(a, "A", "Choose");
        assertEquals(9, rcv(a).getAdapter().getItemCount());
        // A later save followed by a delete must again leave only A and C.
        saveTemplate(a, "D");
        fromList(a, "D", "Delete");
        assertEquals(Arrays.asList("A", "C"), names(new SharedPrefManager(a).getSpDbc2()));
    }

    @Test
    public void printSendsLogoImageThenStyledRows() throws Exception {
        Print7Activity a = open(Print7Activity.class);
        byte[] sent = printP58(a);
        // The expected start is ESC @, then ESC 3 with its argument byte, then GS v 0 with 48
        // bytes per row (384 dots). The two height bytes follow at offsets 11 and 12.
        byte[] head = {0x1B, '@', 0x1B, '3', 0x1D, 0x1D, 'v', '0', 0, 48, 0};
        assertArrayEquals(head, Arrays.copyOf(sent, head.length));
        // The height is little-endian. The image data runs for 48 × h bytes from offset 13, so a
        // line feed must sit at 13 + 48h; for h = 10 that is offset 493.
        int h = (sent[11] & 0xFF) | (sent[12] & 0xFF) << 8;
        assertTrue(h > 0);
        int rows = 13 + 48 * h;
        assertEquals(0x0A, sent[rows]);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JSONArray def = new JSONArray(saved(a));
        // Default rows print in the normal font and unbolded, at size 1 when tall and otherwise 0,
        // aligned by their center flag.
        for (int i = 0; i < def.length(); i++) {
            JSONObject o = def.getJSONObject(i);
            line(out, false, o.getBoolean("scale") ? 1 : 0, false, o.getBoolean("center"), o.getString("nama"));
        }
        // A final line whose text is "\n" ends the print with two line feeds.
        line(out, false, 0, false, false, "\n");
        assertArrayEquals(out.toByteArray(), Arrays.copyOfRange(sent, rows + 1, sent.length));
    }

    @Test
    public void styleOrderPicksOneCommandPerRowAndLogoOffPrintsNoImage() throws Exception {
        // name, bold, tall, wide, center, small -> GS ! size, ESC E bold
        Object[][] table = {
                {"WTB", true, true, true, false, false, 0x11, true},
                {"WT", false, true, true, false, false, 0x11, false},
                {"WB", true, false, true, false, false, 0x10, true},
                {"W", false, false, true, false, false, 0x10, false},
                {"TB", true, true, false, false, false, 0x01, true},
                {"T", false, true, false, false, false, 0x01, false},
                {"B", true, false, false, false, false, 0x00, false},
                {"N", false, false, false, true, true, 0x00, false},
        };
        JSONArray rows = new JSONArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With the logo off, the print is the short start sequence followed directly by the rows,
        // with no image bytes and no extra LF.
        out.write(new byte[]{0x1B, '@', 0x1B, '3', 0x1D}, 0, 5);
        for (Object[] r : table) {
            rows.put(new JSONObject().put("nama", r[0]).put("tebal", r[1]).put("scale", r[2])
                    .put("wide", r[3]).put("center", r[4]).put("fontb", r[5]));
            // Column r[5] gives the font flag, r[6] the expected size byte and r[7] the expected
            // bold flag. For example, wide plus tall expects 0x11 and wide alone expects 0x10.
            line(out, (Boolean) r[5], (Integer) r[6], (Boolean) r[7], (Boolean) r[4], (String) r[0]);
        }
        line(out, false, 0, false, false, "\n");
        // The rows are stored before the activity opens, so it loads them at start.
        new SharedPrefManager(org.robolectric.RuntimeEnvironment.getApplication())
                .saveSPString("spCus", rows.toString());

        Print7Activity a = open(Print7Activity.class);
        a.onof.performClick();
        assertArrayEquals(out.toByteArray(), printP58(a));
    }

    @Test
    public void backKeyAndBackButtonSaveRows() throws Exception {
        Print7Activity a = open(Print7Activity.class);
        rowMenu(a, 0, "Remove");
        // onBackPressed saves the eight remaining rows and finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(8, new JSONArray(saved(a)).length());

        Print7Activity b = open(Print7Activity.class);
        // A newly opened activity loads the eight saved rows.
        assertEquals(8, rcv(b).getAdapter().getItemCount());
        rowMenu(b, 0, "Remove");
        b.findViewById(R.id.back).performClick();
        assertTrue(b.isFinishing());
        // The back button saves json exactly as it stands, now seven rows.
        assertEquals(names(b.json), names(saved(b)));
        assertEquals(7, new JSONArray(saved(b)).length());
    }
}
