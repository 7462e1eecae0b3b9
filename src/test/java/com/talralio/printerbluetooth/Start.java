/*
 * Launches, inside Robolectric, each activity the app's manifest resolves for MAIN with LAUNCHER.
 * It lets each one's main looper run for about a second, then draws its whole window into a PNG
 * named after the activity class under target/screens and prints that file's path.
 */
package com.talralio.printerbluetooth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start in its host, Robolectric: opens every MAIN/LAUNCHER activity of the manifest and
 * writes a screenshot of each to target/screens/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Limiting the query to the app's own package keeps launcher activities of other packages
        // out.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        File dir = new File("target/screens");
        // The path is relative to the working directory the test runs in.
        dir.mkdirs();
        for (ResolveInfo info : found) {
            // asSubclass throws if a resolved class is not an Activity, which stops the run.
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
            View screen = activity.getWindow().getDecorView();
            // Fifty rounds of idling the main looper with a 20 ms pause each give posted work and
            // background threads time to finish before the screenshot.
            for (int i = 0; i < 50; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            // The bitmap takes the decor view's size after setup's layout.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // Two launcher activities with the same simple class name would write to the same
            // file.
            File png = new File(dir, type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        }
    }
}
