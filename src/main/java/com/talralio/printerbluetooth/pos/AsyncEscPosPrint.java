/*
 * Runs one print job off the main thread. doInBackground takes the first AsyncEscPosPrinter given
 * to execute, opens an EscPosPrinter on its connection with its dpi, width and characters per
 * line, prints each formatted text with a cut, and turns the outcome into a PrinterStatus code.
 * onPostExecute then runs on the main thread and calls onSuccess, or shows a toast for the failure
 * and calls onError with the code. The Tcp and Usb subclasses add nothing and only give callers
 * named types to construct.
 */
package com.talralio.printerbluetooth.pos;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;

import java.lang.ref.WeakReference;

/* Prints every text of an AsyncEscPosPrinter on its connection in the background, then reports the result. */
public class AsyncEscPosPrint extends AsyncTask<AsyncEscPosPrinter, Integer, AsyncEscPosPrint.PrinterStatus> {
    /**
     * Status codes carried in PrinterStatus and passed to onError; FINISH_SUCCESS is the one code
     * that skips the toast.
     */
    public static final int FINISH_SUCCESS = 1;
    public static final int FINISH_NO_PRINTER = 2;
    public static final int FINISH_PRINTER_DISCONNECTED = 3;
    public static final int FINISH_PARSER_ERROR = 4;

    /**
     * Held weakly so a task still printing does not keep a finished activity alive; once it is
     * collected the toast is skipped, but onError still runs.
     */
    private final WeakReference<Context> weakContext;
    private final OnPrintFinished onPrintFinished;

    public AsyncEscPosPrint(Context context) {
        this(context, null);
    }

    public AsyncEscPosPrint(Context context, OnPrintFinished onPrintFinished) {
        this.weakContext = new WeakReference<>(context);
        this.onPrintFinished = onPrintFinished;
    }

    @Override
    protected PrinterStatus doInBackground(AsyncEscPosPrinter... asyncEscPosPrinters) {
        // An execute() call with no arguments lands here and is reported as no printer, with a
        // null AsyncEscPosPrinter in the status.
        if (asyncEscPosPrinters.length == 0) {
            return new PrinterStatus(null, FINISH_NO_PRINTER);
        }
        // Only the first argument is printed; any further ones passed to execute are ignored.
        AsyncEscPosPrinter printerData = asyncEscPosPrinters[0];
        DeviceConnection printerConnection = printerData.getPrinterConnection();
        if (printerConnection == null) {
            return new PrinterStatus(printerData, FINISH_NO_PRINTER);
        }

        EscPosPrinter printer = null;
        try {
            // Connection problems here or while printing are caught below as
            // FINISH_PRINTER_DISCONNECTED, and formatted text the library cannot parse as
            // FINISH_PARSER_ERROR.
            printer = new EscPosPrinter(
                    printerConnection,
                    printerData.getPrinterDpi(),
                    printerData.getPrinterWidthMM(),
                    printerData.getPrinterNbrCharactersPerLine()
            );
            // Each text is printed and cut on its own, so two texts give two receipts; an error
            // partway through leaves the earlier ones already printed.
            for (String formattedText : printerData.getTextsToPrint()) {
                printer.printFormattedTextAndCut(formattedText);
            }
        } catch (EscPosConnectionException e) {
            e.printStackTrace();
            return new PrinterStatus(printerData, FINISH_PRINTER_DISCONNECTED);
        } catch (EscPosParserException e) {
            e.printStackTrace();
            return new PrinterStatus(printerData, FINISH_PARSER_ERROR);
        } finally {
            // printer is still null when the constructor threw, so only a printer that was created
            // gets disconnected; this runs after success and after both failures.
            if (printer != null) {
                printer.disconnectPrinter();
            }
        }
        return new PrinterStatus(printerData, FINISH_SUCCESS);
    }

    @Override
    protected void onPostExecute(PrinterStatus result) {
        if (result.getPrinterStatus() == FINISH_SUCCESS) {
            if (onPrintFinished != null) {
                onPrintFinished.onSuccess(result.getAsyncEscPosPrinter());
            }
            return;
        }

        Context context = weakContext.get();
        if (context != null) {
            String message;
            if (result.getPrinterStatus() == FINISH_NO_PRINTER) {
                message = "No printer found.";
            } else if (result.getPrinterStatus() == FINISH_PARSER_ERROR) {
                message = "Print failed: the receipt text is not valid.";
            } else {
                message = "Print failed: unable to connect to the printer.";
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
        // onError follows the toast and is called even when the context is gone.
        if (onPrintFinished != null) {
            onPrintFinished.onError(result.getAsyncEscPosPrinter(), result.getPrinterStatus());
        }
    }

    /**
     * Pairs the job with its outcome so the callbacks can tell which job finished.
     */
    public static class PrinterStatus {
        private final AsyncEscPosPrinter asyncEscPosPrinter;
        private final int printerStatus;

        public PrinterStatus(AsyncEscPosPrinter asyncEscPosPrinter, int printerStatus) {
            this.asyncEscPosPrinter = asyncEscPosPrinter;
            this.printerStatus = printerStatus;
        }

        public AsyncEscPosPrinter getAsyncEscPosPrinter() {
            return asyncEscPosPrinter;
        }

        public int getPrinterStatus() {
            return printerStatus;
        }
    }

    public interface OnPrintFinished {
        void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException);

        void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter);
    }
}
