// A small working replacement of the EasyImage picker, written for this project. It covers only
// what the editors use: configuration, opening the system gallery for a single image, and turning
// the gallery's result into a cached file handed to a callback.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class EasyImage {

    /** Request code used for the gallery picker; the result must be passed back with it. */
    public static final int REQUEST_PICK_PICTURE_FROM_GALLERY = 4972;

    private static final String TAG = "EasyImage";

    // Settings and the last picker type are kept in the app's SharedPreferences so they survive
    // the app process being killed while the system picker is in front.
    static final String PREFS_NAME = "pl.aprilapps.easyphotopicker";
    static final String KEY_FOLDER_NAME = "folder_name";
    static final String KEY_COPY_TAKEN_TO_PUBLIC = "copy_taken_to_public";
    static final String KEY_COPY_PICKED_TO_PUBLIC = "copy_picked_to_public";
    static final String KEY_ALLOW_MULTIPLE = "allow_multiple";
    static final String KEY_LAST_TYPE = "last_type";

    /** Folder under getCacheDir() used when no folder name was configured. */
    static final String DEFAULT_FOLDER_NAME = "EasyImage";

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
     * Chainable settings. Values are written straight to SharedPreferences. The two
     * "copy to public gallery" flags and the multiple-pick flag are only stored: this
     * replacement never copies to the public gallery and always picks a single image.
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
            prefs.edit().putBoolean(KEY_COPY_TAKEN_TO_PUBLIC, copy).apply();
            return this;
        }

        public Configuration setCopyPickedImagesToPublicGalleryAppFolder(boolean copy) {
            prefs.edit().putBoolean(KEY_COPY_PICKED_TO_PUBLIC, copy).apply();
            return this;
        }

        public Configuration setAllowMultiplePickInGallery(boolean allow) {
            prefs.edit().putBoolean(KEY_ALLOW_MULTIPLE, allow).apply();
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
        try {
            activity.startActivityForResult(intent, REQUEST_PICK_PICTURE_FROM_GALLERY);
            return;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity for ACTION_GET_CONTENT, trying ACTION_PICK", e);
        }

        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pick.setType("image/*");
        try {
            activity.startActivityForResult(pick, REQUEST_PICK_PICTURE_FROM_GALLERY);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No gallery app available", e);
        }
    }

    /**
     * Handles a result from {@link #openGallery}. Other request codes are ignored. On
     * RESULT_OK the picked image is copied into a new file in
     * {@code getCacheDir()/<images folder name>/} and passed to onImagesPicked; a missing uri or
     * a failed copy goes to onImagePickerError; any other result code goes to onCanceled.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data,
                                            Activity activity, Callbacks callbacks) {
        if (requestCode != REQUEST_PICK_PICTURE_FROM_GALLERY) {
            return;
        }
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
            copy = copyToCache(activity, uri, folderName(prefs));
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

    private static String folderName(SharedPreferences prefs) {
        String name = prefs.getString(KEY_FOLDER_NAME, null);
        if (name == null || name.trim().isEmpty()) {
            return DEFAULT_FOLDER_NAME;
        }
        return name;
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

        File file = File.createTempFile("picked_", "." + extensionFor(activity, uri), dir);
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

    /** File extension from the content's MIME type, then from the uri's path, else "jpg". */
    private static String extensionFor(Activity activity, Uri uri) {
        String mime = null;
        try {
            mime = activity.getContentResolver().getType(uri);
        } catch (RuntimeException e) {
            // Some providers throw instead of returning null; fall through to the path.
        }
        if (mime != null) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (ext != null && !ext.isEmpty()) {
                return ext;
            }
        }
        String segment = uri.getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            if (dot >= 0 && dot < segment.length() - 1) {
                String ext = segment.substring(dot + 1);
                if (ext.length() <= 5 && ext.matches("[A-Za-z0-9]+")) {
                    return ext.toLowerCase(Locale.ROOT);
                }
            }
        }
        return "jpg";
    }
}
