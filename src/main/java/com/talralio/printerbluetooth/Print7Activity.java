/*
 * Edits a printable list of text rows that is kept as JSON array text in json. The list is read
 * from preferences at start and written back under "spCus" by edits, inserts and both exit paths.
 * Every change rewrites json, clears the adapter and calls loadData, which turns json into rows
 * through Gson, so json is the source and rows and the adapter follow it. Named copies of the list
 * go into the "spDbc2" array, and templateNames mirrors that array's order. A logo picked from the
 * gallery is cropped, saved as logo.jpg and shown in logo; printing draws the logo frame into a
 * bitmap and then sends it and each row to the printer through Printama.
 */
package com.talralio.printerbluetooth;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anggastudio.printama.Printama;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talralio.printerbluetooth.model.CusAdapter;
import com.talralio.printerbluetooth.model.DataKasir;
import com.talralio.printerbluetooth.model.Kasir;
import com.talralio.printerbluetooth.util.RecyclerTouchListener;
import com.talralio.printerbluetooth.util.SharedPrefManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.gson.Gson;
import com.labters.documentscanner.ImageCropActivity;
import com.labters.documentscanner.helpers.ScannerConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Screen for editing a list of text lines, with an optional logo, and printing them. The working
 * list lives in json as a JSON array and is shown through adapter and rows; named snapshots of it
 * are kept under the "spDbc2" preference.
 */
public class Print7Activity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Created in loadBanner and replaced each time that method runs.
     */
    private AdView mAdView;
    /**
     * Holds the banner; its laid-out width sets the banner width in getAdSize.
     */
    private FrameLayout adContainerView;
    LinearLayout shot;
    SharedPrefManager sharedPrefManager;
    /**
     * The activity itself, used as the context for dialogs, Glide calls and resource lookups.
     */
    Context con;
    /**
     * Menu labels whose order matters: the click handlers in showRowMenu and showTemplates pick
     * the action by index, so reordering an array changes which action runs.
     */
    private String[] rowActions, templateActions, templateNames;
    /**
     * Shared by both seek bars, so the gravity set by ut and the size set by uk are kept together
     * each time the params are reapplied to logo.
     */
    LinearLayout.LayoutParams logoParams;
    ImageButton b_save, b_print, b_lis;
    TextView b_back;
    LinearLayout cetak, ukl;
    ImageView logo;
    /**
     * While checked, the logo controls are shown and showPrinterList sends the logo image before
     * the text.
     */
    Switch onof;
    /**
     * Request code for the plain gallery picker, which opens only after EasyImage reports a pick
     * error; its result is saved without cropping.
     */
    int REQUEST_TAKE_GALLERY = 1990;
    /**
     * This is the list that printWithPrintama prints. loadData replaces it on each reload.
     */
    private List<DataKasir> rows = new ArrayList<>();
    /**
     * Each element carries "nama" plus the booleans "tebal", "scale", "center", "fontb" and
     * "wide", which edit reads and insertRow writes.
     */
    String json;
    /**
     * Scratch flags shared by the edit and insert dialogs. Each dialog sets them to its starting
     * values, its switches change them, and its positive button writes them into the row.
     */
    boolean bold, center, scale, fontb, wide = false;
    /**
     * ut sets the logo's horizontal alignment and uk sets its width in dp; both take effect only
     * when a drag ends.
     */
    private SeekBar ut, uk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print7);

        // The VM policy is replaced with one built from an empty builder, so no VM checks are
        // enabled.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The completion listener is empty, and loadBanner does not wait for initialization to
        // finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });


        adContainerView = findViewById(R.id.ad_view_container);

        // Posted so the banner is built after the container is laid out, which lets getAdSize read
        // a real width instead of falling back to the screen width.
        adContainerView.post(new Runnable() {
            @Override
            public void run() {
                loadBanner();
            }
        });


        con = this;
        // showTemplates treats index 0 as choose and every other index as delete.
        templateActions = new String[]{"Choose", "Delete"};

        sharedPrefManager = new SharedPrefManager(this);
        // json must be set before loadData runs further down; every list change replaces this
        // string.
        json = sharedPrefManager.getSpCus();

        // Builds templateNames now, so the template dialog has items the first time it opens.
        loadFormat();

        b_back = findViewById(R.id.back);
        b_print = findViewById(R.id.print);
        b_save = findViewById(R.id.save);
        b_lis = findViewById(R.id.lis);

        b_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the working list before closing, as onBackPressed does. Removals and
                // chosen templates reach "spCus" only through these two exits.
                sharedPrefManager.saveSPString("spCus", json);
                finish();
            }
        });

        b_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrinterList();
            }
        });

        b_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTemplate();
            }
        });

        b_lis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTemplates();
            }
        });


        ukl = findViewById(R.id.ukl);
        ut = findViewById(R.id.ut);
        uk = findViewById(R.id.uk);
        // The 310 range matches the 310 dp width that fixReceiptWidth gives to cetak, so the top of the bar
        // equals the printable area's width.
        uk.setMax(310);
        uk.setProgress(310);
        ut.setProgress(0);
        ut.setOnSeekBarChangeListener(this);
        uk.setOnSeekBarChangeListener(this);
        // Full width and natural height until uk changes them; gravity is not set here and is
        // first applied when ut is released.
        logoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


        // EasyImage is set so picked images are not copied to a public gallery folder and only one
        // image can be picked at a time.
        EasyImage.configuration(this)
                .setImagesFolderName("acmestudio")
                .setCopyTakenPhotosToPublicGalleryAppFolder(false)
                .setCopyPickedImagesToPublicGalleryAppFolder(false)
                .setAllowMultiplePickInGallery(false);


        // Indexes 0 to 3 are matched by showRowMenu.
        rowActions = new String[]{"Edit", "Insert above", "Insert below", "Remove"};
        shot = findViewById(R.id.shot);
        cetak = findViewById(R.id.cetak);

        logo = findViewById(R.id.logo);

        onof = findViewById(R.id.onof);
        // The adapter must exist before loadData runs below, because loadData adds rows to it.
        adapter = new CusAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView rcv = findViewById(R.id.rcv);

        rcv.setLayoutManager(layoutManager);
        rcv.setItemAnimator(new DefaultItemAnimator());
        rcv.setAdapter(adapter);
        // A tap passes the row's adapter position to showRowMenu, and the row actions use it
        // directly as an index into json.
        rcv.addOnItemTouchListener(new RecyclerTouchListener(this, rcv, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                showRowMenu(position);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // A logo tap starts the pick, crop and save chain that onActivityResult handles.
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EasyImage.openGallery(Print7Activity.this, 0);

            }
        });


        logo.setVisibility(View.VISIBLE);
        // Shows the logo saved by SaveImage if the file exists, otherwise the bundled drawable.
        // Caching is off, so a newly saved file at the same path is not served from cache.
        File mediaFile = new File(getExternalFilesDir(null), "/printerbluetooth/logo.jpg");

        if (mediaFile.exists()) {
            Glide.with(con).load(mediaFile.toString()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);
        } else {
            Glide.with(con).load(R.drawable.logo).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);
        }

        // Turning the switch on reloads the logo from file, because SaveImage may have replaced
        // it. Turning it off hides the controls, and printing then skips the logo.
        onof.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    ukl.setVisibility(View.VISIBLE);
                    logo.setVisibility(View.VISIBLE);
                    File mediaFile = new File(getExternalFilesDir(null), "/printerbluetooth/logo.jpg");

                    if (mediaFile.exists()) {
                        Glide.with(con).load(mediaFile.toString()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);
                    } else {
                        Glide.with(con).load(R.drawable.logo).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);
                    }
                } else {

                    ukl.setVisibility(View.GONE);
                    logo.setVisibility(View.GONE);
                }
            }
        });

        // loadData fills the list from json, and fixReceiptWidth then gives the preview its fixed
        // 310 dp width.
        loadData();
        fixReceiptWidth();


        // These static crop-screen settings are read by ImageCropActivity; they are set here,
        // before any logo tap can open it.
        ScannerConstants.progressColor = "#EF6C00";
        ScannerConstants.backColor = "#36495e";
        ScannerConstants.backText = "BACK";
        ScannerConstants.cropColor = "#EF6C00";
        ScannerConstants.cropText = "CROP";


    }

    /**
     * Builds a new banner, sizes it to the current width and starts the ad request.
     */
    private void loadBanner() {
        // Create the banner view.
        mAdView = new AdView(this);
        mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
        // Clearing the container first keeps only one banner in it if this method runs again.
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);

        // Start loading the ad in the background.

        Bundle extras = new Bundle();
        // This network extra asks AdMob for a collapsible banner anchored at the bottom.
        extras.putString("collapsible", "bottom");

        AdRequest adRequest =
                new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Returns the banner size for the container width in dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainerView.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Converts pixels to dp. For example, a 1080 px container at density 2.625 gives
        // (int)(1080 / 2.625) = 411 dp.
        int adWidth = (int) (adWidthPixels / density);

        // Requests an anchored adaptive size for the current orientation at that dp width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    /**
     * Shows the rows; every change path clears it and then refills it through loadData.
     */
    private CusAdapter adapter;

    /**
     * Asks for a title and stores a copy of the current list under it. The title is not checked
     * against existing titles, so a repeated title is added as a separate entry.
     */
    void saveTemplate() {

        AlertDialog.Builder builder = new AlertDialog.Builder(con);
        // 16 dp converted to pixels; the row dialogs use the same margin.
        int margin = (int) (16 * con.getResources().getDisplayMetrics().density);
        LinearLayout linearLayout = new LinearLayout(con);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(margin, margin, margin, margin);
        final EditText input = new EditText(con);
        input.setHint("Title");

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        linearLayout.addView(input);
        builder.setView(linearLayout);
        builder.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog1, int id) {

                String iv = input.getText().toString().trim();

                // Only a title that is empty after trimming is refused.
                if (iv.equals("")) {
                    Toast.makeText(getApplicationContext(),
                            "Empty ...", Toast.LENGTH_LONG).show();
                } else {


                    try {
                        // A snapshot is appended as {"nama": title, "data": current list} to the
                        // "spDbc2" array. loadFormat then rebuilds templateNames so the new title appears
                        // in the list.
                        JSONArray jsonArray = new JSONArray(sharedPrefManager.getSpDbc2());
                        // The current list is stored as parsed JSON, so later changes to json do
                        // not alter the saved template.
                        JSONArray jsonArray2 = new JSONArray(json);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("nama", iv);
                        jsonObject.put("data", jsonArray2);
                        jsonArray.put(jsonObject);
                        sharedPrefManager.saveSPString("spDbc2", jsonArray.toString());
                        loadFormat();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        });
        builder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();

    }

    /**
     * Reads the saved template names. If the array parses but one entry lacks "nama", the new
     * array has already been assigned, so that slot and the later ones stay null.
     */
    void loadFormat() {
        try {

            JSONArray jsonArray = new JSONArray(sharedPrefManager.getSpDbc2());
            // templateNames is built in the same order as the "spDbc2" array, so a position in the dialog
            // is also an index into that array. If parsing fails, templateNames keeps its previous value.
            templateNames = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                templateNames[i] = jsonObject.getString("nama");

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the saved titles, then a second menu for the chosen one. Choose replaces json with
     * that template's rows and redraws the list without saving "spCus"; Delete removes the entry
     * from "spDbc2" at once.
     */
    private void showTemplates() {

        AlertDialog.Builder builder = new AlertDialog.Builder(con);
        builder.setItems(templateNames, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int position) {


                AlertDialog.Builder builder = new AlertDialog.Builder(con);
                builder.setItems(templateActions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        if (id == 0) {
                            try {
                                JSONArray jsonArray = new JSONArray(sharedPrefManager.getSpDbc2());
                                // Position comes from templateNames, which is index-aligned with "spDbc2".
                                JSONObject jsonObject = jsonArray.getJSONObject(position);
                                JSONArray jsonArray2 = jsonObject.getJSONArray("data");
                                // The template's rows become the working list; later edits to the
                                // list do not change the stored template.
                                json = jsonArray2.toString();
                                adapter.clear();
                                loadData();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            try {
                                JSONArray jsonArray = new JSONArray(sharedPrefManager.getSpDbc2());
                                // Deletion is saved at once, and templateNames is rebuilt so later
                                // positions stay aligned.
                                jsonArray.remove(position);
                                sharedPrefManager.saveSPString("spDbc2", jsonArray.toString());

                                loadFormat();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                });
                builder.show();


            }
        });
        builder.show();

    }

    /**
     * Left empty, because changes are applied only when a drag ends, in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Acts on the bar that was released: ut sets the alignment and uk sets the width.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.equals(ut)) {
            // Progress 0 aligns the logo to the start, 1 centres it, and any higher value aligns
            // it to the end.
            if (seekBar.getProgress() == 0) {
                logoParams.gravity = Gravity.START;
                logo.setLayoutParams(logoParams);
            } else {

                if (seekBar.getProgress() == 1) {
                    logoParams.gravity = Gravity.CENTER_HORIZONTAL;
                    logo.setLayoutParams(logoParams);
                } else {
                    logoParams.gravity = Gravity.END;
                    logo.setLayoutParams(logoParams);

                }

            }
        } else if (seekBar.equals(uk)) {
            // The width is clamped to at least 50 dp and then multiplied by density, so dp holds a
            // pixel count.
            int wdth = seekBar.getProgress();
            if (wdth < 50) {
                wdth = 50;
            }
            int dp = (int) (wdth * con.getResources().getDisplayMetrics().density);
            ViewTreeObserver viewTreeObserver = logo.getViewTreeObserver();
            // The new size is worked out just before the next draw, when the logo's measured size
            // is known. The listener removes itself first, so it runs once. The height keeps the
            // image's shape: at density 2 and progress 155, dp is 310 px, and a logo measured at
            // 620 by 300 px gives k = 0.5 and t = 150.
            viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    logo.getViewTreeObserver().removeOnPreDrawListener(this);
                    int h = logo.getMeasuredHeight();
                    int w = logo.getMeasuredWidth();
                    float k = (float) dp / (float) w;
                    int t = (int) (h * k);

                    // At the top of the range the width fills the parent. The height still comes
                    // from the ratio computed from dp, which matches the 310 dp printable width.
                    if (seekBar.getProgress() == 310) {
                        logoParams.width = LinearLayout.LayoutParams.MATCH_PARENT;

                    } else {
                        logoParams.width = dp;

                    }
                    logoParams.height = t;
                    logo.setLayoutParams(logoParams);

                    // Returning true lets the current draw go ahead.
                    return true;
                }
            });

        }
    }

    /**
     * Turns json into rows and adds them to the adapter. Each caller after onCreate clears the
     * adapter first, so it starts empty before the rows are added.
     */
    void loadData() {

        try {
            JSONArray jsonArray = new JSONArray(json);

            // The bare array is wrapped as {"data": [...]} so Gson can map it onto Kasir. If json
            // does not parse, the adapter stays empty and rows keeps its previous list.
            JSONObject wrapper = new JSONObject();
            wrapper.put("data", jsonArray);

            Gson gson = new Gson();
            Kasir kasir = gson.fromJson(wrapper.toString(), Kasir.class);
            rows = kasir.getData();

            adapter.addAll(rows);


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    /**
     * x is the tapped row's index in json; all four actions use it.
     */
    private void showRowMenu(final int x) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(rowActions, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {


                // The ids follow the order of rowActions: 0 Edit, 1 insert at x, 2 insert at x + 1, 3
                // remove.
                if (id == 0) {

                    edit(x);
                } else {
                    if (id == 1) {

                        insertRow(x);
                    } else {
                        if (id == 2) {

                            insertRow(x + 1);
                        } else {

                            // Removing a row updates only json and the view. Unlike edit and
                            // insertRow, it does not save to "spCus"; that happens when the screen
                            // is left.
                            try {
                                JSONArray jsonArray = new JSONArray(json);
                                jsonArray.remove(x);
                                json = jsonArray.toString();
                                adapter.clear();
                                loadData();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }


                    }


                }

            }
        });
        builder.show();
    }


    /**
     * Opens a dialog prefilled from entry x of json. The five shared flags are loaded from the
     * entry before the switches are built, so a switch left untouched writes back its old value.
     * If the entry lacks any key, getString or getBoolean throws and no dialog is shown.
     */
    void edit(final int x) {
        try {
            JSONArray jsonArray = new JSONArray(json);
            JSONObject jsonObject = jsonArray.getJSONObject(x);
            AlertDialog.Builder builder = new AlertDialog.Builder(con);
            int margin = (int) (16 * con.getResources().getDisplayMetrics().density);

            LinearLayout linearLayout = new LinearLayout(con);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(margin, 0, margin, 0);

            LinearLayout linearLayout2 = new LinearLayout(con);
            linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout2.setPadding(0, margin / 2, 0, 0);

            LinearLayout linearLayout3 = new LinearLayout(con);
            linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout3.setPadding(0, margin / 2, 0, 0);

            // The dialog is built in code: a label and a text field, then one row with the Small,
            // Center and Bold switches and one row with Tall and Wide.
            TextView textView = new TextView(con);
            textView.setTextColor(getResources().getColor(R.color.abu));
            textView.setText("Text");
            textView.setPadding(0, margin, 0, 0);

            final EditText input = new EditText(con);
            input.setHint("Text");
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setSingleLine(false);
            input.setText(jsonObject.getString("nama"));


            fontb = (jsonObject.getBoolean("fontb"));
            final Switch fb = new Switch(con);
            fb.setChecked(fontb);
            fb.setText("Small");
            fb.setTextColor(getResources().getColor(R.color.abu));

            bold = (jsonObject.getBoolean("tebal"));
            final Switch bo = new Switch(con);
            bo.setPadding(margin / 2, 0, 0, 0);
            bo.setChecked(bold);
            bo.setText("Bold");
            bo.setTextColor(getResources().getColor(R.color.abu));


            center = (jsonObject.getBoolean("center"));
            final Switch sc = new Switch(con);
            sc.setPadding(margin / 2, 0, 0, 0);
            sc.setChecked(center);
            sc.setText("Center");
            sc.setTextColor(getResources().getColor(R.color.abu));

            scale = (jsonObject.getBoolean("scale"));
            final Switch sc1 = new Switch(con);
            sc1.setChecked(scale);
            sc1.setText("Tall");
            sc1.setTextColor(getResources().getColor(R.color.abu));

            wide = (jsonObject.getBoolean("wide"));
            final Switch sc2 = new Switch(con);
            sc2.setPadding(margin / 2, 0, 0, 0);
            sc2.setChecked(wide);
            sc2.setText("Wide");
            sc2.setTextColor(getResources().getColor(R.color.abu));

            linearLayout.addView(textView);
            linearLayout.addView(input);

            linearLayout2.addView(fb);
            linearLayout2.addView(sc);
            linearLayout2.addView(bo);

            linearLayout.addView(linearLayout2);

            linearLayout3.addView(sc1);
            linearLayout3.addView(sc2);

            linearLayout.addView(linearLayout3);

            builder.setView(linearLayout);

            // Each listener writes straight into its shared flag. Nothing reaches json until
            // UPDATE, so CLOSE leaves the row unchanged.
            bo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    bold = isChecked;
                }
            });

            sc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    center = isChecked;
                }
            });
            sc1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    scale = isChecked;
                }
            });

            fb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    fontb = isChecked;
                }
            });

            sc2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    wide = isChecked;
                }
            });


            // UPDATE overwrites all six keys of entry x, parsing json again so the change applies
            // to its text at click time.
            builder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    String iv = input.getText().toString();
                    try {
                        JSONArray jsonObject2 = new JSONArray(json);
                        jsonObject2.getJSONObject(x).put("nama", iv);
                        jsonObject2.getJSONObject(x).put("tebal", bold);
                        jsonObject2.getJSONObject(x).put("scale", scale);
                        jsonObject2.getJSONObject(x).put("center", center);
                        jsonObject2.getJSONObject(x).put("fontb", fontb);
                        jsonObject2.getJSONObject(x).put("wide", wide);
                        json = jsonObject2.toString();
                        // Saved under "spCus" right away; the adapter is then cleared and refilled
                        // from the new json.
                        sharedPrefManager.saveSPString("spCus", json);
                        adapter.clear();
                        loadData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
            builder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Opens a blank dialog and inserts the new row at index x, which ranges from 0 to the list
     * length. showRowMenu passes the tapped index for "Insert above" and that index plus one for
     * "Insert below".
     */
    void insertRow(final int x) {


        AlertDialog.Builder builder = new AlertDialog.Builder(con);
        int margin = (int) (16 * con.getResources().getDisplayMetrics().density);

        LinearLayout linearLayout = new LinearLayout(con);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(margin, 0, margin, 0);

        LinearLayout linearLayout2 = new LinearLayout(con);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout2.setPadding(0, margin / 2, 0, 0);

        LinearLayout linearLayout3 = new LinearLayout(con);
        linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout3.setPadding(0, margin / 2, 0, 0);

        // Same layout as edit, but the text field starts empty.
        TextView textView = new TextView(con);
        textView.setTextColor(getResources().getColor(R.color.abu));
        textView.setText("Text");
        textView.setPadding(0, margin, 0, 0);

        final EditText input = new EditText(con);
        input.setHint("Text");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(false);

        // All five flags start false, so a new row prints as normal text unless switches are
        // turned on.
        fontb = (false);
        final Switch fb = new Switch(con);
        fb.setChecked(fontb);
        fb.setText("Small");
        fb.setTextColor(getResources().getColor(R.color.abu));

        bold = (false);
        final Switch bo = new Switch(con);
        bo.setPadding(margin / 2, 0, 0, 0);
        bo.setChecked(bold);
        bo.setText("Bold");
        bo.setTextColor(getResources().getColor(R.color.abu));


        center = (false);
        final Switch sc = new Switch(con);
        sc.setPadding(margin / 2, 0, 0, 0);
        sc.setChecked(center);
        sc.setText("Center");
        sc.setTextColor(getResources().getColor(R.color.abu));

        scale = (false);
        final Switch sc1 = new Switch(con);
        sc1.setChecked(scale);
        sc1.setText("Tall");
        sc1.setTextColor(getResources().getColor(R.color.abu));

        wide = (false);
        final Switch sc2 = new Switch(con);
        sc2.setPadding(margin / 2, 0, 0, 0);
        sc2.setChecked(wide);
        sc2.setText("Wide");
        sc2.setTextColor(getResources().getColor(R.color.abu));

        linearLayout.addView(textView);
        linearLayout.addView(input);

        linearLayout2.addView(fb);
        linearLayout2.addView(sc);
        linearLayout2.addView(bo);

        linearLayout.addView(linearLayout2);

        linearLayout3.addView(sc1);
        linearLayout3.addView(sc2);

        linearLayout.addView(linearLayout3);

        builder.setView(linearLayout);


        bo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                bold = isChecked;
            }
        });

        sc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                center = isChecked;
            }
        });
        sc1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                scale = isChecked;
            }
        });

        fb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                fontb = isChecked;
            }
        });

        sc2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                wide = isChecked;
            }
        });

        // ADD builds the new row from the typed text and the current flag values.
        builder.setPositiveButton("ADD", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                String iv = input.getText().toString();
                try {
                    JSONArray jsonObject2 = new JSONArray(json);

                    // Example: with rows [a, b, c] and x = 1, la is 3. The loop puts c at 3 and b
                    // at 2, and the new row then replaces index 1, giving [a, new, b, c]. With x
                    // equal to la the loop does not run and the row is appended.
                    int la = jsonObject2.length();


                    // Shift entries from position x one place down to make room
                    for (int i = la; i > x; i--) {
                        jsonObject2.put(i, jsonObject2.getJSONObject(i - 1));
                    }


                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("nama", iv);
                    jsonObject.put("tebal", bold);
                    jsonObject.put("scale", scale);
                    jsonObject.put("center", center);
                    jsonObject.put("fontb", fontb);
                    jsonObject.put("wide", wide);

                    // This overwrites the slot whose old value was copied one place down, or
                    // extends the array when x equals la.
                    jsonObject2.put(x, jsonObject);

                    json = jsonObject2.toString();
                    sharedPrefManager.saveSPString("spCus", json);
                    adapter.clear();
                    loadData();

                } catch (JSONException e) {
                    e.printStackTrace();
                }



            }
        });
        builder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();


    }


    /**
     * Handles the steps of the logo chain. Request 1234 is the crop screen's result, the EasyImage
     * request is the first gallery pick, and REQUEST_TAKE_GALLERY is the fallback picker started
     * after an EasyImage error.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
            // The cropped bitmap is read back from the static
            // ScannerConstants.selectedImageBitmap, the field onPhotosReturned filled before
            // starting the crop screen.
            if (ScannerConstants.selectedImageBitmap != null) {

                SaveImage(ScannerConstants.selectedImageBitmap);
            } else {
                Toast.makeText(getApplicationContext(),
                        "Error...", Toast.LENGTH_LONG).show();

            }

        } else if (requestCode == EasyImage.REQUEST_PICK_PICTURE_FROM_GALLERY) {
            EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {

                @Override
                public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {

                    // On a picker error, a plain ACTION_PICK on the media store is started
                    // instead. Its result arrives under REQUEST_TAKE_GALLERY and skips cropping.
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, REQUEST_TAKE_GALLERY);
                }

                @Override
                public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                    onPhotosReturned(imageFiles);
                }

                @Override
                public void onCanceled(EasyImage.ImageSource source, int type) {

                }
            });
        } else if (requestCode == REQUEST_TAKE_GALLERY && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri pickedImage = data.getData();
                String[] filePath = {MediaStore.Images.Media.DATA};
                // The picked image is resolved to a file path through the MediaStore DATA column
                // and then decoded from that path. A picture with no row or no path keeps the old
                // logo and shows an error.
                Cursor cursor = getContentResolver().query(pickedImage, filePath, null, null, null);
                String imagePath = null;
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePath[0]);
                    if (cursor.moveToFirst() && columnIndex >= 0) {
                        imagePath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
                // A path that cannot be decoded gives a null bitmap, which leads to the error
                // toast instead of replacing the logo.
                Bitmap b = BitmapFactory.decodeFile(imagePath);

                if (b != null) {
                    SaveImage(b);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Error...", Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to printerbluetooth/logo.jpg in the app's
     * external files directory, the path onCreate and the onof switch load from. It then shows the
     * file with caching off, so the new image appears. A write failure is caught and printed, and
     * the view is not reloaded.
     */
    private void SaveImage(Bitmap finalBitmap) {


        File myDir = new File(getExternalFilesDir(null), "/printerbluetooth");

        // The folder is created on the first save.
        if (!myDir.exists()) {
            myDir.mkdirs();
        }


        File file = new File(myDir, "logo.jpg");
        // Any earlier logo file is deleted before the new one is written.
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            Glide.with(con).load(myDir + "/logo.jpg").diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Uses only the first picked file, since multiple picking is turned off in onCreate. Its
     * decoded bitmap goes to the crop screen through the static
     * ScannerConstants.selectedImageBitmap, and the result returns as request 1234.
     */
    private void onPhotosReturned(List<File> returnedPhotos) {

        ScannerConstants.selectedImageBitmap = BitmapFactory.decodeFile(Uri.fromFile(returnedPhotos.get(0)).getPath());

        startActivityForResult(new Intent(Print7Activity.this,
                ImageCropActivity.class), 1234);


    }


    /**
     * Lets the user pick a printer and then prints. A callback message containing "failed" is
     * shown as a toast and nothing is printed.
     */
    private void showPrinterList() {

        Printama.showPrinterList(this, R.color.colorPrimary, message -> {

            if (!message.contains("failed")) {
                Bitmap logoBitmap = null;
                // The logo is captured from the gj layout only while onof is on. Otherwise printWithPrintama
                // receives null and prints text only.
                if (onof.isChecked()) {
                    LinearLayout logoFrame = findViewById(R.id.gj);
                    // The frame is drawn at its current on-screen size, then scaled to the 384 px
                    // print width by getResizedBitmap.
                    int h = logoFrame.getHeight();
                    Bitmap bitmap = Bitmap.createBitmap(logoFrame.getWidth(), h, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    logoFrame.draw(canvas);
                    logoBitmap = getResizedBitmap(bitmap);
                }
                printWithPrintama(logoBitmap);

            } else {
                Toast.makeText(Print7Activity.this, message, Toast.LENGTH_SHORT).show();

            }


        });


    }


    /**
     * Prints the optional logo image and then each entry of rows in list order, with its own font
     * and style. The printed content is rows, so it reflects the list as last loaded by loadData.
     */
    public void printWithPrintama(Bitmap logo) {
        // The lambda runs once the connection is made; on failure, showToast shows the message.
        Printama.with(Print7Activity.this, this).connect(connection -> {
            // Line spacing is set once for the whole job.
            connection.setLineSpacing(29);

            if (logo != null) {
                connection.printImage(logo);
            }

            for (DataKasir dataKasir : rows) {
                // Font B is set for each row before its size style, so every row uses its own
                // flags.
                connection.setFontb(dataKasir.getFontb());

                // The chain picks one style command from the row's wide, scale and tebal flags,
                // checked in this order. Wide and tebal without scale gives setWideBold, scale and
                // tebal without wide gives setTallBold, and tebal alone falls through to
                // normalText.
                if (dataKasir.getWide() && dataKasir.getScale() && dataKasir.getTebal()) {
                    connection.setWideTallBold();
                } else {
                    if (dataKasir.getWide() && dataKasir.getScale()) {
                        connection.setWideTall();
                    } else {
                        if (dataKasir.getWide() && dataKasir.getTebal()) {
                            connection.setWideBold();
                        } else {
                            if (dataKasir.getWide()) {
                                connection.setWide();
                            } else {
                                if (dataKasir.getScale()) {
                                    if (dataKasir.getTebal()) {
                                        connection.setTallBold();
                                    } else {
                                        connection.setTall();
                                    }
                                } else {
                                    connection.normalText();

                                }
                            }
                        }
                    }
                }


                // Rows with center set use the overload that takes -1 as its first argument; other
                // rows use the single-argument overload.
                if (dataKasir.getCenter()) {
                    connection.printText(-1, dataKasir.getNama() + "\n");
                } else {
                    connection.printText(dataKasir.getNama() + "\n");
                }

            }
            // Font and size are reset after the last row, and two empty lines are fed before the
            // connection is closed.
            connection.setFontb(false);
            connection.normalText();
            connection.printText("\n\n");
            connection.close();

        }, this::showToast);
    }


    /**
     * Scales the captured logo to 384 px wide with the height in proportion. For example, a 620 by
     * 300 px capture gives s of about 0.619 and newH = (int)(300 * 0.619) = 185.
     */
    public Bitmap getResizedBitmap(Bitmap bm) {

        // Scale to the 384 px print width, keeping the aspect ratio
        int width = 384;
        int height = bm.getHeight();
        float s = (float) width / bm.getWidth();
        int newH = (int) (height * s);

        return Bitmap.createScaledBitmap(bm, width, newH, true);
    }


    /**
     * Receives the error message when the Printama connection fails.
     */
    private void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }


    /**
     * Back saves the working list under "spCus" before closing, as the on-screen back control
     * does.
     */
    @Override
    public void onBackPressed() {
        sharedPrefManager.saveSPString("spCus", json);
        finish();
    }

    /**
     * Sets the preview to 310 dp wide at natural height; at density 2 that is (int)(310 * 2) = 620
     * px.
     */
    void fixReceiptWidth() {
        int k = (int) (310 * con.getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                k,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cetak.setLayoutParams(params);
    }

}
