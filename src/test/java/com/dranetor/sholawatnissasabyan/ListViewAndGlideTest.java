/*
 * Robolectric tests of the grid list and the Glide setup. Two tests check that a
 * ColumnGridLayoutManager given two columns keeps that count until the first layout pass and then
 * works it out from the screen and the view width, except on a small screen. One checks that a
 * DetachingRecyclerView lets go of its adapter once removed from its parent. One reads Glide's
 * private decodeFormat field to see which configuration was applied. Each grid test builds its own
 * activity through showGrid and idles the main looper so the queued layout runs before the checks.
 */
package com.dranetor.sholawatnissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ListViewAndGlideTest {

    /**
     * Gives the grid zero items, so a layout pass binds no rows and the span count depends only on
     * the view width and the screen.
     */
    private static final class EmptyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The empty braces make an anonymous subclass because RecyclerView.ViewHolder is
            // abstract; with getItemCount at 0 this is never reached during these tests.
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 0;
        }
    }

    /** Shows a DetachingRecyclerView with a ColumnGridLayoutManager of two columns. */
    private static DetachingRecyclerView showGrid(Activity activity) {
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        view.setAdapter(new EmptyAdapter());
        FrameLayout root = new FrameLayout(activity);
        // The fixed 1600 x 400 size pins the width that the span count is derived from, whatever
        // the configured screen.
        root.addView(view, new FrameLayout.LayoutParams(1600, 400));
        activity.setContentView(root);
        return view;
    }

    @Test
    @Config(qualifiers = "w1600dp-h1080dp-land-mdpi")
    public void columnsAdaptAfterTheFirstLayoutPass() {
        // setup() takes the activity through create, start and resume, so the content view set in
        // showGrid is attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView view = showGrid(activity);
        ColumnGridLayoutManager manager = (ColumnGridLayoutManager) view.getLayoutManager();
        // Attached but not laid out yet: the given count stands.
        assertEquals(2, manager.getSpanCount());
        // Runs the layout pass queued by setContentView; only then does the view have its width
        // and the manager its new count.
        shadowOf(Looper.getMainLooper()).idle();
        // Screen 1080 / 2 = 540 wanted; a 1600 px view gives 533 px with 3 columns.
        assertEquals(1600, view.getWidth());
        assertEquals(3, manager.getSpanCount());
        // Attached again, the count is worked out anew from the given two columns.
        ViewGroup root = (ViewGroup) view.getParent();
        // Removing and re-adding detaches and reattaches the view without a new layout pass, so
        // the count seen next comes from attaching alone.
        root.removeView(view);
        root.addView(view, new FrameLayout.LayoutParams(1600, 400));
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1600dp-h1080dp-small-land-mdpi")
    public void columnsStayOnASmallScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView view = showGrid(activity);
        // Same 1600 px view as above, but the small-screen qualifier leaves the given two columns
        // in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1600, view.getWidth());
        assertEquals(2, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());
    }

    @Test
    public void recyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView view = showGrid(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(view.getAdapter());
        ((ViewGroup) view.getParent()).removeView(view);
        // Removal from the parent detaches the view, and the adapter is already gone when
        // removeView returns.
        assertNull(view.getAdapter());
    }

    @Test
    public void glideLoadsTheConfigurationFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // If Glide renames this private field, getDeclaredField throws NoSuchFieldException and
        // the test fails rather than passing silently.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        // Glide's own default is PREFER_RGB_565.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
