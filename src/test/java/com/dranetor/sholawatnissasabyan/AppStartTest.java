/*
 * Starts each launcher screen fully, runs the services it started through AndroidHost so their
 * broadcasts arrive, lays the window out again and reads the rows of the track list. It expects
 * exactly three launcher activities, each showing two rows, and leaves one PNG per screen.
 */
package com.dranetor.sholawatnissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The app's start in its host: launches each launcher activity of the manifest as Android would,
 * lets it finish loading, writes a PNG of it under target/screens and prints what it lists.
 * Run alone with {@code mvn -B test -Dtest=AppStartTest}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void eachLauncherScreenStartsAndListsItsTracks() throws Exception {
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // The count follows the launcher activities in the manifest, so adding or removing one
        // must change it.
        assertEquals(3, screens.size());
        File folder = new File("target/screens");
        assertTrue(folder.isDirectory() || folder.mkdirs());
        for (ResolveInfo screen : screens) {
            // The copy keeps the launcher intent's action, category and package and only adds the
            // target activity.
            Intent start = new Intent(launcher).setClassName(screen.activityInfo.packageName, screen.activityInfo.name);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(screen.activityInfo.name).asSubclass(Activity.class), start).setup().get();
            // Robolectric only queues started services; running them here, idling the main looper
            // after each, lets the loaded tracks reach the list before it is read.
            AndroidHost.runStartedServices();
            View root = activity.getWindow().getDecorView();
            // The decor view keeps its size; measuring and laying it out again makes the list
            // create rows for items that arrived after setup.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());

            RecyclerView list = activity.findViewById(R.id.track_list);
            StringBuilder listed = new StringBuilder(activity.getTitle() + ":");
            // Only laid-out rows are children, not every adapter item, and each row is cast to a
            // TextView.
            for (int i = 0; i < list.getChildCount(); i++)
                listed.append("\n  ").append(((TextView) list.getChildAt(i)).getText());
            System.out.println(listed);
            assertEquals(2, list.getChildCount());

            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The file is named after the activity class, so each screen gets its own PNG,
            // replaced on each run.
            try (OutputStream out = new FileOutputStream(new File(folder, screen.activityInfo.name + ".png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
