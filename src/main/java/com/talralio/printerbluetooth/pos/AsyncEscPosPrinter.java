/*
 * Bundles a printer's size settings, inherited from EscPosPrinterSize, with the connection to
 * print on and an ordered array of formatted texts. Both setters return the same object, so a
 * print job can be built with chained calls.
 */
package com.talralio.printerbluetooth.pos;

import com.dantsu.escposprinter.EscPosPrinterSize;
import com.dantsu.escposprinter.connection.DeviceConnection;

public class AsyncEscPosPrinter extends EscPosPrinterSize {
    private DeviceConnection printerConnection;
    private String[] textsToPrint;

    public AsyncEscPosPrinter(DeviceConnection printerConnection, int deviceDpi, float widthMM, int nbrCharactersPerLine) {
        super(deviceDpi, widthMM, nbrCharactersPerLine);

        this.printerConnection = printerConnection;
        // Starts as an empty array rather than null, so addTextToPrint can copy from it before any
        // setTextsToPrint call.
        this.textsToPrint = new String[]{};
    }

    public DeviceConnection getPrinterConnection() {
        return this.printerConnection;
    }

    /**
     * Stores the caller's array itself, not a copy, so later changes to that array show up here.
     */
    public AsyncEscPosPrinter setTextsToPrint(String[] formattedTextsArray) {
        this.textsToPrint = formattedTextsArray;
        return this;
    }

    public AsyncEscPosPrinter addTextToPrint(String formattedText) {
        // Each call allocates an array one longer, copies the old entries and appends; with three
        // texts stored, the new one lands at index 3 of a four-element array.
        String[] newArray = new String[this.textsToPrint.length + 1];

        System.arraycopy(this.textsToPrint, 0, newArray, 0, this.textsToPrint.length);
        newArray[this.textsToPrint.length] = formattedText;
        this.textsToPrint = newArray;

        return this;
    }

    public String[] getTextsToPrint() {
        return this.textsToPrint;
    }
}
