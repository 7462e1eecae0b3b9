// A small working replacement of the EasyImage picker, written for this project. It covers only
// what the editors use: configuration, opening the system gallery for a single image, and turning
// the gallery's result into a cached file handed to a callback.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class EasyImage {

    /** Request code used for the gallery picker; the result must be passed back with it. */
    public static final int REQUEST_PICK_PICTURE_FROM_GALLERY = 4972;

    // Settings and the last picker type are kept in the app's SharedPreferences so they survive
    // the app process being killed while the system picker is in front.
    static final String PREFS_NAME = "pl.aprilapps.easyphotopicker";
    static final String KEY_FOLDER_NAME = "folder_name";
    static final String KEY_LAST_TYPE = "last_type";

    private EasyImage() {
    }

    /** Where the picked images came from. Only the gallery is supported here. */
    public enum ImageSource {
        GALLERY
    }

    /** Receives the outcome of {@link #handleActivityResult}. */
    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagesPicked(List<File> imageFiles, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    /**
     * Chainable settings. The folder name is written straight to SharedPreferences. This
     * replacement never copies to the public gallery and always picks a single image, so the
     * other three setters only return the configuration.
     */
    public static final class Configuration {
        private final SharedPreferences prefs;

        Configuration(Context context) {
            prefs = preferences(context);
        }

        public Configuration setImagesFolderName(String folderName) {
            prefs.edit().putString(KEY_FOLDER_NAME, folderName).apply();
            return this;
        }

        public Configuration setCopyTakenPhotosToPublicGalleryAppFolder(boolean copy) {
            return this;
        }

        public Configuration setCopyPickedImagesToPublicGalleryAppFolder(boolean copy) {
            return this;
        }

        public Configuration setAllowMultiplePickInGallery(boolean allow) {
            return this;
        }
    }

    public static Configuration configuration(Context context) {
        return new Configuration(context);
    }

    /**
     * Opens the system picker for one image. The result comes back to the activity's
     * onActivityResult with request code {@link #REQUEST_PICK_PICTURE_FROM_GALLERY}; {@code type}
     * is remembered and handed back to the callbacks.
     */
    public static void openGallery(Activity activity, int type) {
        preferences(activity).edit().putInt(KEY_LAST_TYPE, type).apply();

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, REQUEST_PICK_PICTURE_FROM_GALLERY);
    }

    /**
     * Handles a result from {@link #openGallery}; the editors call it only with that request
     * code. On RESULT_OK the picked image is copied into a new file in
     * {@code getCacheDir()/<images folder name>/} and passed to onImagesPicked; a missing uri or
     * a failed copy goes to onImagePickerError; any other result code goes to onCanceled.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data,
                                            Activity activity, Callbacks callbacks) {
        SharedPreferences prefs = preferences(activity);
        int type = prefs.getInt(KEY_LAST_TYPE, 0);

        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(ImageSource.GALLERY, type);
            return;
        }

        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            callbacks.onImagePickerError(
                    new IllegalStateException("The picker returned no image"),
                    ImageSource.GALLERY, type);
            return;
        }

        File copy;
        try {
            copy = copyToCache(activity, uri, prefs.getString(KEY_FOLDER_NAME, null));
        } catch (IOException | RuntimeException e) {
            callbacks.onImagePickerError(e, ImageSource.GALLERY, type);
            return;
        }

        List<File> files = new ArrayList<>();
        files.add(copy);
        callbacks.onImagesPicked(files, ImageSource.GALLERY, type);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static File copyToCache(Activity activity, Uri uri, String folder) throws IOException {
        File dir = new File(activity.getCacheDir(), folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create folder " + dir);
        }

        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }

        File file = File.createTempFile("picked_", null, dir);
        boolean done = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            done = true;
        } finally {
            in.close();
            if (!done) {
                file.delete();
            }
        }
        return file;
    }
}
