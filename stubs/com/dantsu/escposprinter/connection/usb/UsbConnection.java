// Small replacement for the ESC/POS printer library, written for this project.
package com.dantsu.escposprinter.connection.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

/**
 * A printer plugged in over USB. Data goes to the bulk OUT endpoint of its printer-class
 * interface.
 */
public class UsbConnection extends DeviceConnection {
    // Largest block handed to one bulkTransfer call.
    private static final int CHUNK_SIZE = 16384;
    private static final int TRANSFER_TIMEOUT_MS = 5000;

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint usbEndpoint;

    public UsbConnection(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    public UsbDevice getDevice() {
        return this.usbDevice;
    }

    /**
     * Returns the first interface of the device whose class is printer, or null.
     */
    static UsbInterface findPrinterInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return usbInterface;
            }
        }
        return null;
    }

    private static UsbEndpoint findBulkOutEndpoint(UsbInterface usbInterface) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                return endpoint;
            }
        }
        return null;
    }

    @Override
    public boolean isConnected() {
        return this.usbDeviceConnection != null && this.usbEndpoint != null;
    }

    @Override
    public UsbConnection connect() throws EscPosConnectionException {
        if (this.isConnected()) {
            return this;
        }
        UsbInterface printerInterface = findPrinterInterface(this.usbDevice);
        UsbEndpoint endpoint = findBulkOutEndpoint(printerInterface);
        if (endpoint == null) {
            throw new EscPosConnectionException("The USB printer interface has no bulk OUT endpoint.");
        }
        UsbDeviceConnection deviceConnection;
        try {
            deviceConnection = this.usbManager.openDevice(this.usbDevice);
        } catch (SecurityException e) {
            throw new EscPosConnectionException("No permission to open the USB device: " + e.getMessage(), e);
        }
        if (deviceConnection == null) {
            throw new EscPosConnectionException("Unable to open the USB device.");
        }
        if (!deviceConnection.claimInterface(printerInterface, true)) {
            deviceConnection.close();
            throw new EscPosConnectionException("Unable to claim the USB printer interface.");
        }
        this.usbDeviceConnection = deviceConnection;
        this.usbInterface = printerInterface;
        this.usbEndpoint = endpoint;
        return this;
    }

    /**
     * Sends the buffer in blocks of at most 16 KiB. The buffer is emptied whether or not the
     * transfer works.
     */
    @Override
    public void send() throws EscPosConnectionException {
        byte[] bytes = this.takeData();
        int offset = 0;
        while (offset < bytes.length) {
            int length = Math.min(CHUNK_SIZE, bytes.length - offset);
            int sent = this.usbDeviceConnection.bulkTransfer(this.usbEndpoint, bytes, offset, length, TRANSFER_TIMEOUT_MS);
            // A negative result is an error. Zero means no progress, which would loop forever.
            if (sent <= 0) {
                throw new EscPosConnectionException("Unable to send data to the USB printer.");
            }
            // After a short transfer, the rest of the block goes in the next round.
            offset += sent;
        }
    }

    @Override
    public void disconnect() {
        this.data.reset();
        this.usbDeviceConnection.releaseInterface(this.usbInterface);
        this.usbDeviceConnection.close();
        this.usbDeviceConnection = null;
        this.usbInterface = null;
        this.usbEndpoint = null;
    }
}
