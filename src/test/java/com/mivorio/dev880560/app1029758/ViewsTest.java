/*
 * Checks AspectRatioImageView's measuring in each aspectMode, the Glide module the manifest
 * declares, and DetachingRecyclerView dropping its adapter when it is detached. measure builds the
 * view on a fresh activity with a 600×400 drawable, measuring it with an exact width and an
 * at-most height. Each mode's result can therefore be worked out from the numbers.
 */
package com.mivorio.dev880560.app1029758;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * mode is passed as the raw aspectMode attribute value, and the tests use "1", "2" and "3".
     */
    private static AspectRatioImageView measure(String mode, int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewMeasuresFromDrawable() {
        // Mode "1" keeps the exact width 300 and derives the height as 300 × 400 / 600 = 200.
        AspectRatioImageView heightFromWidth = measure("1", 300, 1000);
        assertEquals(300, heightFromWidth.getMeasuredWidth());
        assertEquals(200, heightFromWidth.getMeasuredHeight());
        // Mode "2" takes the height 200 and derives the width as 200 × 600 / 400 = 300, even
        // though the width spec is exactly 1000.
        AspectRatioImageView widthFromHeight = measure("2", 1000, 200);
        assertEquals(300, widthFromHeight.getMeasuredWidth());
        assertEquals(200, widthFromHeight.getMeasuredHeight());
        // Mode "3" fits the 300×100 box: fitting the width would need height 200, over 100, so the
        // height 100 wins and the width is 100 × 600 / 400 = 150.
        AspectRatioImageView fitsBox = measure("3", 300, 100);
        assertEquals(150, fitsBox.getMeasuredWidth());
        assertEquals(100, fitsBox.getMeasuredHeight());
    }

    @Test
    public void glideModuleFromManifestSetsArgb8888() {
        Context app = RuntimeEnvironment.getApplication();
        DecodeFormat[] decodeFormat = new DecodeFormat[1];
        // The subclass only records the format a module sets; if none sets one, decodeFormat[0]
        // stays null and the assertSame fails.
        GlideBuilder builder = new GlideBuilder(app) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                decodeFormat[0] = format;
                return super.setDecodeFormat(format);
            }
        };
        // ManifestParser returns the GlideModule classes named in the manifest's meta-data, and
        // each one applies its options to the recording builder.
        for (GlideModule module : new ManifestParser(app).parse()) {
            module.applyOptions(app, builder);
        }
        assertSame(DecodeFormat.PREFER_ARGB_8888, decodeFormat[0]);
    }

    @Test
    public void detachingRecyclerViewDropsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        // The support-library LinearLayoutManager name, which stubs onto androidx's class.
        recycler.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(activity));
        root.addView(recycler);
        recycler.setAdapter(new androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
            @Override
            public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) {
                return new androidx.recyclerview.widget.RecyclerView.ViewHolder(new android.view.View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // One item gives the view something to lay out before it is detached.
                return 1;
            }
        });
        // Removing the view from an attached parent detaches it from the window, after which the
        // adapter is expected to be null.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
