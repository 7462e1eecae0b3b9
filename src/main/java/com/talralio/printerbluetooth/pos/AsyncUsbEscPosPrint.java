package com.talralio.printerbluetooth.pos;

import android.content.Context;

/* Prints on a USB printer; the caller hands in the UsbConnection. */
public class AsyncUsbEscPosPrint extends AsyncEscPosPrint {
    public AsyncUsbEscPosPrint(Context context, OnPrintFinished onPrintFinished) {
        super(context, onPrintFinished);
    }
}
