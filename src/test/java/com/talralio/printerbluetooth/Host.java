/*
 * Helpers the Robolectric tests use to act on the app and capture what it sends. Screen helpers
 * open an activity, find the newest dialog through ShadowDialog and click list items, buttons,
 * switches or RecyclerView rows, most of them followed by settle so the app's reaction runs.
 * Printer helpers cover three channels: a paired Bluetooth device whose socket output sink reads,
 * a USB connection whose bulk transfers UsbPrinter records in the shared sent buffer, and a
 * TcpPrinter on loopback. await, bytes and received keep idling the main looper while they wait,
 * because work posted to it runs only when it is idled.
 */
package com.talralio.printerbluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Drives the app the way a user does: opens screens, taps rows, picks dialog items, reads printers. */
final class Host {
    private Host() {
    }

    static <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        // Work queued during create, start and resume runs before the caller inspects the screen.
        settle();
        return activity;
    }

    /** Runs the main looper until Glide's and the print tasks' background work has landed. */
    static void settle() {
        // 40 rounds, each with a real 10 ms sleep, give about 400 ms in which background threads
        // can post results between idles.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the item with this text in the newest list dialog. */
    static void choose(String item) {
        Dialog d = dialog();
        // Dialogs may come from either AlertDialog class, so both are handled; any other dialog
        // type fails the cast.
        ListView list = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getListView()
                : ((android.app.AlertDialog) d).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by their toString, and only the first item with exactly that text
            // is clicked.
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // performItemClick goes through the list's OnItemClickListener as a tap would, and
                // settle lets a follow-up dialog appear before the next call.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE ...) of the newest dialog. */
    static void press(int which) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(which).performClick();
        // Only an AppCompat AlertDialog is reached this way; settle then runs whatever the click
        // posted.
        settle();
    }

    /** Types into the index-th text field of the newest dialog. */
    static void type(int index, String text) {
        // No settle here, since setting text only changes the field; the press that follows is
        // what reads it.
        find(dialog().getWindow().getDecorView(), EditText.class, index).setText(text);
    }

    /**
     * index counts matches in depth-first order, parent before children; an index past the last
     * match throws IndexOutOfBoundsException.
     */
    static <T extends View> T find(View root, Class<T> type, int index) {
        java.util.List<T> all = new java.util.ArrayList<>();
        collect(root, type, all);
        return all.get(index);
    }

    /**
     * A matching ViewGroup is added before its children, which fixes the order find relies on.
     */
    private static <T extends View> void collect(View v, Class<T> type, java.util.List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** The switch with this label in the newest dialog. */
    static Switch toggle(String label) {
        View root = dialog().getWindow().getDecorView();
        java.util.List<Switch> all = new java.util.ArrayList<>();
        collect(root, Switch.class, all);
        for (Switch s : all) {
            // Only an exact match of the switch's own label counts.
            if (label.equals(s.getText().toString())) {
                return s;
            }
        }
        throw new AssertionError("no switch " + label);
    }

    /** A tap (down, up) on the middle of row position of the list, a second after the last one. */
    static void tapRow(RecyclerView rcv, int position) {
        SystemClock.sleep(1000);
        View row = rcv.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The point is the row's centre in RecyclerView coordinates, which is where
        // findChildViewUnder looks.
        rcv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up uses the same downTime and comes 50 ms later, well inside the long-press timeout,
        // so the detector reports a single tap and not a long press.
        rcv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** A paired printer "P58" on an enabled adapter; returns the socket every connection gets. */
    static BluetoothSocket pairPrinter() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("P58");
        shadowOf(device).setBluetoothClass(new BluetoothClass(0x0680));
        // Bonding this one device is what puts P58 in the printer lists the tests pick from.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        return device.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID());
    }

    /** Attaches a USB printer (printer-class interface, bulk OUT endpoint) and grants it. */
    static UsbDevice plugUsbPrinter() {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[]{out});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
        config.setInterfaces(new Parcelable[]{printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "maker",
                "POS58", "1.0", new UsbConfiguration[]{config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /**
     * The answer the system sends, once the user allows the app to use the device, through the
     * pending intent the app handed it: an explicit one, for this package alone.
     */
    static void allowUsb(Activity activity, UsbDevice device) throws Exception {
        // sent is static and shared by every UsbPrinter, so bytes from earlier jobs are cleared
        // before this one.
        UsbPrinter.sent.reset();
        // FLAG_NO_CREATE looks up the pending intent the app already made for this action and
        // package rather than making a new one; if none exists it returns null and send throws.
        // The device and the granted flag travel in the fill-in intent given to send.
        PendingIntent.getBroadcast(activity, 0, new Intent("com.android.example.USB_PERMISSION").setPackage(activity.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(activity, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    /** The USB printer's side of the connection: keeps every byte sent by bulk transfer. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbPrinter extends ShadowUsbDeviceConnection {
        /**
         * Static so it outlives each connection shadow and received can read it; access is locked
         * on it because transfers come from the app's printing thread.
         */
        static final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            synchronized (sent) {
                sent.write(buffer, offset, length);
            }
            // Returning the full length tells the caller the whole chunk was written.
            return length;
        }

        /** What the printer got, once the job ended with a cut. */
        static byte[] received() {
            // Up to 500 settles, roughly 200 s at worst, before giving up.
            for (int i = 0; i < 500; i++) {
                settle();
                synchronized (sent) {
                    byte[] b = sent.toByteArray();
                    // Example: a buffer ending 0x1D 0x56 and one more byte is complete; the length
                    // check keeps the indexes valid for buffers of 0 to 2 bytes.
                    if (b.length > 2 && b[b.length - 3] == 0x1D && b[b.length - 2] == 0x56) {
                        return b;
                    }
                }
            }
            throw new AssertionError("nothing printed over USB");
        }
    }

    /** Reads, on another thread, all that the app writes to the socket until it closes it. */
    static CompletableFuture<byte[]> sink(BluetoothSocket socket) {
        // getOutputStreamSink is the readable end of whatever the app writes to the socket's
        // output stream.
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        return readAll(shadow.getOutputStreamSink());
    }

    static CompletableFuture<byte[]> readAll(InputStream in) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // read blocks until data arrives and returns -1 once the writer closes, which ends
                // the loop and completes the future; an IOException completes it exceptionally
                // instead.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** A printer on 127.0.0.1: the future holds every byte one client sent. */
    static final class TcpPrinter implements AutoCloseable {
        final ServerSocket server;
        final CompletableFuture<byte[]> received;

        TcpPrinter() throws Exception {
            // Port 0 lets the system choose a free port, read back through getLocalPort; with the
            // single accept below, only the first client is recorded.
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            received = CompletableFuture.supplyAsync(() -> {
                try (Socket client = server.accept()) {
                    // The client's stream is read to its end inside this task, so the future
                    // completes only after the app closes its side.
                    return readAll(client.getInputStream()).get();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }

        byte[] bytes() throws Exception {
            // Stops early once the bytes are in; the get then waits at most one more second and
            // throws TimeoutException otherwise.
            for (int i = 0; i < 500 && !received.isDone(); i++) {
                settle();
            }
            return received.get(1, TimeUnit.SECONDS);
        }

        @Override
        public void close() throws Exception {
            // Closing the server while accept still waits makes the future fail instead of
            // hanging.
            server.close();
        }
    }

    /** Waits for the future while the main looper keeps running. */
    static byte[] await(CompletableFuture<byte[]> future) throws Exception {
        // Same pattern as TcpPrinter.bytes: up to 500 settles, then at most one second of waiting.
        for (int i = 0; i < 500 && !future.isDone(); i++) {
            settle();
        }
        return future.get(1, TimeUnit.SECONDS);
    }

    /** A 64x64 picture in the cache, as a user's photo: grey top half, dark bottom half. */
    static File picture(Activity a) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(170, 170, 170));
        // Walks flat indexes 2048 to 4095; i % 64 is x and i / 64 is y, so 2048 is (0, 32) and the
        // loop fills rows 32 to 63.
        for (int i = 64 * 32; i < 64 * 64; i++) {
            bmp.setPixel(i % 64, i / 64, Color.rgb(40, 40, 40));
        }
        File f = new File(a.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless and ignores the quality value, so both greys reach the app
            // unchanged.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** The gallery: answers the picked image's path in the "_data" column, or no row when it is null. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so a test can set it before Robolectric creates the provider; it is read on every
         * query.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The cursor's columns are the projection the caller asks for, and each row holds one
            // value, so a query must ask for exactly one column such as "_data".
            MatrixCursor c = new MatrixCursor(p);
            if (path != null) {
                c.addRow(new Object[]{path});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Only red is read, so the count equals the number of dark pixels just for grey pixels, where
     * red, green and blue match.
     */
    static int darkPixels(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (Color.red(b.getPixel(x, y)) < 128) {
                    n++;
                }
            }
        }
        return n;
    }

    static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
