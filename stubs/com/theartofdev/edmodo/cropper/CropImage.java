// A plain stand-in for the image cropper's entry point, written for this project. It opens
// CropImageActivity for a picture and reads back the Uri that screen returns; no real cropping.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    /** Request code the crop screen's result comes back with. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    private CropImage() {
    }

    /** Starts building a crop request for the picture at {@code uri}. */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * Reads the crop screen's result. The picture's Uri travels as the Intent's data.
     * Returns null for a null Intent or one without a Uri (for example after a cancel).
     */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null || data.getData() == null) {
            return null;
        }
        return new ActivityResult(data.getData());
    }

    public static final class ActivityBuilder {
        private final Uri uri;

        ActivityBuilder(Uri uri) {
            this.uri = uri;
        }

        /** Opens CropImageActivity for result with {@link #CROP_IMAGE_ACTIVITY_REQUEST_CODE}. */
        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.setData(uri);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** The file:// Uri of the picture the crop screen was opened with. */
        public Uri getUri() {
            return uri;
        }
    }
}
