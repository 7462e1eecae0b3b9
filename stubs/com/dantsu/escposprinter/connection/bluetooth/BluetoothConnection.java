// Small replacement for the ESC/POS printer library, written for this project.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.util.UUID;

/**
 * A printer reached over a Bluetooth RFCOMM socket on the serial port service.
 */
public class BluetoothConnection extends DeviceConnection {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    @Override
    public BluetoothConnection connect() throws EscPosConnectionException {
        if (this.isConnected()) {
            return this;
        }
        try {
            // This stub always asks for the serial port UUID, while the library first checks the
            // UUIDs the device reports.
            BluetoothSocket socket = this.device.createRfcommSocketToServiceRecord(SPP_UUID);
            this.socket = socket;
            socket.connect();
            this.outputStream = socket.getOutputStream();
        } catch (IOException | SecurityException e) {
            this.disconnect();
            throw new EscPosConnectionException("Unable to connect to the Bluetooth device: " + e.getMessage(), e);
        }
        return this;
    }
}
