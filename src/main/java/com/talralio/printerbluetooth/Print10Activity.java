/*
 * Lets the user build a receipt layout, keep it as named templates, and print it to an ESC/POS
 * thermal printer over Bluetooth, TCP or USB. The current row list lives as a JSON array string in
 * the json field. Every edit, insert or removal rewrites that string, saves it under "spCus" and
 * reloads it through loadData into rows and the adapter. Printing reads rows and the optional logo
 * view through getAsyncEscPosPrinter, which builds one formatted text job whatever the connection.
 * The logo image is picked, optionally cropped, reduced to black and white, saved as logo_5.jpg
 * and shown again through Glide.
 */
package com.talralio.printerbluetooth;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.dantsu.escposprinter.connection.tcp.TcpConnection;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.talralio.printerbluetooth.model.CasAdapter;
import com.talralio.printerbluetooth.model.DataKasir;
import com.talralio.printerbluetooth.model.Kasir;
import com.talralio.printerbluetooth.pos.AsyncBluetoothEscPosPrint;
import com.talralio.printerbluetooth.pos.AsyncEscPosPrint;
import com.talralio.printerbluetooth.pos.AsyncEscPosPrinter;
import com.talralio.printerbluetooth.pos.AsyncTcpEscPosPrint;
import com.talralio.printerbluetooth.pos.AsyncUsbEscPosPrint;
import com.talralio.printerbluetooth.util.OtsuThresholder;
import com.talralio.printerbluetooth.util.RecyclerTouchListener;
import com.talralio.printerbluetooth.util.SharedPrefManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.googlecode.leptonica.android.GrayQuant;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.WriteFile;
import com.theartofdev.edmodo.cropper.CropImage;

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
 * Holds a single editor screen whose state is spread across fields. The row dialogs write the flag
 * fields, json is the list being edited, and rows is what gets printed. It also listens to the two
 * seek bars that place and size the logo.
 */
public class Print10Activity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Request code for the system image picker used as a fallback in onActivityResult. It must
     * differ from the EasyImage and crop request codes, because the branches there are chosen by
     * code alone.
     */
    int REQUEST_TAKE_GALLERY = 1990;
    SharedPrefManager sharedPrefManager;
    /**
     * Parsed copy of json made by loadData. getAsyncEscPosPrinter prints from this list, so it
     * reflects the rows as of the last reload, not any unsaved dialog state.
     */
    private List<DataKasir> rows = new ArrayList<>();
    private CasAdapter adapter;
    /**
     * Menu labels whose positions carry meaning. showRowMenu maps index 0 to edit, 1 to insert
     * above, 2 to insert below and anything else to remove, so reordering these arrays changes
     * behaviour.
     */
    private String[] rowActions;
    private String[] templateNames;
    private String[] printOptions;
    private String[] templateActions;
    TextView b_back;
    ImageButton b_print;
    ImageButton b_save;
    ImageButton b_lis;
    Switch onof;
    ImageView logo;
    LinearLayout cetak;
    private SeekBar ut;
    private SeekBar uk;
    TextView l62;
    /**
     * These five flags are shared by edit and insertRow. Each dialog seeds them when it opens, its
     * switches overwrite them, and the positive button stores them into the row, so only one row
     * dialog should be active at a time.
     */
    boolean bold;
    boolean center = false;
    boolean scale = false;
    boolean fontb = false;
    boolean wide = false;
    /**
     * When false, getAsyncEscPosPrinter appends a centred footer line to every print job. Nothing
     * in this class sets it to true.
     */
    boolean sudah = false;
    /**
     * The working row list as a JSON array of objects with the keys nama, tebal, scale, center,
     * fontb and wide. It is written back to "spCus" on back and after each row change, but a
     * template chosen in showTemplates stays unsaved until one of those happens.
     */
    String json;
    /**
     * One params object is reused for the logo by both seek bars, so gravity from ut and width and
     * height from uk build up on the same instance instead of replacing each other.
     */
    LinearLayout.LayoutParams logoParams;
    LinearLayout shot;
    LinearLayout ukl;
    /**
     * The printer geometry set in onCreate: characters per line, printable width in dots and in
     * millimetres, used when the printer job is created.
     */
    int printerNbrCharactersPerLine;
    int printerWidthDots;
    float printerWidthMM;
    private AdView mAdView;
    private FrameLayout adContainerView;
    Context con;
    private Activity mActivity;

    /**
     * The same action string is used for the pending intent in printUsb and for the receiver's
     * filter. The two must match or the permission reply is never delivered to usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    public static final int PERMISSION_BLUETOOTH = 1;
    public static final int PERMISSION_BLUETOOTH_ADMIN = 2;
    public static final int PERMISSION_BLUETOOTH_CONNECT = 3;
    public static final int PERMISSION_BLUETOOTH_SCAN = 4;
    /**
     * Callback run once every Bluetooth permission needed on this API level has been granted.
     */
    public interface OnBluetoothPermissionsGranted {
        void onPermissionsGranted();
    }
    /**
     * Kept in a field because a permission request returns through onRequestPermissionsResult,
     * which needs this callback to resume the check.
     */
    public OnBluetoothPermissionsGranted onBluetoothPermissionsGranted;
    /**
     * The Bluetooth printer chosen in browseBluetoothDevice. It is null when "Default printer" is
     * picked, and that null is passed on to the print job unchanged.
     */
    private BluetoothConnection selectedDevice;

    /**
     * Sets up ads, printer constants, prefs, the seek bars, buttons, list and logo, then loads the
     * saved rows. loadFormat runs before any view work because it only touches prefs. loadData
     * must run after the adapter exists, since it adds to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_print10);

        // Installs a VM policy built with no detections, replacing any earlier one. As a result,
        // VM-level StrictMode checks such as file URI exposure are not reported for the rest of
        // the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
        // The banner size depends on this container's width, so loadBanner is posted to run after
        // the view has been laid out.
        adContainerView = findViewById(R.id.ad_view_container);
        // Since we're loading the banner based on the adContainerView size, we need to
        // wait until this view is laid out before we can get the width.
        adContainerView.post(new Runnable() {
            @Override
            public void run() {
                loadBanner();
            }
        });

        // Both are plain aliases of this activity, used as the context for dialogs, Glide and
        // resources.
        mActivity = this;
        con = this;

        // The three numbers agree with each other. 576 dots at 203 dpi is 576 / 203 × 25.4 ≈ 72
        // mm, and 576 / 48 gives 12 dots per character.
        printerWidthMM = 72.0f;
        printerNbrCharactersPerLine = 48;
        printerWidthDots = 576;

        // Indexes 0, 1 and 2 map to Bluetooth, TCP and USB in showPrintMenu, where any index other
        // than 0 or 1 falls through to USB.
        printOptions = new String[3];
        printOptions[0] = "Bluetooth";
        printOptions[1] = "Lan/Wifi";
        printOptions[2] = "USB";

        templateActions = new String[2];
        templateActions[0] = "Choose";
        templateActions[1] = "Delete";

        // Reads the last saved row list. It may be the one left by a previous session's back press
        // or row edit.
        sharedPrefManager = new SharedPrefManager(this);
        json = sharedPrefManager.getSpCus();
        // Fills templateNames from "spDbc3" so the template list dialog has titles before it is
        // first opened.
        loadFormat();

        ukl = findViewById(R.id.ukl);

        ut = findViewById(R.id.ut);
        uk = findViewById(R.id.uk);
        // uk's range is 0–310 and it starts at its maximum, so the logo begins at the largest
        // size. ut starts at 0, which onStopTrackingTouch maps to start alignment.
        final int maxi = 310;

        uk.setMax(maxi);
        uk.setProgress(maxi);
        ut.setProgress(0);

        // Both bars share this activity as listener. onStopTrackingTouch tells them apart by
        // identity, so changes apply only when the thumb is released.
        ut.setOnSeekBarChangeListener(this);
        uk.setOnSeekBarChangeListener(this);

        // MATCH_PARENT width with WRAP_CONTENT height until the first resize through uk replaces
        // width and height with pixel values.
        logoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        l62 = findViewById(R.id.l62);
        b_back = findViewById(R.id.back);
        b_print = findViewById(R.id.print);
        b_save = findViewById(R.id.save);
        b_lis = findViewById(R.id.lis);

        b_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharedPrefManager.saveSPString("spCus", json);
                finish();
            }
        });

        b_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrintMenu();
            }
        });

        b_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTemplate();
            }
        });

        b_lis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTemplates();
            }
        });

        // Sets EasyImage to single selection and to leave photos out of the public gallery.
        // onPhotosReturned still reads only the first file returned.
        EasyImage.configuration(this).setImagesFolderName("examplestudio")
                .setCopyTakenPhotosToPublicGalleryAppFolder(false)
                .setCopyPickedImagesToPublicGalleryAppFolder(false)
                .setAllowMultiplePickInGallery(false);

        // Row actions by position: 0 edit, 1 insert above, 2 insert below, 3 remove.
        rowActions = new String[4];
        rowActions[0] = "Edit";
        rowActions[1] = "Insert above";
        rowActions[2] = "Insert below";
        rowActions[3] = "Remove";

        shot = findViewById(R.id.shot);
        cetak = findViewById(R.id.cetak);
        logo = findViewById(R.id.logo);
        onof = findViewById(R.id.onof);

        // The adapter holds its own list. Callers of loadData clear it first, because loadData
        // only adds and would otherwise duplicate every row.
        adapter = new CasAdapter(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView recyclerView = findViewById(R.id.rcv);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // A tap on row posisi opens the action menu for that row. The position is the adapter
        // position, which lines up with the index in json because both come from the same parse.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int posisi) {
                showRowMenu(posisi);
            }
            @Override
            public void onLongClick(View view, int position) {}
        }));

        // A logo tap starts the picking chain: gallery, then crop in onPhotosReturned, then
        // binarise and save in onActivityResult.
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyImage.openGallery(Print10Activity.this, 0);
            }
        });

        // The saved logo path. SaveImage writes to the same folder and file name, so a previously
        // saved logo is restored on the next launch.
        final File logoFile = new File(getExternalFilesDir(null), "/printerbluetooth/logo_5.jpg");
        if(logoFile.exists()) {
            // Both caches are skipped so Glide reads the file from disk each time. A new logo
            // written under the same name therefore appears instead of a stale cached copy.
            Glide.with(con).load(logoFile.toString())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(logo);
        } else {
            Glide.with(con).load(R.drawable.logo)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(logo);
        }

        // The switch controls the logo size controls and the logo itself. getAsyncEscPosPrinter
        // also reads its state to decide whether a logo image goes into the print job. Turning it
        // on reloads the file in case it changed while hidden.
        onof.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    ukl.setVisibility(View.VISIBLE);
                    logo.setVisibility(View.VISIBLE);

                    final File logoFile = new File(getExternalFilesDir(null), "/printerbluetooth/logo_5.jpg");
                    if(logoFile.exists()) {
                        Glide.with(con).load(logoFile.toString())
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .into(logo);
                    } else {
                        Glide.with(con).load(R.drawable.logo)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .into(logo);
                    }
                } else {
                    ukl.setVisibility(View.GONE);
                    logo.setVisibility(View.GONE);
                }
            }
        });

        // The adapter is empty at this point, so no clear is needed before this first load.
        loadData();

        // Applies the receipt font to the footer preview label once the views exist.
        styleFooter();
    }

    /**
     * Builds a new banner each call and swaps it into the container, since removeAllViews drops
     * any earlier one. Call it only after layout so getAdSize sees a real width.
     */
    private void loadBanner() {
        // Create a new ad view.
        mAdView = new AdView(this);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        // Create an ad request.
        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);
        // Start loading the ad.
        Bundle extras = new Bundle();
        // The "collapsible" extra with "bottom" asks for a collapsible banner anchored to the
        // bottom edge.
        extras.putString("collapsible", "bottom");
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Converts the container width from pixels to density-independent pixels for an adaptive
     * anchored banner. For example, 1080 px at density 2.625 gives (int) 411.4 = 411 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        // getWidth is 0 before layout. The fallback below then uses the full screen width instead.
        float adWidthPixels = adContainerView.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Prompts for a title and appends the current json rows to "spDbc3" as {"nama": title, "data":
     * rows}. Titles are not checked for duplicates, so two templates may share a name and are told
     * apart only by position.
     */
    void saveTemplate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(con);

        // 16 dp converted to pixels, e.g. 16 × 2.0 = 32 px at density 2.
        final int p = (int) (16 * con.getResources().getDisplayMetrics().density);
        final LinearLayout ll = new LinearLayout(con);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(p, p, p, p);

        final EditText input = new EditText(con);
        input.setHint("Title");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        ll.addView(input);

        builder.setView(ll);
        builder.setPositiveButton("SAVE",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The title is trimmed, so input made only of spaces counts as empty and
                        // nothing is saved.
                        final String nama = input.getText().toString().trim();

                        if (nama.equals("")) {
                            Toast.makeText(getApplicationContext(), "Empty...", Toast.LENGTH_LONG).show();
                        } else
                        {
                            try {
                                // Both stored strings must parse as JSON arrays. If either fails,
                                // the exception is only logged and the template is not added.
                                JSONArray main = new JSONArray(sharedPrefManager.getSpDbc3());
                                JSONArray jar = new JSONArray(json);
                                JSONObject job = new JSONObject();

                                job.put("nama", nama);
                                job.put("data", jar);

                                // The new template goes at the end, so its index equals the old
                                // length. That is the position showTemplates will list it under
                                // after loadFormat.
                                main.put(job);
                                sharedPrefManager.saveSPString("spDbc3", main.toString());

                                // Rebuilds templateNames so the next showTemplates list includes
                                // the new entry at matching indexes.
                                loadFormat();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );

        builder.setNegativeButton("CLOSE",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
        );
        builder.show();
    }


    /**
     * Rebuilds templateNames from spDbc3 so it stays index-aligned with that array, which showTemplates relies
     * on. If parsing fails, templateNames keeps its previous value.
     */
    void loadFormat() {
        try {
            JSONArray jar = new JSONArray(sharedPrefManager.getSpDbc3());
            templateNames = new String[jar.length()];

            for(int i=0; i < jar.length(); i++)
            {
                JSONObject jb = jar.getJSONObject(i);
                templateNames[i] = jb.getString("nama");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the saved templates by title. A second menu then either loads the chosen one into the
     * editor or deletes it from "spDbc3".
     */
    private void showTemplates() {
        AlertDialog.Builder builder = new AlertDialog.Builder(con);
        // posisi indexes spDbc3 directly, which holds only while templateNames was rebuilt after the last
        // change to that list.
        builder.setItems(templateNames, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int posisi) {

                // templateActions index 0 is Choose. Any other index, which here can only be 1, is
                // Delete.
                AlertDialog.Builder actionBuilder = new AlertDialog.Builder(con);
                actionBuilder.setItems(templateActions, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {

                        if (which == 0) {
                            try {
                                JSONArray jar = new JSONArray(sharedPrefManager.getSpDbc3());
                                // Only the in-memory list is replaced here. It reaches "spCus"
                                // later, on back or on the next row change.
                                json = jar.getJSONObject(posisi).getJSONArray("data").toString();
                                adapter.clear();
                                loadData();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Delete rewrites "spDbc3" without the entry and rebuilds
                            // templateNames so later indexes shift in step with the stored array.
                            try {
                                JSONArray jar = new JSONArray(sharedPrefManager.getSpDbc3());
                                jar.remove(posisi);

                                sharedPrefManager.saveSPString("spDbc3", jar.toString());
                                loadFormat();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                actionBuilder.show();
            }
        });
        builder.show();
    }

    /**
     * Left empty on purpose with respect to logic: changes are applied in onStopTrackingTouch, so
     * dragging does not resize on every step.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Applies the bar that was released. ut sets logo alignment and uk sets logo width in dp, with
     * the height scaled to match.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Progress 0 is start and 1 is centre. Any higher value is end, whatever the bar's maximum
        // in the layout.
        if(seekBar.equals(ut)) {
            if(seekBar.getProgress() == 0)
            {
                logoParams.gravity = Gravity.START;
                logo.setLayoutParams(logoParams);
            }
            else if(seekBar.getProgress() == 1)
            {
                logoParams.gravity = Gravity.CENTER_HORIZONTAL;
                logo.setLayoutParams(logoParams);
            }
            else
            {
                logoParams.gravity = Gravity.END;
                logo.setLayoutParams(logoParams);
            }

        } else if(seekBar.equals(uk)) {

            // The width in dp is clamped below at 50, so the range 0–310 yields 50–310 dp.
            int pl = seekBar.getProgress();

            if (pl < 50) {
                pl = 50;
            }

            // For example, progress 200 at density 2.0 gives 400 px.
            final int width = (int) (pl * con.getResources().getDisplayMetrics().density);

            // The height is computed in a one-shot pre-draw listener so that it uses the logo's
            // measured size at the next draw. The listener removes itself first, so it runs only
            // once.
            logo.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {

                    // Continuing the example, a logo measured at 300 × 150 px gives ratio 400 /
                    // 300 ≈ 1.333 and a new height of (int) 200.0 = 200 px.
                    logo.getViewTreeObserver().removeOnPreDrawListener(this);
                    int finalHeight = logo.getMeasuredHeight();
                    int finalWidth = logo.getMeasuredWidth();

                    // keep the aspect ratio at the new width
                    float ratio = (float) width / finalWidth;
                    final int height = (int) (finalHeight * ratio);

                    // logoParams is shared with the gravity setting above, so size and alignment are kept
                    // together on the same params.
                    logoParams.width = width;
                    logoParams.height = height;

                    logo.setLayoutParams(logoParams);

                    return true;
                }
            });

        }
    }

    /**
     * Turns json into rows and the adapter contents. Wrapping the array as {"data": [...]} lets
     * Gson fill a Kasir whose getData returns the row list. On a JSON parse error, rows and the
     * adapter stay as they were.
     */
    void loadData() {
        try {
            JSONArray jar = new JSONArray(json);
            JSONObject times = new JSONObject();
            times.put("data", jar);

            Gson gson = new Gson();
            // Gson maps each object's keys onto a DataKasir. Keys missing from an entry leave that
            // field at its Java default.
            Kasir response = gson.fromJson(times.toString(), Kasir.class);
            rows = response.getData();
            // The adapter only appends, so every caller except the first one in onCreate clears it
            // before calling here.
            adapter.addAll(rows);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches the action picked for row posisi. Edit, insert and remove each end by saving json
     * to "spCus" and reloading the list.
     */
    private void showRowMenu(final int posisi) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Print10Activity.this);
        builder.setItems(rowActions, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                if(which == 0) {
                    edit(posisi);
                } else if(which == 1) {
                    insertRow(posisi);
                } else if(which == 2) {
                    // Insert below means insert at the next index. For the last row this equals
                    // the array length, so insertRow appends.
                    insertRow(posisi+1);
                } else {
                    // Remove shifts every later row up by one and is saved at once, with no
                    // confirmation.
                    try {
                        JSONArray jar = new JSONArray(json);
                        jar.remove(posisi);
                        json = jar.toString();
                        sharedPrefManager.saveSPString("spCus", json);

                        adapter.clear();
                        loadData();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        builder.show();
    }

    /**
     * Opens a dialog prefilled from row x. It loads the row's flags into the shared fields first
     * and attaches the switch listeners only after the initial setChecked calls, so prefilling
     * does not trigger the mutual-exclusion clearing.
     */
    void edit(final int x) {
        try {
            JSONArray jar = new JSONArray(json);
            // If the row lacks any of the keys read below, getString or getBoolean throws. The
            // catch at the end then logs it and no dialog appears.
            JSONObject row = jar.getJSONObject(x);

            AlertDialog.Builder builder = new AlertDialog.Builder(con);

            final int p = (int) (16 * con.getResources().getDisplayMetrics().density);
            final LinearLayout ll = new LinearLayout(con);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setPadding(p, 0, p, 0); //left top right bot

            final LinearLayout a = new LinearLayout(con);
            a.setOrientation(LinearLayout.HORIZONTAL);
            a.setPadding(0, p/2, 0, 0); //left top right bot

            final LinearLayout b = new LinearLayout(con);
            b.setOrientation(LinearLayout.HORIZONTAL);
            b.setPadding(0, p/2, 0, 0); //left top right bot

            TextView tv = new TextView(con);
            tv.setTextColor(getResources().getColor(R.color.abu));
            tv.setText("Text");
            tv.setPadding(0, p, 0, 0); //left top right bot

            final EditText input = new EditText(con);
            input.setHint("Text");
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setSingleLine(false);
            input.setText(row.getString("nama"));

            // Each flag goes into its shared field before its switch is created. UPDATE writes
            // these fields back, so a switch the user never touches keeps the row's old value.
            fontb = row.getBoolean("fontb");
            final Switch aa = new Switch(con);
            aa.setChecked(fontb);
            aa.setText("Big");
            aa.setTextColor(getResources().getColor(R.color.abu));

            bold = row.getBoolean("tebal");
            final Switch b2 = new Switch(con);
            b2.setPadding(p/2, 0, 0, 0); //left
            b2.setChecked(bold);
            b2.setText("Bold");
            b2.setTextColor(getResources().getColor(R.color.abu));

            center = row.getBoolean("center");
            final Switch b4 = new Switch(con);
            b4.setPadding(0, 0, 0, 0); //left top right bot
            b4.setChecked(center);
            b4.setText("Center");
            b4.setTextColor(getResources().getColor(R.color.abu));

            scale = row.getBoolean("scale");
            final Switch cc = new Switch(con);
            cc.setPadding(p/2, 0, 0, 0); //left
            cc.setChecked(scale);
            cc.setText("Tall");
            cc.setTextColor(getResources().getColor(R.color.abu));

            wide = row.getBoolean("wide");
            final Switch b5 = new Switch(con);
            b5.setPadding(p/2, 0, 0, 0); //left
            b5.setChecked(wide);
            b5.setText("Wide");
            b5.setTextColor(getResources().getColor(R.color.abu));

            ll.addView(tv);
            ll.addView(input);
            b.addView(b4);
            b.addView(b2);
            ll.addView(b);
            a.addView(aa);
            a.addView(cc);
            a.addView(b5);
            ll.addView(a);

            builder.setView(ll);
            // Bold and Center are independent toggles. Only Tall, Big and Wide clear one another.
            b2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    bold = isChecked;
                }
            });

            b4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    center = isChecked;
                }
            });

            // Tall, Big and Wide are kept mutually exclusive. Turning one on clears the other two,
            // both the fields and the switches; turning one off leaves the others alone.
            cc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    scale = isChecked;
                    if (!isChecked) return;
                    wide = false;
                    b5.setChecked(false);
                    fontb = false;
                    aa.setChecked(false);
                }
            });

            aa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    fontb = isChecked;
                    if (!isChecked) return;
                    scale = false;
                    cc.setChecked(false);
                    wide = false;
                    b5.setChecked(false);
                }
            });

            b5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    wide = isChecked;
                    if (!isChecked) return;
                    scale = false;
                    cc.setChecked(false);
                    fontb = false;
                    aa.setChecked(false);
                }
            });

            // Writes all five flags and the trimmed text into row x of a fresh parse, then saves
            // and reloads.
            builder.setPositiveButton("UPDATE",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The text is stored trimmed and may be empty. Unlike saveTemplate, there is no
                            // empty check here.
                            final String nama = input.getText().toString().trim();

                            try {
                                // json is parsed again here instead of reusing row, so the
                                // write uses the list as it stands when UPDATE is pressed. Index x
                                // must still be valid at that time.
                                JSONArray jar = new JSONArray(json);
                                // update the entry at position x
                                jar.getJSONObject(x).put("nama", nama);
                                jar.getJSONObject(x).put("tebal", bold);
                                jar.getJSONObject(x).put("scale", scale);
                                jar.getJSONObject(x).put("center", center);
                                jar.getJSONObject(x).put("fontb", fontb);
                                jar.getJSONObject(x).put("wide", wide);

                                json = jar.toString();
                                sharedPrefManager.saveSPString("spCus", json);
                                adapter.clear();
                                loadData();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );

            // CLOSE discards the dialog's text. The shared flag fields still hold whatever the
            // switches were set to, but nothing is written to json.
            builder.setNegativeButton("CLOSE",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
            );

            builder.show();

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same dialog as edit but blank, with every flag reset to false. ADD places a new row at index
     * x, where x ranges from 0 to the current length.
     */
    void insertRow(final int x) {
        AlertDialog.Builder builder = new AlertDialog.Builder(con);

        final int p = (int) (16 * con.getResources().getDisplayMetrics().density);
        final LinearLayout ll = new LinearLayout(con);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(p, 0, p, 0); //left top right bot

        final LinearLayout a = new LinearLayout(con);
        a.setOrientation(LinearLayout.HORIZONTAL);
        a.setPadding(0, p/2, 0, 0); //left top right bot

        final LinearLayout b = new LinearLayout(con);
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setPadding(0, p/2, 0, 0); //left top right bot

        TextView tv = new TextView(con);
        tv.setTextColor(getResources().getColor(R.color.abu));
        tv.setText("Text");
        tv.setPadding(0, p, 0, 0); //left top right bot

        final EditText input = new EditText(con);
        input.setHint("Text");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(false);

        // The shared fields are reset so that a flag left over from an earlier dialog does not
        // leak into the new row.
        fontb = false;
        final Switch aa = new Switch(con);
        aa.setChecked(fontb);
        aa.setText("Big");
        aa.setTextColor(getResources().getColor(R.color.abu));

        bold = false;
        final Switch b2 = new Switch(con);
        b2.setPadding(p/2, 0, 0, 0); //left
        b2.setChecked(bold);
        b2.setText("Bold");
        b2.setTextColor(getResources().getColor(R.color.abu));

        center = false;
        final Switch b4 = new Switch(con);
        b4.setPadding(0, 0, 0, 0); //left top right bot
        b4.setChecked(center);
        b4.setText("Center");
        b4.setTextColor(getResources().getColor(R.color.abu));

        scale = false;
        final Switch cc = new Switch(con);
        cc.setPadding(p/2, 0, 0, 0); //left
        cc.setChecked(scale);
        cc.setText("Tall");
        cc.setTextColor(getResources().getColor(R.color.abu));

        wide = false;
        final Switch b5 = new Switch(con);
        b5.setPadding(p/2, 0, 0, 0); //left
        b5.setChecked(wide);
        b5.setText("Wide");
        b5.setTextColor(getResources().getColor(R.color.abu));

        ll.addView(tv);
        ll.addView(input);
        b.addView(b4);
        b.addView(b2);
        ll.addView(b);
        a.addView(aa);
        a.addView(cc);
        a.addView(b5);
        ll.addView(a);

        builder.setView(ll);
        b2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bold = isChecked;
            }
        });

        b4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                center = isChecked;
            }
        });

        cc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scale = isChecked;
                if (!isChecked) return;
                wide = false;
                b5.setChecked(false);
                fontb = false;
                aa.setChecked(false);
            }
        });

        aa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fontb = isChecked;
                if (!isChecked) return;
                scale = false;
                cc.setChecked(false);
                wide = false;
                b5.setChecked(false);
            }
        });

        b5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                wide = isChecked;
                if (!isChecked) return;
                scale = false;
                cc.setChecked(false);
                fontb = false;
                aa.setChecked(false);
            }
        });

        // The text is trimmed and, as in edit, may be empty.
        builder.setPositiveButton("ADD",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        final String nama = input.getText().toString().trim();

                        try {
                            // Shift example: for [A, B, C] with x = 1, the loop writes C to index
                            // 3 and B to index 2. Then put(1, N) gives [A, N, B, C]. With x = 3
                            // the loop does nothing and the row is appended.
                            JSONArray jar = new JSONArray(json);

                            // shift the entries from x onward one position down
                            for(int i = jar.length(); i > x; i--)
                                jar.put(i, jar.getJSONObject(i - 1));

                            // The new row has the same six keys that edit and loadData read, so it
                            // can later be edited and printed like any other.
                            JSONObject job = new JSONObject();
                            job.put("nama", nama);
                            job.put("tebal", bold);
                            job.put("scale", scale);
                            job.put("center", center);
                            job.put("fontb", fontb);
                            job.put("wide", wide);

                            jar.put(x, job);

                            json = jar.toString();
                            sharedPrefManager.saveSPString("spCus", json);
                            adapter.clear();
                            loadData();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );

        builder.setNegativeButton("CLOSE",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
        );
        builder.show();
    }

    /**
     * Routes three results. A crop result binarises and saves the cropped image. An EasyImage pick
     * goes on to cropping. A system picker result is binarised and saved without cropping. A
     * cancelled or failed crop, or an EasyImage error, opens the system picker instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The crop activity's result carries the output URI. Only RESULT_OK leads to saving; any
        // other code falls back to the system picker.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if(resultCode == RESULT_OK) {
                // The crop output is a file URI, so its path is decoded straight from disk.
                Bitmap myBitmap = BitmapFactory.decodeFile(result.getUri().getPath());

                // The image goes through the same steps as in the picker branch below. It is
                // converted to a Leptonica Pix, an Otsu threshold is computed from its data, and
                // it is binarised at that threshold plus 20. With Leptonica's rule that values
                // below the threshold become foreground, the extra 20 turns more mid-tones black.
                OtsuThresholder otsuThresholder = new OtsuThresholder();

                //convert to pix
                Pix pixs = ReadFile.readBitmap(myBitmap);

                //get threshold value
                int thresh = otsuThresholder.doThreshold(pixs.getData());

                //result
                Pix bw = GrayQuant.pixThresholdToBinary(pixs, thresh + 20);

                // The binary Pix is turned back into an Android bitmap for saving and display.
                Bitmap x = WriteFile.writeBitmap(bw);

                SaveImage(x);

            } else {
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQUEST_TAKE_GALLERY);
            }
        } else if (requestCode == EasyImage.REQUEST_PICK_PICTURE_FROM_GALLERY) {
            // EasyImage decodes the result itself and calls back with the picked files or an
            // error. A cancel does nothing, so the old logo stays.
            EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
                @Override
                public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, REQUEST_TAKE_GALLERY);
                }

                @Override
                public void onImagesPicked(List<File> imagesFiles, EasyImage.ImageSource source, int type) {
                    // Sends the picked file on to cropping. The logo changes only after the crop
                    // result comes back.
                    onPhotosReturned(imagesFiles);
                }

                @Override
                public void onCanceled(EasyImage.ImageSource source, int type) {
                }
            });
        } else if (requestCode == REQUEST_TAKE_GALLERY && resultCode == RESULT_OK) {
            // Reached only for the system picker with RESULT_OK. A null intent is ignored, so the
            // old logo stays.
            if (data != null) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                // Reads the file path from the MediaStore DATA column. A picture with no row or
                // no path keeps the old logo and shows an error.
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);

                String picturePath = null;
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (cursor.moveToFirst() && columnIndex >= 0) {
                        picturePath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }

                Bitmap myBitmap = BitmapFactory.decodeFile(picturePath);
                if (myBitmap == null) {
                    Toast.makeText(getApplicationContext(), "Error...", Toast.LENGTH_LONG).show();
                    return;
                }

                // Same conversion as in the crop branch, but on the full uncropped image.
                OtsuThresholder otsuThresholder = new OtsuThresholder();

                //convert to pix
                Pix pixs = ReadFile.readBitmap(myBitmap);

                //get threshold value
                int thresh = otsuThresholder.doThreshold(pixs.getData());

                //result
                Pix bw = GrayQuant.pixThresholdToBinary(pixs, thresh + 20);

                Bitmap x = WriteFile.writeBitmap(bw);

                SaveImage(x);
            }
        }

    }

    /**
     * Writes the bitmap as logo_5.jpg under the app's external files folder and reloads the logo
     * view from it. Creating the folder first lets the first save succeed on a fresh install.
     */
    private void SaveImage(Bitmap finalBitmap) {

        final File root = new File(getExternalFilesDir(null), "/printerbluetooth");
        if(!root.exists()) {
            root.mkdirs();
        }
        final File logoFile = new File(root, "logo_5.jpg");

        // The old file is deleted first so the new one is written from scratch under the same name
        // that onCreate and the switch listener load.
        if (logoFile.exists()) {
            logoFile.delete();
        }

        try {
            // JPEG at quality 100. Any write error is caught below and the view is not reloaded,
            // so the previous logo stays on screen.
            FileOutputStream out = new FileOutputStream(logoFile);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            String path = root + "/logo_5.jpg";
            // Caches are skipped for the same reason as in onCreate: the path does not change
            // between saves.
            Glide.with(con).load(path)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(logo);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first picked file is used, which matches the single-pick EasyImage setting. An
     * empty list would make get(0) throw.
     */
    private void onPhotosReturned(List<File> returnedPhotos) {
        String path = returnedPhotos.get(0).getPath();

        // The crop activity returns through onActivityResult with
        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(Uri.fromFile(new File(path))).start(this);
    }


    /*********************************
     * EVENT KEY
     ******************************/
    @Override
    public void onBackPressed() {
        // Back saves the working list, so a template loaded but not otherwise changed is kept as
        // the current layout too.
        sharedPrefManager.saveSPString("spCus", json);
        finish();
    }

    /**
     * Sets the footer preview label to the bundled receipt font at 12 dp, given in pixels. For
     * example, 12 × 2.625 = 31.5 px. A missing font asset makes createFromAsset throw.
     */
    void styleFooter(){
        float density = con.getResources().getDisplayMetrics().density;
        float textSize = 12f * density;

        Typeface typeface = Typeface.createFromAsset(con.getAssets(), "fonts/struk2.ttf");
        l62.setTypeface(typeface);
        l62.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /** Called when leaving the activity. */
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /** Called when returning to the activity. */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy() {
        // The ad view is released and the USB receiver unregistered only if each was set up. The
        // flag guards unregisterReceiver, which throws for a receiver that is not registered.
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (usbReceiverRegistered) {
            unregisterReceiver(usbReceiver);
        }
        super.onDestroy();
    }

    /**
     * Lets the user pick a transport. Each choice builds the same print job through
     * getAsyncEscPosPrinter and differs only in the connection passed in.
     */
    private void showPrintMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Print10Activity.this);
        builder.setItems(printOptions, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                if(which == 0) {
                    browseBluetoothDevice();
                } else if(which == 1) {
                    printWifi();
                } else {
                    printUsb();
                }
            }
        });
        builder.show();
    }

    /**
     * Asks for printer IP and port, prefilled from prefs, then prints over TCP. The key listeners
     * allow only digits and dots for the IP and digits for the port, but the format itself is not
     * checked.
     */
    void printWifi() {
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(con);
        mDialogBuilder.setTitle("Lan/Wifi");

        // Dialog spacing in pixels: 21 dp outer padding and 8 dp gaps, with the port box fixed at
        // 90 dp wide next to the stretching IP box.
        float pp = con.getResources().getDisplayMetrics().density;
        final int p = (int) (21 * pp);
        final int p8 = (int) (8 * pp);

        final TextInputLayout inputLayout = new TextInputLayout(con);
        inputLayout.setPadding(0, 0, 0,  0);

        final TextInputLayout inputLayout2 = new TextInputLayout(con);
        inputLayout2.setPadding(0, 0, 0,  0);

        final LinearLayout in = new LinearLayout(con);
        final LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        in.setLayoutParams(params1);
        in.setOrientation(LinearLayout.VERTICAL);
        in.setPadding(0, 0, p8,  0);

        final LinearLayout in2 = new LinearLayout(con);
        final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams((int) (90 * pp), ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
        in2.setLayoutParams(params2);
        in2.setOrientation(LinearLayout.VERTICAL);
        in2.setPadding(p8, 0, 0,  0);

        final LinearLayout a = new LinearLayout(con);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
        a.setLayoutParams(params);
        a.setOrientation(LinearLayout.HORIZONTAL);
        a.setPadding(0, p, 0,  0);

        final LinearLayout line = new LinearLayout(con);
        line.setOrientation(LinearLayout.VERTICAL);
        line.setPadding(p, 0, p,  p);

        final EditText input = new EditText(con);
        input.setHint("IP address");
        input.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        input.setText(sharedPrefManager.getSpIp());

        final EditText input2 = new EditText(con);
        input2.setHint("Port");
        input2.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        input2.setText(sharedPrefManager.getSpPort());

        inputLayout.addView(input);
        in.addView(inputLayout);
        a.addView(in);
        inputLayout2.addView(input2);
        in2.addView(inputLayout2);
        a.addView(in2);
        line.addView(a);
        mDialogBuilder.setView(line);

        mDialogBuilder.setPositiveButton("PRINT",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        final String ip = input.getText().toString().trim();
                        final String port = input2.getText().toString().trim();

                        // Both fields must be non-empty after trimming. Otherwise a toast is shown
                        // and a fresh dialog is opened, so the values typed are lost.
                        if (!ip.equals("") && !port.equals("")) {
                            try {
                                // The values are saved before the port is parsed, so a port that
                                // fails parsing is still stored and shown the next time.
                                sharedPrefManager.saveSPString("spIp", ip);
                                sharedPrefManager.saveSPString("spPort", port);

                                // Printing runs as an async task. Success and failure are only
                                // logged, so the user gets no on-screen result.
                                new AsyncTcpEscPosPrint(
                                        con,
                                        new AsyncEscPosPrint.OnPrintFinished() {
                                            @Override
                                            public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                                                Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                                            }

                                            @Override
                                            public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                                                Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                                            }
                                        }
                                ).execute(getAsyncEscPosPrinter(new TcpConnection(ip, Integer.parseInt(port))));
                            } catch (NumberFormatException e) {
                                // parseInt fails on digit strings too long for an int, e.g.
                                // "99999999999", and this dialog is shown instead of printing.
                                new AlertDialog.Builder(con)
                                        .setTitle("Invalid TCP port address")
                                        .setMessage("Port field must be a number.")
                                        .show();
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Wajib di isi ...", Toast.LENGTH_SHORT).show();
                            printWifi();
                        }
                    }
                }
        );

        mDialogBuilder.setNegativeButton("CLOSE",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
        );

        mDialogBuilder.show();
    }

    // GS v 0 raster bit image header followed by room for the image data
    public static byte[] initImageCommand(int width, int height) {
        // width is in bytes per row and height in dots, each split into low and high bytes. For
        // example, 72 bytes by 300 dots gives xL = 72, xH = 0, yL = 44, yH = 1, and an array of 72
        // × 300 + 8 = 21608 bytes.
        int x = width / 256;
        int y = height / 256;
        int m = width - (x * 256);
        int n = height - (y * 256);
        // Only the 8 header bytes are filled here. The caller writes the raster data starting at
        // index 8.
        byte[] com = new byte[width * height + 8];
        byte[] fh = new byte[]{0x1d, 0x76, 0x30, 0x00,
                (byte) m,
                (byte) x,
                (byte) n,
                (byte) y
        };
        System.arraycopy(fh, 0, com, 0, 8);
        return com;
    }

    /**
     * Packs a bitmap into raster bytes, eight pixels per byte, leftmost pixel in the highest bit,
     * rows top to bottom. Each row takes ceil(w / 8) bytes, so the total matches the size
     * initImageCommand allocates.
     */
    public static byte[] bitmapToBytes(Bitmap b) {
        int w = b.getWidth();
        int h = b.getHeight();
        // For example, w = 576 gives 72 bytes per row, and w = 10 gives 2, with the last six bits
        // of each row's second byte left as padding.
        int widthBytes = (int) Math.ceil(w / 8f);
        // A pixel prints white only if red, green and blue all exceed 160. For example, (200, 200,
        // 150) has blue at or below 160 and so prints black.
        int p = 160;
        byte[] result = initImageCommand(widthBytes, h);
        // Data starts after the 8-byte header, and index advances once per byte, ending at width ×
        // height + 8.
        int index = 8;
        for (int i = 0; i < h; i++) {
            // j moves in steps of 8 and each step yields exactly one byte, which keeps index in
            // step with the rows.
            for (int j = 0; j < w; ) {
                StringBuilder data = new StringBuilder();
                for (int k = 0; k < 8; k++) {
                    // Past the right edge, the padding bits are 0 so they print white.
                    if (j+k<w) {
                        int color = b.getPixel(j+k, i);
                        int r = (color >> 16) & 0xff;
                        int g = (color >> 8) & 0xff;
                        int b2 = color & 0xff;
                        // if color close to white，bit='0', else bit='1'
                        if (r > p && g > p && b2 > p) {
                            data.append("0");
                        } else {
                            data.append("1");
                        }
                    } else {
                        data.append("0");
                    }
                }
                // The 8-character bit string is read as base 2. For example, "10000000" is 128,
                // which byteValue stores as -128, the same bit pattern.
                result[index] = Integer.valueOf(data.toString(), 2).byteValue();
                j += 8;
                index++;
            }
        }
        return result;
    }

    /**
     * Scales to a target width and keeps the aspect ratio, truncating the height. The bitmap is
     * returned as is if it already has that width.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
        if (bm.getWidth() != newWidth) {
            int width = bm.getWidth();
            int height = bm.getHeight();
            float ratio = ((float) newWidth) / width;

            // For example, 300 × 150 scaled to 576 gives ratio 1.92 and height 288.
            int newHeight = (int) (height * ratio);

            bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
        }
        return bm;
    }

    /**
     * Builds the print job from the current state. The optional logo comes first as a raster
     * image, then one line per entry in rows, then an optional footer. The connection is passed
     * through unchanged, and null is passed on as given.
     */
    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection) {

        Bitmap bitmapLogo = null;

        // The logo goes into the job only while the logo switch is on. It is taken from what the
        // screen shows, not from the saved file.
        if(onof.isChecked()) {
            final LinearLayout logoFrame = findViewById(R.id.gj);

            // The frame is drawn at its current on-screen size, so it must be laid out.
            // createBitmap rejects a width or height of 0.
            int h = logoFrame.getHeight();
            int w = logoFrame.getWidth();

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            logoFrame.draw(canvas);

            // printerWidthDots (576) is the printable width in dots, so the captured view is scaled to the full
            // paper width before it is packed into bits.
            bitmapLogo = getResizedBitmap(bitmap, printerWidthDots);
        }

        // Printer geometry: 203 dpi, 72 mm printable width (printerWidthMM) and 48 characters per
        // line (printerNbrCharactersPerLine), matching the 576-dot width set in onCreate.
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, 203, printerWidthMM, printerNbrCharactersPerLine );

        // The job is built in the text markup of the ESC/POS library: [C] or [L] for alignment,
        // <b> for bold, <font size=...> for size and <img> for hex raster data, one entry per
        // line.
        String pp = "";
        if(bitmapLogo != null) {
            // The logo is centred and sent as hex of the raster command bytes built by
            // bitmapToBytes.
            pp += "[C]<img>" + PrinterTextParserImg.bytesToHexadecimalString(bitmapToBytes(bitmapLogo)) + "</img>\n";
        }

        // Rows come from the last loadData, so the printed text matches the list on screen.
        for (DataKasir jab : rows) {
            if (jab.getCenter()) {
                pp += "[C]";
            } else {
                pp += "[L]";
            }

            // When several size flags are set, the chain picks wide, then tall, then big, then
            // normal. The dialogs keep at most one of them set, but stored rows could carry more.
            if (jab.getTebal()) {
                pp += "<b>";
                if (jab.getWide()) {
                    pp += "<font size='wide'>" + jab.getNama() + "</font>";
                } else if (jab.getScale()) {
                    pp += "<font size='tall'>" + jab.getNama() + "</font>";
                } else if (jab.getFontb()) {
                    pp += "<font size='big'>" + jab.getNama() + "</font>";
                } else {
                    pp += "<font size='normal'>" + jab.getNama() + "</font>";
                }
                pp += "</b>";
            } else {
                if (jab.getWide()) {
                    pp += "<font size='wide'>" + jab.getNama() + "</font>";
                } else if (jab.getScale()) {
                    pp += "<font size='tall'>" + jab.getNama() + "</font>";
                } else if (jab.getFontb()) {
                    pp += "<font size='big'>" + jab.getNama() + "</font>";
                } else {
                    pp += "<font size='normal'>" + jab.getNama() + "</font>";
                }
            }

            pp += "\n";
        }

        // The footer is a fixed centred line added after the rows whenever sudah is false.
        if(!sudah) {
            pp +="[C]POWERED BY EXAMPLE STUDIO\n";
        }

        return printer.addTextToPrint(pp);
    }

    // USB printer
    public void printUsb() {
        // Uses the first USB printer that is connected. Printing waits for the user's answer to
        // the permission request, which comes back to usbReceiver.
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);

        // With no USB printer or no USB service, a dialog is shown and no permission is requested.
        if (usbConnection == null || usbManager == null) {
            new AlertDialog.Builder(this)
                    .setTitle("USB Connection")
                    .setMessage("No USB printer found.")
                    .show();
            return;
        }

        // FLAG_MUTABLE is required from API 31 so that the system can add the device and grant
        // extras to the broadcast. Below API 31, 0 keeps the default. The intent names this
        // package, so only this app's receiver gets it.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The receiver is registered on the first call and unregistered in onDestroy.
        if (!usbReceiverRegistered) {
            this.registerReceiver(this.usbReceiver, filter);
            usbReceiverRegistered = true;
        }
        // The system replies with a broadcast on ACTION_USB_PERMISSION carrying the device and
        // whether access was granted.
        usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
    }

    /**
     * True once usbReceiver is registered. It prevents registering twice on repeated USB prints
     * and tells onDestroy whether to unregister.
     */
    private boolean usbReceiverRegistered;

    /**
     * Handles the USB permission reply. It prints only when access was granted and the device is
     * present in the intent, so a denial quietly ends the attempt.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // The lock is this receiver object, which serialises handling of replies on that
                // one instance.
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Missing permission extras count as a denial.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbManager != null && usbDevice != null) {
                            new AsyncUsbEscPosPrint(
                                    context,
                                    new AsyncEscPosPrint.OnPrintFinished() {
                                        @Override
                                        public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                                            Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                                        }

                                        @Override
                                        public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                                            Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                                        }
                                    }
                            ).execute(getAsyncEscPosPrinter(new UsbConnection(usbManager, usbDevice)));
                        }
                    }
                }
            }
        }
    };

    /**
     * On a grant for any of the four Bluetooth request codes, the check runs again with the stored
     * callback. The next missing permission is then requested, or the callback runs once none is
     * missing. A denial ends the chain and the callback never runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && (requestCode == PERMISSION_BLUETOOTH || requestCode == PERMISSION_BLUETOOTH_ADMIN || requestCode == PERMISSION_BLUETOOTH_CONNECT || requestCode == PERMISSION_BLUETOOTH_SCAN)) {
            this.checkBluetoothPermissions(this.onBluetoothPermissionsGranted);
        }
    }

    /**
     * Requests at most one missing permission per call, in a fixed order. Below API 31 it needs
     * BLUETOOTH and then BLUETOOTH_ADMIN; from API 31 it needs BLUETOOTH_CONNECT and then
     * BLUETOOTH_SCAN. For example, on API 33 with CONNECT already granted, it asks for SCAN with
     * code 4, and the next pass runs the callback.
     */
    public void checkBluetoothPermissions(Print10Activity.OnBluetoothPermissionsGranted onBluetoothPermissionsGranted) {
        this.onBluetoothPermissionsGranted = onBluetoothPermissionsGranted;
        if (Build.VERSION.SDK_INT < 31 && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH"}, PERMISSION_BLUETOOTH);
        } else if (Build.VERSION.SDK_INT < 31 && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_ADMIN") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_ADMIN"}, PERMISSION_BLUETOOTH_ADMIN);
        } else if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_CONNECT"}, PERMISSION_BLUETOOTH_CONNECT);
        } else if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_SCAN"}, PERMISSION_BLUETOOTH_SCAN);
        } else {
            // Reached only when both permissions for this API level are held, so the callback runs
            // at once without a round trip.
            this.onBluetoothPermissionsGranted.onPermissionsGranted();
        }

    }

    /**
     * Lists paired Bluetooth printers after the permission check and prints to the chosen one. A
     * null list from the library shows no dialog.
     */
    public void browseBluetoothDevice() {
        this.checkBluetoothPermissions(() -> {
            BluetoothConnection[] bluetoothDevicesList = (new BluetoothPrintersConnections()).getList();
            if (bluetoothDevicesList != null) {
                // The list gets one extra slot: index 0 is "Default printer" and device k sits at
                // index k + 1.
                String[] items = new String[bluetoothDevicesList.length + 1];
                items[0] = "Default printer";
                int i = 0;
                BluetoothConnection[] devices = bluetoothDevicesList;
                int deviceCount = bluetoothDevicesList.length;

                for(int k = 0; k < deviceCount; ++k) {
                    BluetoothConnection device = devices[k];
                    items[++i] = device.getDevice().getName();
                }

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(con);
                alertDialog.setTitle("Bluetooth printer selection");
                alertDialog.setItems(items, (dialogInterface, i1) -> {
                    // This undoes the offset. For example, choosing item 2 selects device 1, and
                    // choosing item 0 gives -1, meaning no specific device.
                    int index = i1 - 1;
                    if (index == -1) {
                        selectedDevice = null;
                    } else {
                        selectedDevice = bluetoothDevicesList[index];
                    }

                    printBluetooth();
                });
                AlertDialog alert = alertDialog.create();
                // Touching outside does not dismiss the list, but back still can.
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }

        });
    }

    /**
     * Checks permissions again, because this method can be called on its own, then prints with
     * selectedDevice. The job is built only when the callback runs, so it uses the rows and logo
     * as they are at that moment.
     */
    public void printBluetooth() {
        this.checkBluetoothPermissions(() -> new AsyncBluetoothEscPosPrint(
                this,
                new AsyncEscPosPrint.OnPrintFinished() {
                    @Override
                    public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                        Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                    }

                    @Override
                    public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                        Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                    }
                }
        ).execute(this.getAsyncEscPosPrinter(this.selectedDevice)));
    }
}
