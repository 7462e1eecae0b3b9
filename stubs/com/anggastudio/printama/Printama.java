/*
 * A small replacement for the Printama Bluetooth printing library, written for this project.
 * It only has the members the app calls: pick a paired printer, connect over Bluetooth RFCOMM
 * (Serial Port Profile), and send ESC/POS text, style and raster image commands.
 *
 * Bytes are written straight to the socket's OutputStream by each call (nothing is buffered
 * here); close() flushes that stream and closes it and the socket.
 */
package com.anggastudio.printama;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Printama {

    /** Called by showPrinterList with a message; it contains "failed" when nothing was chosen. */
    public interface OnChoosePrinter {
        void onChoosePrinter(String message);
    }

    /** Called on the connecting thread once the printer connection is open. */
    public interface OnConnected {
        void onConnected(Printama printama);
    }

    /** Called on the main thread when no connection could be made or a write failed. */
    public interface OnFailed {
        void onFailed(String message);
    }

    private static final String TAG = "Printama";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String PREFS_NAME = "printama";
    private static final String KEY_ADDRESS = "printer_address";

    // Values of the align argument of printText(int, String).
    private static final int ALIGN_CENTER = -1;
    private static final int ALIGN_LEFT = 0;

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte LF = 0x0A;

    private final String address;
    private volatile BluetoothSocket socket;
    private volatile OutputStream out;
    private volatile OnFailed onFailed;

    private Printama(String address) {
        this.address = address;
    }

    /**
     * Shows a dialog with the names of the paired Bluetooth devices. The chosen one is kept as the
     * printer and the callback gets "Printer NAME selected". With no adapter, Bluetooth off or no
     * paired device no dialog is shown and the callback gets a message containing "failed".
     * Cancelling the dialog calls nothing back.
     */
    public static void showPrinterList(Activity activity, int colorRes, OnChoosePrinter callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            callback.onChoosePrinter("Bluetooth failed: no Bluetooth adapter");
            return;
        }

        final List<BluetoothDevice> devices = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        try {
            if (!adapter.isEnabled()) {
                callback.onChoosePrinter("Bluetooth failed: Bluetooth is off");
                return;
            }
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device);
                names.add(displayName(device));
            }
        } catch (SecurityException e) {
            callback.onChoosePrinter("Bluetooth failed: permission denied");
            return;
        }
        if (devices.isEmpty()) {
            callback.onChoosePrinter("Bluetooth failed: no paired device");
            return;
        }

        SpannableString title = new SpannableString("Choose printer");
        title.setSpan(new ForegroundColorSpan(activity.getResources().getColor(colorRes)), 0, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    BluetoothDevice device = devices.get(which);
                    String name = names.get(which);
                    activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                            .edit()
                            .putString(KEY_ADDRESS, device.getAddress())
                            .apply();
                    callback.onChoosePrinter("Printer " + name + " selected");
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Returns a Printama for the printer kept by showPrinterList, if any. */
    public static Printama with(Context context, Activity activity) {
        return new Printama(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_ADDRESS, null));
    }

    /**
     * Connects on a new thread. On success ESC @ is sent and onConnected runs on that thread with
     * the connection open. Otherwise onFailed gets a message on the main thread.
     */
    public void connect(OnConnected onConnected, OnFailed onFailed) {
        this.onFailed = onFailed;
        Thread worker = new Thread(() -> {
            if (address == null) {
                fail("Printer connection failed: no printer selected");
                return;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                fail("Printer connection failed: no Bluetooth adapter");
                return;
            }
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                fail("Printer connection failed: bad printer address " + address);
                return;
            }
            BluetoothSocket newSocket = null;
            try {
                try {
                    // Discovery slows a connection down; without the scan permission it is skipped.
                    adapter.cancelDiscovery();
                } catch (SecurityException ignored) {
                    // Nothing to cancel that we may touch.
                }
                BluetoothDevice device = adapter.getRemoteDevice(address);
                newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                newSocket.connect();
                socket = newSocket;
                out = newSocket.getOutputStream();
            } catch (IOException | SecurityException | IllegalArgumentException e) {
                closeQuietly(newSocket);
                socket = null;
                out = null;
                fail("Printer connection failed: " + e.getMessage());
                return;
            }
            if (!write(new byte[] {ESC, '@'})) {
                return;
            }
            onConnected.onConnected(this);
        }, "Printama-connect");
        worker.start();
    }

    /**
     * Prints the bitmap, which the callers scale to 384 dots wide, as one GS v 0 raster image,
     * then a line feed. A pixel prints dark when, laid over white paper, its luminance is below 128.
     */
    public void printImage(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int bytesPerRow = (width + 7) / 8;

        byte[] data = new byte[8 + bytesPerRow * height + 1];
        data[0] = GS;
        data[1] = 'v';
        data[2] = '0';
        data[3] = 0;
        data[4] = (byte) (bytesPerRow & 0xFF);
        data[5] = (byte) ((bytesPerRow >> 8) & 0xFF);
        data[6] = (byte) (height & 0xFF);
        data[7] = (byte) ((height >> 8) & 0xFF);

        int[] row = new int[width];
        int pos = 8;
        for (int y = 0; y < height; y++) {
            image.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if (isDark(row[x])) {
                    data[pos + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            pos += bytesPerRow;
        }
        data[pos] = LF;
        write(data);
    }

    /** Prints left-aligned text: ESC a 0, then the text in ISO-8859-1. */
    public void printText(String text) {
        printText(ALIGN_LEFT, text);
    }

    /** Prints text with an alignment: -1 centre (ESC a 1), else left (ESC a 0). */
    public void printText(int align, String text) {
        byte mode = (byte) (align == ALIGN_CENTER ? 1 : 0);
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[3 + bytes.length];
        data[0] = ESC;
        data[1] = 'a';
        data[2] = mode;
        System.arraycopy(bytes, 0, data, 3, bytes.length);
        write(data);
    }

    /** ESC 3 n: line spacing of n dots. */
    public void setLineSpacing(int n) {
        write(new byte[] {ESC, '3', (byte) n});
    }

    /** ESC M 1 selects the small font B, ESC M 0 the normal font A. */
    public void setFontb(boolean fontB) {
        write(new byte[] {ESC, 'M', (byte) (fontB ? 1 : 0)});
    }

    public void normalText() {
        setStyle(0x00, false);
    }

    public void setWide() {
        setStyle(0x10, false);
    }

    public void setTall() {
        setStyle(0x01, false);
    }

    public void setWideTall() {
        setStyle(0x11, false);
    }

    public void setWideBold() {
        setStyle(0x10, true);
    }

    public void setTallBold() {
        setStyle(0x01, true);
    }

    public void setWideTallBold() {
        setStyle(0x11, true);
    }

    /** Flushes and closes the stream and the socket. Later writes are ignored. */
    public void close() {
        OutputStream stream = out;
        BluetoothSocket open = socket;
        out = null;
        socket = null;
        if (stream != null) {
            try {
                stream.flush();
            } catch (IOException e) {
                Log.w(TAG, "flush failed", e);
            }
            try {
                stream.close();
            } catch (IOException e) {
                Log.w(TAG, "closing the stream failed", e);
            }
        }
        closeQuietly(open);
    }

    // GS ! size (0x10 double width, 0x01 double height), then ESC E bold on or off.
    private void setStyle(int size, boolean bold) {
        write(new byte[] {GS, '!', (byte) size, ESC, 'E', (byte) (bold ? 1 : 0)});
    }

    private static boolean isDark(int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        int luminance = (299 * r + 587 * g + 114 * b) / 1000;
        // Lay the pixel over white paper, so a transparent pixel counts as white.
        int shown = (luminance * a + 255 * (255 - a)) / 255;
        return shown < 128;
    }

    // Returns false when nothing could be written. The first failed write closes the connection
    // and reports through onFailed.
    private boolean write(byte[] data) {
        OutputStream stream = out;
        if (stream == null) {
            Log.w(TAG, "not connected, " + data.length + " bytes dropped");
            return false;
        }
        try {
            stream.write(data);
            return true;
        } catch (IOException e) {
            close();
            fail("Print failed: " + e.getMessage());
            return false;
        }
    }

    private void fail(String message) {
        Log.w(TAG, message);
        OnFailed callback = onFailed;
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailed(message));
    }

    private static String displayName(BluetoothDevice device) {
        String name = null;
        try {
            name = device.getName();
        } catch (SecurityException ignored) {
            // Fall back to the address below.
        }
        return name == null || name.isEmpty() ? device.getAddress() : name;
    }

    private static void closeQuietly(BluetoothSocket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException e) {
            Log.w(TAG, "closing the socket failed", e);
        }
    }
}
