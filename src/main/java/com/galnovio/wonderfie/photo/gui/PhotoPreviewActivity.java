package com.galnovio.wonderfie.photo.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.ActivityStack;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.ImageEditLauncher;

import java.io.File;

/**
 * Shows one finished photo ("filepath") under the title "Title". With "ChooseUse" the bottom bar
 * offers what to do next with it: edit, cut out or, for a portrait from the history ("history"),
 * change its background, and share. "ShowHome" adds a button back to the home screen. When
 * "originalpath" is given, the full-size original is the file shared.
 */
public class PhotoPreviewActivity extends BaseActivity implements View.OnClickListener {

    private String filePath;
    private String originalPath;

    @Override
    protected final int getLayoutId() {
        return R.layout.photo_preview;
    }

    @Override
    protected String getTitleText() {
        String title = getIntent().getStringExtra("Title");
        return title == null ? "" : title;
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        filePath = getIntent().getStringExtra("filepath");
        originalPath = getIntent().getStringExtra("originalpath");
        boolean chooseUse = getIntent().getBooleanExtra("ChooseUse", false);
        boolean history = getIntent().getBooleanExtra("history", false);
        boolean showHome = getIntent().getBooleanExtra("ShowHome", false);

        ImageView imageView = (ImageView) findViewById(R.id.photo_preview_image);
        if (filePath != null) {
            try {
                imageView.setImageBitmap(BitmapUtils.decodeScaled(new File(filePath),
                        DeviceInfo.getActivityScreenWidth(this), 0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        findViewById(R.id.photo_preview_panel).setVisibility(chooseUse ? View.VISIBLE : View.GONE);
        // A portrait from the history is already cut out, so it gets a new background instead.
        findViewById(R.id.photo_preview_cutout).setVisibility(history ? View.GONE : View.VISIBLE);
        findViewById(R.id.photo_preview_background).setVisibility(history ? View.VISIBLE : View.GONE);
        findViewById(R.id.photo_preview_home).setVisibility(showHome ? View.VISIBLE : View.GONE);

        findViewById(R.id.photo_preview_edit).setOnClickListener(this);
        findViewById(R.id.photo_preview_cutout).setOnClickListener(this);
        findViewById(R.id.photo_preview_background).setOnClickListener(this);
        findViewById(R.id.photo_preview_share).setOnClickListener(this);
        findViewById(R.id.photo_preview_home).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (filePath == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.photo_preview_edit) {
            ImageEditLauncher.openEdit(this, filePath);
        } else if (id == R.id.photo_preview_cutout) {
            ImageEditLauncher.openGrabCut(this, filePath);
        } else if (id == R.id.photo_preview_background) {
            ImageEditLauncher.openChangeBackground(this, filePath);
        } else if (id == R.id.photo_preview_share) {
            PhotoGalleryActivity.sharePhoto(this, TextUtils.isEmpty(originalPath) ? filePath : originalPath);
        } else if (id == R.id.photo_preview_home) {
            // Back to the open home screen, or a new one when none is open.
            Class<?> home = WFApp.getInstance().getHomeActivityClass();
            if (ActivityStack.hasActivity(home)) {
                ActivityStack.finishAbove(home);
            } else {
                startActivity2(home);
                finish();
            }
        }
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_photo_preview);
    }
}
