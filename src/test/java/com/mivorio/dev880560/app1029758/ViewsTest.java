package com.mivorio.dev880560.app1029758;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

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
        AspectRatioImageView heightFromWidth = measure("1", 300, 1000);
        assertEquals(300, heightFromWidth.getMeasuredWidth());
        assertEquals(200, heightFromWidth.getMeasuredHeight());
        AspectRatioImageView widthFromHeight = measure("2", 1000, 200);
        assertEquals(300, widthFromHeight.getMeasuredWidth());
        assertEquals(200, widthFromHeight.getMeasuredHeight());
        AspectRatioImageView fitsBox = measure("3", 300, 100);
        assertEquals(150, fitsBox.getMeasuredWidth());
        assertEquals(100, fitsBox.getMeasuredHeight());
    }

    @Test
    public void glideModuleFromManifestSetsArgb8888() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ApplicationInfo info = pm.getApplicationInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_META_DATA);
        Bundle metaData = info.metaData;
        String moduleClass = null;
        for (String key : metaData.keySet()) {
            if ("GlideModule".equals(metaData.getString(key))) {
                moduleClass = key;
            }
        }
        f_2 builder = new f_2();
        ((a) Class.forName(moduleClass).getDeclaredConstructor().newInstance()).a(builder);
        assertSame(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }

    @Test
    public void detachingRecyclerViewDropsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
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
                return 1;
            }
        });
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
