/*
 * Loads the cached receipt into a Leptonica Pix once in onCreate and computes its Otsu threshold
 * once. After that, redraw thresholds that same Pix again each time the tebal bar is released, and
 * keeps the result in bw. The print button opens Printama's printer list, and only a reply without
 * "failed" leads on to printWithPrintama, which scales bw and sends it. bw is the one bitmap
 * shared by the screen and the printer, so what prints is whatever redraw last produced.
 */
package com.talralio.printerbluetooth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anggastudio.printama.Printama;
import com.googlecode.leptonica.android.GrayQuant;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.WriteFile;
import com.talralio.printerbluetooth.util.OtsuThresholder;

import java.io.File;

/**
 * Shows the receipt that MainActivity wrote to cache/images/image.png in black and white and
 * prints it. The tebal bar moves the picture's own Otsu threshold down or up, so a thicker
 * setting turns more pixels black.
 */
public class PrintActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
    TextView b_back;
    ImageButton b_print;
    SeekBar tebal;
    ImageView gambar;
    /**
     * The grey source picture, decoded once; every redraw thresholds this same Pix, so moving the
     * bar never builds on an earlier black-and-white result.
     */
    Pix pixs;
    int thresh;
    /**
     * First filled by the redraw at the end of onCreate, so it exists before any print click can
     * reach printWithPrintama.
     */
    Bitmap bw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);

        b_back = findViewById(R.id.back);
        b_print = findViewById(R.id.print);
        tebal = findViewById(R.id.tebal);
        gambar = findViewById(R.id.gambar);

        b_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        b_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrinterList();
            }
        });
        tebal.setOnSeekBarChangeListener(this);

        File file = new File(new File(getCacheDir(), "images"), "image.png");
        // The picture is read only here in onCreate; a new receipt is picked up only by a new
        // instance of this activity.
        pixs = ReadFile.readBitmap(BitmapFactory.decodeFile(file.getPath()));
        thresh = new OtsuThresholder().doThreshold(pixs.getData());
        redraw();
    }

    /**
     * The bar's middle (50 of 100) keeps the Otsu threshold; each step right adds one to it.
     */
    void redraw() {
        // Example: Otsu gives 120 and the bar sits at 70, so the cut is 120 + 70 - 50 = 140; with
        // the bar at 30 it would be 100.
        Pix bin = GrayQuant.pixThresholdToBinary(pixs, thresh + tebal.getProgress() - 50);
        bw = WriteFile.writeBitmap(bin);
        gambar.setImageBitmap(bw);
    }

    /**
     * Left empty, so dragging does not change the picture; it is thresholded again only when the
     * finger lifts, in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        redraw();
    }

    private void showPrinterList() {
        Printama.showPrinterList(this, R.color.colorPrimary, message -> {
            // Printama reports the pick through a message string; any text containing "failed" is
            // shown as a toast and nothing is printed.
            if (!message.contains("failed")) {
                printWithPrintama();
            } else {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Prints the black-and-white picture at 384 dots, as MainActivity's "Bluetooth 1" does.
     */
    public void printWithPrintama() {
        Bitmap vb = MainActivity.getResizedBitmap(bw, 384);
        // The connection is closed inside the success callback right after the image, so each
        // print opens its own connection; connection errors go to showToast.
        Printama.with(this, this).connect(
                printama -> {
                    printama.printImage(vb);
                    printama.close();
                },
                this::showToast);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
