package com.talralio.printerbluetooth.pos;

import android.content.Context;

/* Prints on a LAN/Wifi printer; the caller hands in the TcpConnection. */
public class AsyncTcpEscPosPrint extends AsyncEscPosPrint {
    public AsyncTcpEscPosPrint(Context context, OnPrintFinished onPrintFinished) {
        super(context, onPrintFinished);
    }
}
