/*
 * Shows one image full screen on a black PhotoView, loaded from the "path" extra. The activity
 * closes when the listener registered on attacher calls back, and closing plays a custom exit
 * animation.
 */
package com.galnovio.wonderfie.book.gui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfiebook.R;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.d;

public class ImageDetailActivity extends BaseActivity {
    private PhotoView photoView;
    private  d attacher;
    
    @Override
    protected final String getPageName() {
        // No page name is given for this screen.
        return null;
    }
    
    @Override
    protected final View createContentView() {
        photoView = new PhotoView(this);
        photoView.setBackgroundColor(Color.BLACK);
        return photoView;
    }
    
    @Override
    protected final void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        
        attacher = new d(photoView);
        attacher.a(new d.f() {
            @Override
            public void a() {
                finish();
            }
        });
        
        // A missing extra yields null, which is passed to the loader unchanged.
        String path = getIntent().getStringExtra("path");
        
        ImageLoaderWrapper wrapper = new ImageLoaderWrapper();
        wrapper.display(path, photoView);
    }
    
    @Override
    public void finish() {
        super.finish();
        // Called after super.finish(): the 0 means no enter animation, and R.a.m is used for the
        // exit.
        overridePendingTransition(0, R.a.m);
    }
}
