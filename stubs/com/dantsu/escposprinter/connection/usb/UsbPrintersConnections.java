// Small replacement for the ESC/POS printer library, written for this project.
package com.dantsu.escposprinter.connection.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Finds a USB printer among the attached devices.
 */
public class UsbPrintersConnections {
    /**
     * Returns a connection (not yet opened) to the first attached device with a printer-class
     * interface, or null when there is none.
     */
    public static UsbConnection selectFirstConnected(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (UsbConnection.findPrinterInterface(device) != null) {
                return new UsbConnection(usbManager, device);
            }
        }
        return null;
    }
}
