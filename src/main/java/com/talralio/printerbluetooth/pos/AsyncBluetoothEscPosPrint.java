package com.talralio.printerbluetooth.pos;

import android.content.Context;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

/* Extends AsyncEscPosPrint and overrides doInBackground() to simplify printing from a Bluetooth printer. */
public class AsyncBluetoothEscPosPrint extends AsyncEscPosPrint {
    public AsyncBluetoothEscPosPrint(Context context) {
        super(context);
    }

    public AsyncBluetoothEscPosPrint(Context context, OnPrintFinished onPrintFinished) {
        super(context, onPrintFinished);
    }

    /**
     * Uses the first paired Bluetooth printer if the printer has no connection, otherwise connects the existing one.
     *
     * @param asyncEscPosPrinters The printer to print with; only the first one is used.
     */
    @Override
    protected PrinterStatus doInBackground(AsyncEscPosPrinter... asyncEscPosPrinters) {
        // With no printer given, status 2 is returned before any progress is published or any
        // connection is opened.
        if (asyncEscPosPrinters.length == 0) {
            return new PrinterStatus(null, 2);
        }
        AsyncEscPosPrinter printer = asyncEscPosPrinters[0];
        DeviceConnection printerConnection = printer.getPrinterConnection();

        // Progress 1 is published before a connection is chosen or opened.
        this.publishProgress(1);
        if (printerConnection == null) {
            printerConnection = BluetoothPrintersConnections.selectFirstPaired();
            // The slot is replaced so the parent call prints on the first paired printer, keeping
            // the original dpi, width, characters per line and texts.
            asyncEscPosPrinters[0] = new AsyncEscPosPrinter(
                    printerConnection,
                    printer.getPrinterDpi(),
                    printer.getPrinterWidthMM(),
                    printer.getPrinterNbrCharactersPerLine()
            ).setTextsToPrint(printer.getTextsToPrint());
        } else {
            // A failed connect is only logged, and the print still goes ahead with the same
            // printer.
            try {
                printerConnection.connect();
            } catch (EscPosConnectionException e) {
                e.printStackTrace();
            }
        }

        return super.doInBackground(asyncEscPosPrinters);
    }
}
