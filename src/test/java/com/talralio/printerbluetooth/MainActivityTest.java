package com.talralio.printerbluetooth;

import static com.talralio.printerbluetooth.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talralio.printerbluetooth.util.SharedPrefManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private static String rowText(MainActivity a, int i) {
        RecyclerView rcv = a.findViewById(R.id.rcv);
        return ((TextView) rcv.getLayoutManager().findViewByPosition(i).findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void opensWithDefaultRowsAndLogo() {
        MainActivity a = open(MainActivity.class);
        RecyclerView rcv = a.findViewById(R.id.rcv);
        assertEquals(3, rcv.getAdapter().getItemCount());
        assertEquals("HEADER", rowText(a, 0));
        assertEquals("Footer", rowText(a, 2));
        assertNotNull(a.logo.getDrawable());
    }

    @Test
    public void tapRowInsertBelowShiftsTheRest() throws Exception {
        MainActivity a = open(MainActivity.class);
        tapRow(a.findViewById(R.id.rcv), 1);
        choose("Insert below");
        find(dialog().getWindow().getDecorView(), EditText.class, 0).setText("New");
        press(DialogInterface.BUTTON_POSITIVE);
        JSONArray rows = new JSONArray(a.json);
        assertEquals(4, rows.length());
        assertEquals("Text", rows.getJSONObject(1).getString("nama"));
        assertEquals("New", rows.getJSONObject(2).getString("nama"));
        assertEquals("Footer", rows.getJSONObject(3).getString("nama"));
        assertEquals("New", rowText(a, 2));
    }

    @Test
    public void lanPrintSendsReceiptImage() throws Exception {
        MainActivity a = open(MainActivity.class);
        try (TcpPrinter printer = new TcpPrinter()) {
            a.findViewById(R.id.print).performClick();
            choose("Lan/Wifi");
            choose("58 mm");
            find(dialog().getWindow().getDecorView(), EditText.class, 0).setText("127.0.0.1");
            find(dialog().getWindow().getDecorView(), EditText.class, 1).setText(String.valueOf(printer.server.getLocalPort()));
            press(DialogInterface.BUTTON_POSITIVE);
            byte[] sent = printer.bytes();
            int img = indexOf(sent, new byte[]{0x1D, 0x76, 0x30, 0x00, 48, 0});
            assertTrue(img > 0);
            assertEquals("127.0.0.1", new SharedPrefManager(a).getSpIp());
        }
    }

    @Test
    public void backSavesRows() {
        MainActivity a = open(MainActivity.class);
        a.json = "[]";
        a.findViewById(R.id.back).performClick();
        assertEquals("[]", new SharedPrefManager(a).getSpTxt());
        assertTrue(a.isFinishing());
    }
}
