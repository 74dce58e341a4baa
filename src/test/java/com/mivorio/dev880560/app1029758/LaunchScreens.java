/*
 * Launches every activity that the package manager resolves for a launcher intent in this package,
 * runs the services each launch started through ScreenHost, then prints the screen's playlist rows
 * and now-playing texts and saves a PNG of its decor view. Native graphics mode makes the drawing
 * real, and the 360x640 dp xhdpi qualifier gives a bitmap of 720x1280 pixels.
 */
package com.mivorio.dev880560.app1029758;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Runs the app in its host: launches each launcher entry of the manifest (Audio590541, then
 * Audio590809) as the launcher does, prints what the screen shows and saves a screenshot of it
 * as target/screen-NAME.png. Not part of the test run: mvn -B test -Dtest=LaunchScreens
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreens {

    @Test
    public void launch() throws Exception {
        ScreenHost host = new ScreenHost();
        // Limiting the query to this package keeps launcher entries of other packages out of the
        // loop.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(host.app.getPackageName());
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Adds NEW_TASK, as a launcher start would.
            Intent intent = new Intent(launcher).setClassName(host.app, entry.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // asSubclass throws if the manifest entry names a class that is not an Activity.
            Class<? extends Activity> screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume and makes it visible.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Runs the services this launch started before the screen is read, so the list and
            // texts reflect what they did.
            host.runStartedServices();
            show(activity);
        }
        host.close();
    }

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + ": " + activity.getTitle());
        // The adapter may be null, and the loop condition checks for that before reading any rows.
        AudioListAdapter adapter = (AudioListAdapter) ((DetachingRecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description + " (" + item.uri + ")");
        }
        System.out.println("  Now playing: " + text(activity, R.id.track_title) + "  "
            + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

        View decor = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Measures and lays out the decor at the full display size before drawing, because an
        // unmeasured view would draw nothing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative, so the file lands in target under the working directory of the
        // run.
        String file = "target/screen-" + name + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  Screenshot: " + file);
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
