/*
 * Hosts a PhotoSelectFragment and opens PhotoGalleryActivity for each pick. initViews creates or
 * recovers the fragment and gives it a pick listener that builds the launch extras. The back key
 * first hides the fragment's title bar and only finishes the activity when the bar is not shown.
 */
package com.galnovio.wonderfie.photo.gui;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LaunchRequest;

public class PhotoActivity extends BaseActivity {

    protected PhotoSelectFragment selectFragment;

    @Override
    protected final int getLayoutId() {
        return R.d.b;
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        // A null state means a fresh start, so the fragment is added under the tag "images"; after
        // recreation the existing fragment is found by that tag instead of adding a second one.
        if (savedInstanceState == null) {
            selectFragment = new PhotoSelectFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.c.u, selectFragment, "images")
                    .commit();
        } else {
            selectFragment = (PhotoSelectFragment) getSupportFragmentManager().findFragmentByTag("images");
        }
        // Both settings run on both paths, so a recovered fragment also reports picks to this
        // activity instance.
        selectFragment.setHasVideo(true);
        selectFragment.setPickListener(new PhotoSelectFragment.PhotoPickListener() {
            @Override
            public final void onPhotoPicked(Bitmap bitmap, String filepath) {
                // The incoming extras are reused so whatever launched this screen passes through
                // to the gallery, with "filepath" and "album_id" added; AlbumHandler's gallery
                // event reads those two keys.
                Bundle payload = getIntent().getExtras();
                if (payload == null) {
                    payload = new Bundle();
                }
                payload.putString("filepath", filepath);
                payload.putInt("album_id", selectFragment.getSelectedAlbumId());
                LaunchRequest request = new LaunchRequest();
                request.setExtras(payload);
                startWithOptionsClass(request, PhotoGalleryActivity.class);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reference is dropped only when the activity is finishing, not when it is destroyed
        // for recreation.
        if (isFinishing()) {
            selectFragment = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back with the title bar shown only hides it; a second back then finishes.
        if (selectFragment == null || !selectFragment.isTitleBarShown()) {
            finish();
        } else {
            selectFragment.hideTitleBar();
        }
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_photo);
    }
}
