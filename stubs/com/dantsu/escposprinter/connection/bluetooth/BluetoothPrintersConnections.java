// Small replacement for the ESC/POS printer library, written for this project.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists the paired Bluetooth devices that report themselves as printers.
 */
public class BluetoothPrintersConnections {
    // Minor class bit that marks an imaging device as a printer.
    private static final int PRINTER_BIT = 0x80;

    /**
     * Returns the first paired printer that accepts a connection, already connected, or null.
     */
    public static BluetoothConnection selectFirstPaired() {
        BluetoothConnection[] printers = new BluetoothPrintersConnections().getList();
        if (printers == null) {
            return null;
        }
        for (BluetoothConnection printer : printers) {
            try {
                return printer.connect();
            } catch (EscPosConnectionException e) {
                // Try the next printer.
            }
        }
        return null;
    }

    /**
     * Returns a connection for each paired printer, or null when there is no Bluetooth adapter or
     * it is turned off.
     */
    public BluetoothConnection[] getList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        List<BluetoothConnection> printers = new ArrayList<>();
        if (bondedDevices != null) {
            for (BluetoothDevice device : bondedDevices) {
                if (isPrinter(device)) {
                    printers.add(new BluetoothConnection(device));
                }
            }
        }
        return printers.toArray(new BluetoothConnection[0]);
    }

    private static boolean isPrinter(BluetoothDevice device) {
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        return bluetoothClass != null
                && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING
                && (bluetoothClass.getDeviceClass() & PRINTER_BIT) != 0;
    }
}
