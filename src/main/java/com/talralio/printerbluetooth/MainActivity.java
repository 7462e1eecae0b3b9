/*
 * Edits a receipt layout that is held as a JSON array of text rows in the json string, shows it in
 * a RecyclerView below an optional logo, and turns the rendered views into bitmaps for printing or
 * sharing. Each row edit, template load and slider change works the same way: parse json, change
 * it, write it back, clear the adapter and call loadData to rebuild the list. Printing starts at
 * showPrintMenu. The ESC/POS jobs over Bluetooth, TCP or USB first need choosePaperWidth to set
 * the printer size fields. Printama, the system print service and PrintActivity take the rendered
 * bitmap directly. Saved templates, the working rows and the last TCP address are stored through
 * SharedPrefManager.
 */
package com.talralio.printerbluetooth;

import android.Manifest;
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
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anggastudio.printama.Printama;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.dantsu.escposprinter.connection.tcp.TcpConnection;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.talralio.printerbluetooth.model.DataKasir;
import com.talralio.printerbluetooth.model.Kasir;
import com.talralio.printerbluetooth.model.KasirAdapter;
import com.talralio.printerbluetooth.pos.AsyncBluetoothEscPosPrint;
import com.talralio.printerbluetooth.pos.AsyncEscPosPrint;
import com.talralio.printerbluetooth.pos.AsyncEscPosPrinter;
import com.talralio.printerbluetooth.pos.AsyncTcpEscPosPrint;
import com.talralio.printerbluetooth.pos.AsyncUsbEscPosPrint;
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
import com.labters.documentscanner.ImageCropActivity;
import com.labters.documentscanner.helpers.ScannerConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Deprecation warnings are turned off for the whole class, which covers calls such as
 * getDefaultDisplay, startActivityForResult, getColor and onBackPressed.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
    /**
     * The PendingIntent and IntentFilter built in printUsb use this action string, and usbReceiver
     * checks for it. All three must agree, or the USB permission answer never reaches the print
     * code.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * These are the request codes that checkBluetoothPermissions passes to requestPermissions.
     * onRequestPermissionsResult treats a result as Bluetooth-related only when it carries one of
     * these four values.
     */
    public static final int PERMISSION_BLUETOOTH = 0x01;
    public static final int PERMISSION_BLUETOOTH_ADMIN = 0x02;
    public static final int PERMISSION_BLUETOOTH_CONNECT = 0x03;
    public static final int PERMISSION_BLUETOOTH_SCAN = 0x04;


    /**
     * printerNbrCharactersPerLine, printerWidthMM and printerWidthDots are set by choosePaperWidth
     * before any ESC/POS print starts. getAsyncEscPosPrinter reads all three.
     */
    int printerNbrCharactersPerLine;
    float printerWidthMM;
    int printerWidthDots;
   /**
    * Request code for the plain MediaStore pick that starts when EasyImage reports an error.
    * onActivityResult matches it and decodes the picked picture into the logo.
    */
   int REQUEST_TAKE_GALLERY =1990;

   Activity mActivity;
    Context con;
    /**
     * Working copy of the receipt rows, stored as a serialized JSON array. onCreate loads it from
     * preferences, and only the on-screen back button and onBackPressed save it back. Every
     * editing path replaces the whole string and then rebuilds the adapter from it.
     */
    String json;
  private KasirAdapter adapter;
    /**
     * Rows last produced by loadData through Gson. The list is replaced on every rebuild, so it
     * never holds anything that is not already in json.
     */
    private List<DataKasir> rows = new ArrayList<>();
    TextView b_back;
    ImageButton b_print,b_share,b_save,b_lis;
     /**
      * shot is drawn for sharing and for system printing. cetak is drawn for the ESC/POS, Printama
      * and PrintActivity routes. ukl holds the logo sliders and is shown or hidden together with
      * the logo.
      */
     LinearLayout shot,cetak, ukl;
  /**
   * fs sets font size, ls sets line spacing, ut sets logo alignment and uk sets logo width. Each
   * is applied only when the user releases the slider.
   */
  private   SeekBar ls,fs,ut,uk;

   /**
    * Mirrors the "ff" switch. New rows from insertRow take their "font" value from here.
    */
   boolean font =false;
    /**
     * Values that edit and insertRow share with their dialog switches. spacing follows the ls
     * slider. bold, center and scale are loaded or reset when a dialog opens and are then changed
     * by its switches.
     */
    Float spacing =0.0F;
    boolean bold;
    boolean center =false;
    boolean scale =false;

    /**
     * Font size used for new rows, starting at 16. onStopTrackingTouch sets it to fs progress plus
     * 10, so the initial fs progress of 6 also gives 16.
     */
    Float size =16.0F;
    ImageView logo;
    SharedPrefManager sharedPrefManager;
    /**
     * A single params object is reused for every logo alignment and width change. Because of this,
     * a gravity set through ut survives a later width change through uk, and the reverse.
     */
    LinearLayout.LayoutParams logoParams;

     /**
      * Labels for the dialogs. The order of printOptions and rowActions is tied to the index
      * checks in showPrintMenu and showRowMenu. loadFormat rebuilds templateNames from storage.
      */
     private String[] templateActions, paperWidths, printOptions, templateNames, rowActions;
    /**
     * The chosen Bluetooth printer, or null when "Default printer" is picked.
     * browseBluetoothDevice sets it, and printBluetooth hands it to getAsyncEscPosPrinter.
     */
    private BluetoothConnection selectedDevice;

    /**
     * Builds the screen in this order: restore json and template names, wire the buttons, sliders,
     * switches and list, load the logo, fill the list, then set the receipt width. The adapter is
     * created before any listener or loadData call can use it.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Installs a VM policy built with no checks enabled, so no StrictMode VM checks apply to
        // the process from here on.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Starts the Mobile Ads SDK. The completion callback is empty, so loading the banner does
        // not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        adContainerView = findViewById(R.id.ad_view_container);
        // Posted so that loadBanner runs after the container has been laid out. getAdSize can then
        // read the container's real width instead of zero.
        adContainerView.post(new Runnable() {
            @Override
            public void run() {
                loadBanner();
            }
        });
        mActivity =this;
        con =this;
        templateActions = new String[]{"Choose", "Delete"};
        paperWidths = new String[]{"58 mm", "80 mm"};
        sharedPrefManager = new SharedPrefManager(MainActivity.this);
        // json comes from the saved working copy. loadFormat fills templateNames now so that the
        // template list works before anything new is saved.
        json= sharedPrefManager.getSpTxt();
        loadFormat();

        b_back=findViewById(R.id.back);
        b_print=findViewById(R.id.print);
        b_share=findViewById(R.id.share);
        b_save=findViewById(R.id.save);
        b_lis=findViewById(R.id.lis);

        b_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Saves the working copy before closing, the same as onBackPressed. Edits are not
              // stored anywhere else until one of these two runs.
              sharedPrefManager.saveSPString("spTxt", json);
                finish();
            }
        });
        b_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 showPrintMenu();
            }
        });
        b_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              shareReceipt();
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
        ukl=  findViewById(R.id.ukl);
        ut =findViewById(R.id.ut);
        uk =findViewById(R.id.uk);
        // 310 matches the 310dp receipt width set in fixReceiptWidth. At full progress the logo is made
        // MATCH_PARENT wide (see onStopTrackingTouch).
        uk.setMax(310);
        uk.setProgress(310);
        // Progress 0 matches the START gravity that onStopTrackingTouch applies for ut, and the
        // MATCH_PARENT width below matches uk at full progress. Slider positions and the logo
        // therefore agree at launch.
        ut.setProgress(0);
        ut.setOnSeekBarChangeListener( this);
        uk.setOnSeekBarChangeListener( this);
        logoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Picked and taken photos stay in the app's own folder and are not copied to the
            // public gallery. Multiple picks are turned off because onPhotosReturned reads only
            // the first file.
            EasyImage.configuration(this)
                    .setImagesFolderName("printstudio")
                    .setCopyTakenPhotosToPublicGalleryAppFolder(false)
                    .setCopyPickedImagesToPublicGalleryAppFolder(false)
                    .setAllowMultiplePickInGallery(false);
         // Index order matters. showPrintMenu sends 0 to Printama, 4 to the system print service and
         // 5 to openPrintActivity. The rest (1, 2, 3) go to choosePaperWidth, which maps 1 to
         // Bluetooth, 2 to LAN/Wifi and 3 to USB.
         printOptions = new String[]{"Bluetooth 1","Bluetooth 2", "Lan/Wifi","USB","PDF","Thickness"};
         rowActions = new String[]{"Edit", "Insert above","Insert below","Remove"};

                shot =findViewById(R.id.shot);
                cetak =findViewById(R.id.cetak);
                logo = findViewById(R.id.logo);

            final Switch lon =findViewById(R.id.ff);
             final Switch ukon =findViewById(R.id.onof);
             fs =findViewById(R.id.fs);
             ls =findViewById(R.id.ls);
             // fs starts at 6, which gives size 16 through progress plus 10. ls starts at 5, which
             // gives spacing 0 through progress minus 5. Both match the field defaults.
             fs.setProgress(6);
             fs.setOnSeekBarChangeListener(this);
             ls.setProgress(5);
             ls.setOnSeekBarChangeListener(this);
 adapter = new KasirAdapter(this);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView rcv = findViewById(R.id.rcv);
        rcv.setLayoutManager(llm);
        rcv.setItemAnimator(new DefaultItemAnimator());
        rcv.setAdapter(adapter);


        // A tap opens the row menu for that adapter position. The position is used directly as an
        // index into the json array, so the adapter must list rows in json order, as loadData
        // supplies them.
        rcv.addOnItemTouchListener(new RecyclerTouchListener(this, rcv, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {

             showRowMenu(position);
            }

            @Override
            public void onLongClick(View view, int position) {


            }
        }));
        // A logo saved by SaveImage is shown in place of the bundled drawable. Glide's disk and
        // memory caches are skipped so that a file replaced at the same path is read again instead
        // of being served from cache.
        File f   = new File(getExternalFilesDir(null), "/printerbluetooth/logo.jpg");
        if(f.exists()){
            Glide.with(con).load(f.toString()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);}
        else{
            Glide.with(con).load(R.drawable.logo).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);}
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the gallery picker. The result arrives in onActivityResult, goes to
                // onPhotosReturned for cropping, and only the cropped bitmap reaches SaveImage.
                EasyImage.openGallery(MainActivity.this,0);
            }
        });



             // Writes the font flag into every existing row and also keeps it in the field, so
             // rows that insertRow adds later get the same value.
             lon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                 @Override
                 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                     font = isChecked;

                     try {
                         JSONArray jsonArray = new JSONArray(json);

                         for (int i = 0; i < jsonArray.length(); i++) {
                             JSONObject jsonObject = jsonArray.getJSONObject(i);
                             jsonObject.put("font", font);

                         }
                         json = jsonArray.toString();
                         // The adapter is cleared first because loadData only appends. Without the
                         // clear, the old rows would stay on screen followed by the new ones.
                         // Every rebuild below follows the same pattern.
                         adapter.clear();
                         loadData();

                     } catch (JSONException e) {
                         e.printStackTrace();
                     }
                 }

             });
             // Shows or hides the logo along with its sliders. On show, the image is reloaded from
             // the saved file or the drawable, so a logo replaced while hidden is displayed.
             ukon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                 @Override
                 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                     if(isChecked){
                         ukl.setVisibility(View.VISIBLE);
                         logo.setVisibility(View.VISIBLE);
                         File f   = new File(getExternalFilesDir(null), "/printerbluetooth/logo.jpg");
                         if(f.exists()){
                             Glide.with(con).load(f.toString()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);}
                         else{
                             Glide.with(con).load(R.drawable.logo).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);}
                     }else{
                         ukl.setVisibility(View.GONE);
                         logo.setVisibility(View.GONE);}

                 } });

        // First fill of the list from json. cetak is then given a set width of 310dp so that the
        // rendered receipt does not depend on screen size.
        loadData();
            fixReceiptWidth();
        // ImageCropActivity reads its colours and labels from static fields, so they must be set
        // before onPhotosReturned can start it. The logo can only be tapped after onCreate ends,
        // which guarantees this.
        ScannerConstants.progressColor="#EF6C00";
        ScannerConstants.backColor="#36495e";
        ScannerConstants.backText="BACK";
        ScannerConstants.cropColor="#EF6C00";
        ScannerConstants.cropText="CROP";
    }

    private AdView mAdView;
    private FrameLayout adContainerView;

    /**
     * Creates a new AdView on every call and replaces whatever is in the container. The extras
     * bundle asks the AdMob adapter for a collapsible banner anchored at the bottom.
     */
    private void loadBanner() {
        mAdView = new AdView(this);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);
        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);
        Bundle extras = new Bundle();
        extras.putString("collapsible", "bottom");

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        mAdView.loadAd(adRequest);
    }
    /**
     * Converts the container width from pixels to dp to get an adaptive banner size. If the
     * container has not been laid out yet its width is 0, and the full screen width is used
     * instead. For example, 1080 px at density 2.625 gives an ad width of 411 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainerView.getWidth();

        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    /**
     * Sets the three printer size fields from the chosen paper, then starts the route given by go.
     * For 58 mm the values are 48 mm printable, 32 characters and 384 dots; for 80 mm they are 72
     * mm, 42 characters and 576 dots. 384 dots over 48 mm is 8 dots per mm, which matches the 203
     * dpi that getAsyncEscPosPrinter uses (203 / 25.4 ≈ 8).
     */
    private void choosePaperWidth( final int go) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(paperWidths, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

                if(i==0){
                    printerWidthMM=48;
                    printerNbrCharactersPerLine=32;
                    printerWidthDots=384;}else{
                    printerWidthMM=72;
                    printerNbrCharactersPerLine=42;
                    printerWidthDots=576;
                }

                // Any go value other than 1 or 2 ends up in printUsb. A new menu entry routed
                // through this dialog must therefore be tested before the final else.
                if(go==1){
                    browseBluetoothDevice();
                }else if(go==2){
                    printWifi();
                } else{
                    printUsb();
                }

            }
        });
        builder.show();
    }
    /**
     * Entries 0, 4 and 5 print without a paper size. Entries 1 to 3 pass through choosePaperWidth
     * first because the ESC/POS routes read the printer size fields when they build the job.
     */
    private void showPrintMenu() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(printOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                 if(i==0) {
                     showPrinterList();

                }else if(i==4) {

                    doPhotoPrint();

                }else if(i==5) {

                         openPrintActivity();

                 }else{

                   choosePaperWidth(i);
               }
            }
        });
        builder.show();

    }

    /**
     * Saves the current rows under a user-given title by appending an object with nama and data to
     * the array stored as spDbc1. The title is trimmed, and an empty title only shows a toast. A
     * duplicate title is appended as a separate entry, and such entries are told apart only by
     * position.
     */
    void saveTemplate(){

        AlertDialog.Builder builder = new AlertDialog.Builder(con);
        float density = con.getResources().getDisplayMetrics().density;
        int margin =(int)(16 * density);
        LinearLayout main = new LinearLayout(con);
            main.setOrientation(LinearLayout.VERTICAL);
        main.setPadding(margin, margin,margin, margin);
        final EditText input = new EditText(con);
        input.setHint("Title");
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        main.addView(input);
        builder.setView(main);
        builder.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = input.getText().toString().trim();

                if (title.equals("")) {
                    Toast.makeText(getApplicationContext(), "Empty ...", Toast.LENGTH_LONG).show();
                } else {


                        try {
                            JSONArray arr = new JSONArray(sharedPrefManager.getSpDbc1());
                            	// json is parsed into a JSONArray so that the template stores a
                            	// nested array rather than a quoted string. showTemplates reads it
                            	// back with getJSONArray.
                            	JSONArray arr2= new JSONArray(json);

                            JSONObject job = new JSONObject();
                            job.put("nama", title);
							job.put("data", arr2);
                            arr.put(job);
                            sharedPrefManager.saveSPString("spDbc1", arr.toString());
                            // Rebuilds templateNames so the new template shows in the list.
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
     * Fills templateNames with template names in the same order as the stored array. showTemplates relies on
     * this, because a list position is used directly as an array index.
     */
    void loadFormat(){
        // If the stored value is not a valid JSON array, the exception is only logged and
        // templateNames keeps whatever it held before.
        try {
            JSONArray arr = new JSONArray(sharedPrefManager.getSpDbc1());
            templateNames=new String[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonobj = arr.getJSONObject(i);
					templateNames[i]=jsonobj.getString("nama");
                        }}  catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * A two-step dialog: pick a template, then choose Choose or Delete. Choose copies the
     * template's data array into json and rebuilds the list without saving it to preferences.
     * Delete removes that entry from spDbc1.
     */
    private void showTemplates( ) {



        AlertDialog.Builder builder = new AlertDialog.Builder(con);
        builder.setItems(templateNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int position) {


                AlertDialog.Builder builder2 = new AlertDialog.Builder(con);
                builder2.setItems(templateActions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                              if(i==0){
                                try {
                                    // The stored array is read again here. position points at the
                                    // tapped template only while templateNames was built from this
                                    // same stored value.
                                    JSONArray arr = new JSONArray(sharedPrefManager.getSpDbc1());
                                    JSONObject obj = arr.getJSONObject(position);
									json = obj.getJSONArray("data").toString();
                                    adapter.clear();
                                    loadData();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else{

                            try {
                                JSONArray arr = new JSONArray(sharedPrefManager.getSpDbc1());
                                arr.remove(position);
                                sharedPrefManager.saveSPString("spDbc1", arr.toString());
                                // Refreshes templateNames so later positions line up with the shortened
                                // array.
                                loadFormat();
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }}  }
                });
                builder2.show();

            }
        });
        builder.show();
    }

    /**
     * Draws shot into a full-size ARGB bitmap, writes it as PNG to cache/images/image.png and
     * shares it through the app's FileProvider, granting the receiving app read access. The view
     * must already be laid out, because createBitmap throws for a zero width or height.
     */
    public void shareReceipt(){

        Bitmap bitmap = Bitmap.createBitmap(shot.getWidth(),shot.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        shot.draw(canvas);



        try {
            File cachePath = new File(getApplicationContext().getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            // The same file is written by openPrintActivity, so whichever ran last owns its contents.
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png"); // overwrites this image every time
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        File imageFile= new File(getApplicationContext().getCacheDir(), "images");
        File newFile = new File(imageFile, "image.png");
       // getUriForFile throws IllegalArgumentException unless a provider with this authority
       // exposes the cache images folder.
       Uri u2 = FileProvider.getUriForFile(getApplicationContext() ,getPackageName() +".fileprovider", newFile);
       if(u2!=null) {

   Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The MIME type is requested from the provider, which derives it from the .png
            // extension.
            shareIntent.setDataAndType(u2,getContentResolver().getType(u2));

            shareIntent.putExtra(Intent.EXTRA_STREAM,u2);
            startActivity(Intent.createChooser(shareIntent, "Choose an app"));

   }}

    /**
     * Hands the rendered shot view to the system print framework. SCALE_MODE_FIT scales the whole
     * image onto the page without cropping. The string is only the job name.
     */
    private void doPhotoPrint() {

        Bitmap bitmap = Bitmap.createBitmap(shot.getWidth(),shot.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        shot.draw(canvas);

        PrintHelper photoPrinter = new PrintHelper(con);
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
    photoPrinter.printBitmap("strukpom.jpg - test print", bitmap);
    }

    /**
     * Builds a dialog with the IP and port side by side, prefilled with the last saved values. The
     * IP field takes the remaining width (weight 1), and the port field gets a set 90dp. The key
     * listeners allow only digits and dots in the IP and only digits in the port.
     */
    void printWifi(){
        AlertDialog.Builder builder = new AlertDialog.Builder(con);
        builder.setTitle("Lan/Wifi");
        float density = con.getResources().getDisplayMetrics().density;
        int di =(int)(21 * density);
        int di2 =(int)(8 * density);
        int ww =(int)(90 * density);
        TextInputLayout ipLayout = new TextInputLayout(con);
        ipLayout.setPadding(0,0,0,0);
        TextInputLayout portLayout = new TextInputLayout(con);
        portLayout.setPadding(0,0,0,0);
        LinearLayout.LayoutParams v1lp =new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        LinearLayout.LayoutParams v2lp =new LinearLayout.LayoutParams(ww, LinearLayout.LayoutParams.WRAP_CONTENT,0.0f);
        LinearLayout v1 = new LinearLayout(con);
        v1.setLayoutParams(v1lp);
        v1.setOrientation(LinearLayout.VERTICAL);
        v1.setPadding(0,0,di2,0);
        LinearLayout v2 = new LinearLayout(con);
        v2.setLayoutParams(v2lp);
        v2.setOrientation(LinearLayout.VERTICAL);
        v2.setPadding(di2,0,0,0);
        LinearLayout.LayoutParams hlp =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,0.0f);
        LinearLayout ho = new LinearLayout(con);
        ho.setLayoutParams(hlp);
        ho.setOrientation(LinearLayout.HORIZONTAL);
        ho.setPadding(0,di,0,0);
        LinearLayout main = new LinearLayout(con);

        main.setOrientation(LinearLayout.VERTICAL);
        main.setPadding(di, 0,di, di);
        final EditText input = new EditText(con);
        input.setHint("IP address");
        input.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        input.setText(sharedPrefManager.getSpIp());
        final EditText input2 = new EditText(con);
        input2.setHint("Port");
        input2.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        input2.setText(sharedPrefManager.getSpPort());
        ipLayout.addView(input);
        v1.addView(ipLayout);
        ho.addView(v1);
        portLayout.addView(input2);
        v2.addView(portLayout);
        ho.addView(v2);
        main.addView(ho);
        builder.setView(main);
        builder.setPositiveButton("PRINT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String ip = input.getText().toString().trim();
                final String port = input2.getText().toString().trim();


                // If either field is empty, a toast is shown and the dialog is built again,
                // because the positive button has already dismissed the first one.
                if (ip.equals("")||port.equals("")){
                    Toast.makeText(getApplicationContext(),"Wajib di isi ...",Toast.LENGTH_SHORT ).show();
                    printWifi();
                } else {

                    try {

                        // The address and port are saved before connecting, so they prefill the
                        // next dialog even when printing fails.
                        sharedPrefManager.saveSPString("spIp",ip);
                        sharedPrefManager.saveSPString("spPort",port);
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
                        )
                                .execute(getAsyncEscPosPrinter(new TcpConnection(ip, Integer.parseInt(port))));
                    } catch (NumberFormatException e) {
                        new AlertDialog.Builder(con)
                                .setTitle("Invalid TCP port address")
                                .setMessage("Port field must be a number.")
                                .show();
                        e.printStackTrace();
                    }
                }

            }
        });

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });


        builder.show();
    }

    /**
     * Picks the first connected USB printer that the ESC/POS library finds and asks the system for
     * permission to use it. Printing happens later in usbReceiver. The system delivers the answer
     * as a broadcast even when permission is already held.
     */
    public void printUsb() {
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        // PendingIntents need an explicit mutability flag from Android 12 (S) on. The USB
        // permission result needs FLAG_MUTABLE so that extras can be added to it. The intent
        // names this package, so only this app's receiver gets it.
        boolean mutableUsbFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;

        if (usbConnection != null && usbManager != null) {
            // Because the request code is 0 and the intent is package-scoped, repeated calls with
            // the same values get back the same PendingIntent.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), mutableUsbFlag ? PendingIntent.FLAG_MUTABLE : 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // The receiver is registered on the first call and unregistered in onDestroy.
            if (!usbReceiverRegistered) {
                registerReceiver(usbReceiver, filter);
                usbReceiverRegistered = true;
            }
            usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
        } else {
            // Shown when no printer was found or the USB service is missing. No receiver is
            // registered in that case.
            new AlertDialog.Builder(this).setTitle("USB Connection").setMessage("No USB printer found.").show();
        }
    }

    /**
     * Records whether usbReceiver is registered, so it is registered at most once per activity and
     * onDestroy unregisters it only when needed. Unregistering a receiver that was never
     * registered throws.
     */
    private boolean usbReceiverRegistered;

    @Override
    protected void onDestroy() {
        if (usbReceiverRegistered) {
            unregisterReceiver(usbReceiver);
        }
        super.onDestroy();
    }

    /**
     * Runs when the permission answer arrives. It prints only if permission was granted and both
     * the USB manager and the device from the extras are present. A refusal ends without any
     * message.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                    if (permissionGranted && usbManager != null && usbDevice != null) {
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
    };

    /**
     * Renders the cetak layout, scales it to printerWidthDots wide and wraps it as one left-aligned
     * ESC/POS image. The 203 is the printer's dpi.
     */
    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection) {
        Bitmap bitmap = Bitmap.createBitmap(cetak.getWidth(),cetak.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        cetak.draw(canvas);
        // Scaling to printerWidthDots makes the image exactly as wide as the print head. For
        // example, at 58 mm a 930 px wide cetak becomes 384 px wide, and its height is multiplied
        // by 384 / 930.
        Bitmap vb = getResizedBitmap(bitmap,printerWidthDots);

        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, 203, printerWidthMM, printerNbrCharactersPerLine);

              return printer.addTextToPrint(


           "[L]<img>" + PrinterTextParserImg.bytesToHexadecimalString(bitmapToBytes(vb)) + "</img>\n");
    }
    // Raster image header (GS v 0) followed by room for the image data
    public static byte[] initImageCommand(int imageWidth, int imageHeight) {
        // The width in bytes and the height in rows are each split into a low byte and a high
        // byte. For example, 48 bytes wide and 300 rows gives width bytes 48, 0 and height bytes
        // 44, 1, since 300 = 1 × 256 + 44.
        int width = imageWidth / 256;
        int height = imageHeight / 256;
        byte[] commandHeader = new byte[]{0x1D, 0x76, 0x30, 0, (byte) (imageWidth - width * 256), (byte) width, (byte) (imageHeight - height * 256), (byte) height};
        // Everything after the 8-byte header stays zero for bitmapToBytes to fill, with one byte
        // for each 8 pixels of a row.
        byte[] bytes = new byte[commandHeader.length + imageWidth * imageHeight];
        System.arraycopy(commandHeader, 0, bytes, 0, commandHeader.length);

        return bytes;
    }

    /**
     * Packs each row into bytes of 8 pixels, most significant bit first, with 1 for a dark dot. A
     * pixel counts as white only when red, green and blue all exceed 160; alpha is not read. For
     * example, a 384 px row gives 48 bytes, and a 100 px row gives 13 bytes, the last holding 4
     * real pixels and 4 padding bits.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // The width in bytes is rounded up so that a partial last group still gets a byte.
        byte[] rasterImageBytes = initImageCommand((int) Math.ceil(bitmapWidth / 8f), bitmapHeight);
        // Writing starts right after the 8-byte header. startOffset moves forward once per byte
        // and ends exactly at the buffer length.
        int startOffset = 8;
        for (int y = 0; y < bitmapHeight; y++) {
            for (int x = 0; x < bitmapWidth; x += 8) {
                StringBuilder binaryString = new StringBuilder();
                for (int bit = 0; bit < 8; bit++) {
                    if ((x + bit) < bitmapWidth) {
                        int pixel = bitmap.getPixel(x + bit, y);
                        int red = (pixel >> 16) & 0xFF;
                        int green = (pixel >> 8) & 0xFF;
                        int blue = pixel & 0xFF;
                        boolean isWhite = red > 160 && green > 160 && blue > 160;
                        binaryString.append(isWhite ? "0" : "1");
                    } else {

                        // Bits past the right edge are padding and print as white.
                        binaryString.append("0");
                    }
                }
                // Parsing the 8-character binary string gives 0 to 255, and the byte cast keeps
                // the bit pattern. For example, "11110000" becomes 240, stored as the byte −16.
                rasterImageBytes[startOffset++] = (byte) Integer.parseInt(binaryString.toString(), 2);
            }
        }
        return rasterImageBytes;
    }


    /**
     * Wraps the json array as an object with a data key so Gson can map it onto Kasir and its list
     * of DataKasir rows, then appends those rows to the adapter. It never clears the adapter
     * itself, so callers that rebuild the list clear it first.
     */
    void loadData(){
        try {
            JSONArray arr = new JSONArray(json);
            JSONObject v2 = new JSONObject();
            v2.put("data", arr);

            Gson gson = new Gson();
            Kasir kasir = gson.fromJson(v2.toString(), Kasir.class);
            rows = kasir.getData();
            adapter.addAll(rows);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Row menu for position x. "Insert below" calls insertRow with x + 1. "Remove" deletes the row
     * and rebuilds the list.
     */
    private void showRowMenu(final int x) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(rowActions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

                if(i==0){
                    edit(x);
                }else if(i==1) {
                    insertRow(x);
                }else if(i==2) {
                    insertRow(x+1);
                }else{
                    // Remove edits json directly without asking for confirmation, and the list is
                    // rebuilt from the shorter array.
                    try {
                        JSONArray arr = new JSONArray(json);
                        arr.remove(x);
                        json = arr.toString();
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
         * Opens a dialog filled from row x: the text from nama, and the Bold, Center and Tall
         * switches from tebal, center and scale. The switches write straight into the shared bold,
         * center and scale fields, and UPDATE copies those into the row. The row's size, space and
         * font are left as they are. A missing key makes getBoolean throw, which is only logged,
         * so no dialog appears.
         */
        void edit(final int x){

            try {
                JSONArray arr = new JSONArray(json);
                JSONObject jsonObject=arr.getJSONObject(x);
                AlertDialog.Builder builder = new AlertDialog.Builder(con);
                float density = con.getResources().getDisplayMetrics().density;
                int margin =(int)(16 * density);
                LinearLayout main = new LinearLayout(con);
                main.setOrientation(LinearLayout.VERTICAL);
                main.setPadding(margin, 0,margin, 0);
                LinearLayout ho = new LinearLayout(con);
                ho.setOrientation(LinearLayout.HORIZONTAL);
                ho.setPadding(0,margin/2,0,0);
                TextView t1=new TextView(con);
                t1.setTextColor(getResources().getColor(R.color.abu));
                t1.setText("Text");
                t1.setPadding(0,margin,0,0);
                final EditText input = new EditText(con);
                input.setHint("Text");
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setSingleLine(false);
                input.setText(jsonObject.getString("nama"));
                final Switch bb =new Switch(con);
                bb.setPadding(margin/2,0,0,0);
                bold=jsonObject.getBoolean("tebal");
                bb.setChecked(bold);
                bb.setText("Bold");
                bb.setTextColor(getResources().getColor(R.color.abu));
                final Switch cc =new Switch(con);
                center=jsonObject.getBoolean("center");
                cc.setChecked(center);
                cc.setText("Center");
                cc.setTextColor(getResources().getColor(R.color.abu));
                final Switch td =new Switch(con);
                td.setPadding(margin/2,0,0,0);
                scale=jsonObject.getBoolean("scale");
                td.setChecked(scale);
                td.setText("Tall");
                td.setTextColor(getResources().getColor(R.color.abu));
                main.addView(t1);
                main.addView(input);
                ho.addView(cc);
                ho.addView(bb);
                ho.addView(td);

                main.addView(ho);
                builder.setView(main);
                bb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        bold =isChecked;
                    }

                });
                cc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        center =isChecked;
                    }

                });
                td.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        scale =isChecked;
                    }

                });

                builder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = input.getText().toString().trim();

                        try {
                            // The row is written into a freshly parsed copy of json at the moment
                            // UPDATE is pressed. An empty trimmed text is stored as is, giving an
                            // empty row.
                            JSONArray arr = new JSONArray(json);
                            arr.getJSONObject(x).put("nama",title);
                            arr.getJSONObject(x).put("tebal",bold);
                            arr.getJSONObject(x).put("scale",scale);
                            arr.getJSONObject(x).put("center",center);
                            json = arr.toString();
                            adapter.clear();
                            loadData();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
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
     * Opens the same editor as edit, but with empty text and all switches off. INSERT places a new
     * row at index x. The row takes size, spacing and font from the activity fields, so it matches
     * rows already changed by the sliders and the font switch.
     */
    void insertRow(final int x){

        AlertDialog.Builder builder = new AlertDialog.Builder(con);
        float density = con.getResources().getDisplayMetrics().density;
        int margin =(int)(16 * density);
        LinearLayout main = new LinearLayout(con);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setPadding(margin, 0,margin, 0);
        LinearLayout ho = new LinearLayout(con);
        ho.setOrientation(LinearLayout.HORIZONTAL);
        ho.setPadding(0,margin/2,0,0);
        TextView t1=new TextView(con);
        t1.setTextColor(getResources().getColor(R.color.abu));
        t1.setText("Text");
        t1.setPadding(0,margin,0,0);
        final EditText input = new EditText(con);
        input.setHint("Text");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(false);
        bold =false;
        final Switch bb =new Switch(con);
        bb.setPadding(margin/2,0,0,0);
        bb.setChecked(bold);
        bb.setText("Bold");
        bb.setTextColor(getResources().getColor(R.color.abu));
        center=false;
        final Switch cc =new Switch(con);

        cc.setChecked(center);
        cc.setText("Center");
        cc.setTextColor(getResources().getColor(R.color.abu));
        final Switch td =new Switch(con);
        td.setPadding(margin/2,0,0,0);
        scale=false;
        td.setChecked(scale);
        td.setText("Tall");
        td.setTextColor(getResources().getColor(R.color.abu));
        main.addView(t1);
        main.addView(input);
        ho.addView(cc);
        ho.addView(bb);
        ho.addView(td);

        main.addView(ho);
        builder.setView(main);


        bb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bold =isChecked;
            }

        });
        cc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                center =isChecked;
            }

        });
        td.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scale =isChecked;
            }

        });

        builder.setPositiveButton("INSERT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = input.getText().toString().trim();

                try {
                    JSONArray arr2 = new JSONArray(json);

                    // shift the following entries one slot down to make room at x
                    for (int i = arr2.length(); i > x; i--) {
                        arr2.put(i, arr2.getJSONObject(i - 1));
                    }

                    JSONObject jo = new JSONObject();
                    jo.put("nama", title);
                    jo.put("tebal", bold);
                    // size and spacing are Float objects, and JSONObject stores them as numbers.
                    jo.put("size", size);
                    jo.put("scale", scale);
                    jo.put("center", center);
                    jo.put("font", font);
                    jo.put("space", spacing);
                    arr2.put(x, jo);
                    json = arr2.toString();
                    adapter.clear();
                    loadData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }


    /**
     * Only the value at release is used, so every change is applied in onStopTrackingTouch rather
     * than on each progress step.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.equals(fs)) {
            size =(float)seekBar.getProgress()+10;
            setSize( size);} else if(seekBar.equals(ls)){

            // ls progress maps to spacing by subtracting 5, so progress 0 gives −5 and progress 5
            // gives 0. Negative values are written into every row as is.
            spacing = (float)seekBar.getProgress()-5;
            setSpacing(spacing);} else if (seekBar.equals(ut)) {


            // ut has three positions: 0 aligns the logo to the start, 1 centres it, and any higher
            // value aligns it to the end.
            if(seekBar.getProgress()==0){
                logoParams.gravity= Gravity.START;
                logo.setLayoutParams(logoParams);
            }else if(seekBar.getProgress()==1){
                logoParams.gravity= Gravity.CENTER_HORIZONTAL;
                logo.setLayoutParams(logoParams);
            }else{
                logoParams.gravity= Gravity.END;
                logo.setLayoutParams(logoParams);
            }
        } else if (seekBar.equals(uk)) {
            // The width in dp, at least 50, is converted to pixels. The new height keeps the
            // logo's current aspect ratio, measured in a pre-draw listener that removes itself
            // after one run. For example, at density 2, progress 150 gives 300 px, and a logo
            // measured at 600 × 200 gets a height of 200 × 300 / 600 = 100.
            int width = seekBar.getProgress() < 50 ? 50 : seekBar.getProgress();
            float density = con.getResources().getDisplayMetrics().density;
            int  ww=(int)( width * density);

         logo.getViewTreeObserver()
                   .addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {

                                logo.getViewTreeObserver().removeOnPreDrawListener(this);
                                int height = logo.getMeasuredHeight();
                                int wi = logo.getMeasuredWidth();
                                float scaleFactor = (float) ww/ wi;
                                int scaledHeight = (int) (height * scaleFactor);

                                // The WindowManager constant has the same value, −1, as
                                // LinearLayout's MATCH_PARENT. The height still comes from the
                                // scaled measurement.
                                if(seekBar.getProgress()==310){
                                    logoParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                                }else{
                                 logoParams.width = ww;
                                }
                                logoParams.height = scaledHeight;
                                logo.setLayoutParams(logoParams);

                                return true;
                            }
                        });


        }
    }
    /**
     * Three results feed the logo: 1234 from ImageCropActivity, EasyImage's gallery pick, and the
     * plain MediaStore pick with REQUEST_TAKE_GALLERY. The crop result is read from the static
     * ScannerConstants.selectedImageBitmap, not from the intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == 1234  && resultCode == Activity.RESULT_OK) {


            if (ScannerConstants.selectedImageBitmap != null)
                SaveImage(ScannerConstants.selectedImageBitmap);
            else
                Toast.makeText(getApplicationContext(), "Error...", Toast.LENGTH_LONG).show();
        }else if (requestCode == EasyImage.REQUEST_PICK_PICTURE_FROM_GALLERY) {

            // If EasyImage reports an error, the code falls back to a plain ACTION_PICK request.
            // Cancelling does nothing.
            EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
                @Override
                public void onImagePickerError(@NonNull Exception e, @NonNull EasyImage.ImageSource source, int type) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, REQUEST_TAKE_GALLERY);
                }

                @Override
                public void onImagesPicked(@NonNull List<File> imageFiles, EasyImage.ImageSource source, int type) {


                    // Picked files go to cropping first, and only the crop result is saved.
                    onPhotosReturned(imageFiles);
                }

                @Override
                public void onCanceled(EasyImage.ImageSource source, int type) {
                }
            });
        }else if(requestCode == REQUEST_TAKE_GALLERY && resultCode == RESULT_OK && null != data) {



            Uri selectedImage = data.getData();

            // Resolves the picked URI to a file path through the MediaStore DATA column. A
            // picture with no row or no path keeps the old logo and shows an error.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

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
            Bitmap bm = BitmapFactory.decodeFile(picturePath);
            if (bm != null) {
                SaveImage(bm);
            } else {
                Toast.makeText(getApplicationContext(), "Error...", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to printerbluetooth/logo.jpg in the app's external
     * files folder, the same path that onCreate and the logo switch read, then shows it. Any
     * earlier file is deleted first. Errors are only logged, and the previous image stays on
     * screen.
     */
    private void SaveImage(Bitmap finalBitmap) {


        File pp= getExternalFilesDir(null);

        File myDir=new File (pp, "/printerbluetooth");
        if(!myDir.exists()){
            myDir.mkdirs();}
        String fname = "logo.jpg";
        File file = new File (myDir, fname);
        if (file.exists ()) file.delete ();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            String b =myDir+"/"+fname;

            Glide.with(con).load(b).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Only the first file is used. The bitmap reaches ImageCropActivity through the static
     * ScannerConstants.selectedImageBitmap, and 1234 is the request code that onActivityResult
     * checks for.
     */
    private void onPhotosReturned(List<File> returnedPhotos) {
        ScannerConstants.selectedImageBitmap  = BitmapFactory.decodeFile(Uri.fromFile(returnedPhotos.get(0)).getPath());
        Intent i = new Intent(this, ImageCropActivity.class);
        startActivityForResult(i,1234);

    }
    /**
     * Printama's printer picker reports back with a message. Any message that does not contain
     * "failed" counts as success and prints right away. Otherwise the message is shown in a toast.
     */
    private void showPrinterList() {
         Printama.showPrinterList(this,R.color.colorPrimary,
                 message -> {
                     if (!message.contains("failed")) {

                         printWithPrintama();

                     } else {
                         Toast.makeText(this, message , Toast.LENGTH_SHORT).show();
                     }
                 });
    }

    /**
     * Draws cetak and scales it to a set 384 dots, the 58 mm width, because this route does not go
     * through choosePaperWidth. The connection is closed inside the success callback right after
     * the image is sent, and a connection failure goes to showToast.
     */
    public void printWithPrintama(){

        Bitmap bitmap = Bitmap.createBitmap(cetak.getWidth(),cetak.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        cetak.draw(canvas);
        Bitmap vb = getResizedBitmap(bitmap,384);
        Printama printama = Printama.with(this,mActivity);
        printama.connect(
                printama1 -> {
                    printama1.printImage(vb);
                    printama1.close();
                },
                this::showToast);
    }
    /**
     * Writes cetak as PNG to the cache images folder and then opens PrintActivity. The activity
     * starts only after the file is closed, and it is not started if writing fails.
     */
    public void openPrintActivity(){

        Bitmap bitmap = Bitmap.createBitmap(cetak.getWidth(),cetak.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        cetak.draw(canvas);
        try {
            File cachePath = new File(getApplicationContext().getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png"); // overwrites this image every time
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();

            Intent i = new Intent(getApplicationContext(),PrintActivity.class);
            i.putExtra("asu","aa");
            startActivity(i);

        } catch (IOException e) {
            e.printStackTrace();
        }



    }
    /**
     * Scales to newWidth while keeping the aspect ratio, truncating the height to an int, and
     * returns the same bitmap when the width already matches. For example, 620 × 1500 scaled to
     * 384 gives 384 × 929, since 1500 × 0.6194 ≈ 929.03.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
        int width = bm.getWidth();

        if(width!=newWidth){

          int  height = bm.getHeight();
                float scaleWidth = ((float) newWidth) / width ;
              return Bitmap.createScaledBitmap(bm, newWidth, (int)(height * scaleWidth), true);
          }else{return bm;}
    }
/**
 * Used as Printama's connection-failure callback through a method reference.
 */
private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    /**
     * Back saves json the same way as the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        sharedPrefManager.saveSPString("spTxt", json);
        finish();
    }

    /**
     * Sets cetak to 310dp wide with its height following the content, so the printed bitmap's
     * width does not depend on the screen. At density 3 this is 930 px, later scaled to the
     * printer's dots. These new params replace any width, weight or margins from the layout.
     */
    void fixReceiptWidth(){
        float density = con.getResources().getDisplayMetrics().density;
        int w =(int)(310 * density);
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                w,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        cetak.setLayoutParams (lps);

    }

    /**
     * Writes the same size into every row and rebuilds the list. With an empty array, only the
     * clear and reload take place.
     */
    void setSize(float size){

        try {
            JSONArray arr = new JSONArray(json);

            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonObject = arr.getJSONObject(i);
                jsonObject.put("size", size);
            }
            json = arr.toString();
            adapter.clear();
            loadData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same pattern as setSize, for the space key. The value can be negative.
     */
    void setSpacing(float space){

        try {
            JSONArray arr = new JSONArray(json);

            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonObject = arr.getJSONObject(i);
                jsonObject.put("space", space);
            }
            json = arr.toString();
            adapter.clear();
            loadData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first result is checked because each request asks for one permission. On a grant,
     * checkBluetoothPermissions runs again with the stored callback; it either requests the next
     * missing permission or runs the callback. A denial ends the chain silently.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PERMISSION_BLUETOOTH_CONNECT ||
                    requestCode == PERMISSION_BLUETOOTH ||
                    requestCode == PERMISSION_BLUETOOTH_ADMIN ||
                    requestCode == PERMISSION_BLUETOOTH_SCAN) {
                this.checkBluetoothPermissions(this.onBluetoothPermissionsGranted);
            }
        }
    }

    /**
     * Callback that runs once every Bluetooth permission needed on this Android version is held.
     */
    public interface OnBluetoothPermissionsGranted {
        void onPermissionsGranted();
    }
    /**
     * Kept in a field because the chain continues from onRequestPermissionsResult, which has no
     * other way to reach the callback. Each checkBluetoothPermissions call replaces it.
     */
    public OnBluetoothPermissionsGranted onBluetoothPermissionsGranted;

    /**
     * Requests at most one permission per call, in a set order: below Android 12 (S), BLUETOOTH
     * then BLUETOOTH_ADMIN; from S on, BLUETOOTH_CONNECT then BLUETOOTH_SCAN. When none is
     * missing, the callback runs at once on the calling thread.
     */
    public void checkBluetoothPermissions(OnBluetoothPermissionsGranted onBluetoothPermissionsGranted) {
        this.onBluetoothPermissionsGranted = onBluetoothPermissionsGranted;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH},
                    MainActivity.PERMISSION_BLUETOOTH);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH_ADMIN},
                    MainActivity.PERMISSION_BLUETOOTH_ADMIN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    MainActivity.PERMISSION_BLUETOOTH_CONNECT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH_SCAN},
                    MainActivity.PERMISSION_BLUETOOTH_SCAN);
        } else {
            this.onBluetoothPermissionsGranted.onPermissionsGranted();
        }
    }

    /**
     * Once permissions are held, lists the paired printers found by the ESC/POS library, with
     * "Default printer" added at index 0. Picking an entry sets selectedDevice and prints. If the
     * library returns null, no dialog is shown.
     */
    public void browseBluetoothDevice() {
        this.checkBluetoothPermissions(() -> {
            final BluetoothConnection[] bluetoothDevicesList = (new BluetoothPrintersConnections()).getList();

            if (bluetoothDevicesList != null) {
                final String[] items = new String[bluetoothDevicesList.length + 1];
                items[0] = "Default printer";
                int i = 0;
                for (BluetoothConnection device : bluetoothDevicesList) {
                    items[++i] = device.getDevice().getName();
                }

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(con);
                alertDialog.setTitle("Bluetooth printer selection");
                alertDialog.setItems(items, (dialogInterface, i1) -> {
                    // Dialog position i1 maps to device i1 − 1. For example, with devices A and B
                    // the items are Default, A, B, and tapping B gives i1 = 2 and index 1.
                    int index = i1 - 1;
                    if (index == -1) {
                        selectedDevice = null;
                    } else {
                        selectedDevice = bluetoothDevicesList[index];
                    }
                    printBluetooth();
                });

                AlertDialog alert = alertDialog.create();
                // An outside tap does not close the list; the back key still can.
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }


        });
    }

    /**
     * Checks permissions again, then prints cetak over the chosen connection. A null
     * selectedDevice, from the "Default printer" entry, is passed to the print task as is.
     */
    public void printBluetooth() {
        this.checkBluetoothPermissions(() -> {
            new AsyncBluetoothEscPosPrint(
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
            )
                    .execute(this.getAsyncEscPosPrinter(selectedDevice));
        });
    }

}
