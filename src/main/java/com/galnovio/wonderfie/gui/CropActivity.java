/*
 * Lets the user crop, rotate or flip one image and then save the result as a PNG. The image comes
 * either from the "filepath" extra, decoded on a background thread at screen size (doubled for
 * flag 2014102401), or from FilterManager's shared bitmap. originalBitmap stays unedited, and its
 * mutable copy workingBitmap is handed to whichever tool view is active. selectTool hides the old
 * tool before showing the new one, so rotations carry into the crop view. saveResult writes the
 * active view's output to the cache directory and then either opens GrabCutActivity (flag
 * 2014102401) or returns the path through setResult.
 */
package com.galnovio.wonderfie.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.c.a.b.a.e;
import com.edmodo.cropper.CropImageView;
import com.edmodo.cropper.RotateImageView;
import com.galnovio.graphlibray.FilterManager;
import com.galnovio.graphlibray.util.FileUtil;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.popup.ImagePopup;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfiegraph.R;

import java.io.File;
import java.io.IOException;

public class CropActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read once when the class loads. The value "PicBot" changes which child holds a ratio item's
     * icon, skips the options menu and installs a custom title bar.
     */
    private static final String uiStyle = ConfigManager.getInstance().getString("GalleryUi", "ui");
    /**
     * Comes from the "filepath" extra. When it is null or empty, the image is taken from
     * FilterManager instead of being decoded from disk.
     */
    String filePath;
    // 2014102401: the crop is followed by matting in GrabCutActivity
    int launchFlag = 2014102400;

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_graph_edit_cut);
    }

    CropImageView cropView;
    private RotateImageView rotateView;
    private TextView resetButton;
    private ImageView toggleArrow;
    private LinearLayout subToolBar;
    private LinearLayout cropToolBar;
    private LinearLayout rotateToolBar;
    private LinearLayout freeRatioItem;
    private LinearLayout ratio1x1Item;
    private LinearLayout ratio4x3Item;
    private LinearLayout ratio3x4Item;

    private MyImageView rotateLeftView;
    private MyImageView rotateRightView;
    private MyImageView flipHorizontalView;
    private MyImageView flipVerticalView;
    private LinearLayout cropModeItem;
    private LinearLayout rotateModeItem;
    /**
     * Never edited. It is only the source that reset copies from.
     */
    Bitmap originalBitmap;
    /**
     * Mutable ARGB_8888 copy that the active tool view receives. It is replaced by reset and by
     * hideRotateView.
     */
    Bitmap workingBitmap;
    /**
     * Either cropModeItem or rotateModeItem; null only until the first selectTool call at the end
     * of initViews.
     */
    private View selectedTool;
    /**
     * Used only as the analytics label for the save event, where "cut(x:x)" stands for the free
     * ratio.
     */
    private String cropRatioLabel = "cut(x:x)";
    /**
     * Set by any rotate or flip tap and cleared by reset. When true, " rotate" is appended to the
     * save label.
     */
    private boolean rotated = false;

    @Override
    protected final int getLayoutId() {
        return R.d.h;
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_graph_cut);
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        Bundle args = getIntent().getExtras();
        if (args != null) {
            filePath = args.getString("filepath");
            if (args.containsKey("flag")) {
                launchFlag = args.getInt("flag");
            }

            // The existence check runs only for a non-empty path; an empty path falls through to
            // the FilterManager branch.
            if (!TextUtils.isEmpty(filePath) && !new File(filePath).exists()) {
                Toast.makeText(this, R.string.wf_basic_file_not_exist, Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        }

        cropView = (CropImageView) findViewById(R.c.W);
        cropView.a(R.drawable.basic_clip_point);
        cropView.b();
        rotateView = (RotateImageView) findViewById(R.c.ah);
        resetButton = (TextView) findViewById(R.c.aX);
        resetButton.setOnClickListener(this);
        resetButton.setVisibility(View.GONE);

        toggleArrow = (ImageView) findViewById(R.c.T);
        toggleArrow.setOnClickListener(this);

        subToolBar = (LinearLayout) findViewById(R.c.ar);
        cropToolBar = (LinearLayout) findViewById(R.c.al);
        freeRatioItem = (LinearLayout) findViewById(R.c.p);
        freeRatioItem.setOnClickListener(this);
        ratio1x1Item = (LinearLayout) findViewById(R.c.m);
        ratio1x1Item.setOnClickListener(this);
        ratio4x3Item = (LinearLayout) findViewById(R.c.o);
        ratio4x3Item.setOnClickListener(this);
        ratio3x4Item = (LinearLayout) findViewById(R.c.n);
        ratio3x4Item.setOnClickListener(this);
        rotateToolBar = (LinearLayout) findViewById(R.c.aq);
        rotateLeftView = (MyImageView) findViewById(R.c.y);
        rotateLeftView.setOnClickListener(this);
        rotateRightView = (MyImageView) findViewById(R.c.A);
        rotateRightView.setOnClickListener(this);
        flipHorizontalView = (MyImageView) findViewById(R.c.s);
        flipHorizontalView.setOnClickListener(this);
        flipVerticalView = (MyImageView) findViewById(R.c.u);
        flipVerticalView.setOnClickListener(this);
        cropModeItem = (LinearLayout) findViewById(R.c.l);
        cropModeItem.setOnClickListener(this);
        rotateModeItem = (LinearLayout) findViewById(R.c.z);
        rotateModeItem.setOnClickListener(this);

        // The preference is written false before the popup is shown. The tip therefore appears
        // only on the first flag 2014102401 launch for this "TIPS" preferences file; commit writes
        // it synchronously.
        if (launchFlag == 2014102401) {
            SharedPreferences pref = getSharedPreferences("TIPS", Context.MODE_PRIVATE);
            boolean showTips = pref.getBoolean("MattingCropTip", true);
            if (showTips) {
                pref.edit().putBoolean("MattingCropTip", false).commit();
            }
            if (showTips) {
                ImagePopup popup = new ImagePopup(this);
                popup.show(R.drawable.graph_crop_tip, R.drawable.graph_tip_known);
            }
        }

        // Decoding runs off the UI thread, and the progress dialog covers the wait until the UI
        // callback dismisses it.
        if (!TextUtils.isEmpty(filePath)) {
            WFApp.getInstance().showProgress(this, "", false);
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The screen size is passed to the loader through e(w, h). For flag
                            // 2014102401 both sides are doubled, so 1080 by 1920 becomes 2160 by
                            // 3840.
                            int w = DeviceInfo.getActivityScreenWidth(CropActivity.this);
                            int h = DeviceInfo.getScreenHeight(CropActivity.this);
                            if (launchFlag == 2014102401) {
                                w = w * 2;
                                h = h * 2;
                            }

                            try {
                                // OutOfMemoryError is an Error, not an Exception, so it needs its
                                // own catch. On either failure workingBitmap stays null.
                                originalBitmap = new ImageLoaderWrapper(Bitmap.Config.ARGB_8888).loadBitmapWithOptions(filePath, new e(w, h));
                                if (originalBitmap != null) {
                                    workingBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true); // workingBitmap 用于编辑，修改时将初始 workingBitmap 重置，并不破坏 originalBitmap
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                            // Runs whether or not loading succeeded, so the progress dialog is
                            // always dismissed.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WFApp.getInstance().dismissProgress();
                                    cropView.a(workingBitmap);
                                }
                            });
                        }
                    }
            ).start();
        } else {
            // No file path, so the shared bitmap is used and copied synchronously on the UI
            // thread.
            originalBitmap = FilterManager.getInstance().getBitmap();
            if (null != originalBitmap) {
                workingBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true); // workingBitmap 用于编辑，修改时将初始 workingBitmap 重置，并不破坏 originalBitmap
            }
        }
        // In the file case this usually runs before the loader thread finishes, so the later UI
        // callback is what passes the loaded bitmap to cropView.
        selectTool(cropModeItem);
    }

    @Override
    public void onClick(View v) {
        // The clicked view is disabled while its click is handled so a repeated tap is ignored;
        // every exit path, including the early return below, must make it clickable again. The
        // save thread started by saveResult runs on after this point.
        v.setClickable(false);
        int i = v.getId();

        // Any tap on the rotate-left, rotate-right or flip views reveals reset, since only these
        // change the image in place.
        if (i == R.c.y || i == R.c.A || i == R.c.s || i == R.c.u) {
            resetButton.setVisibility(View.VISIBLE);
        }

        if (i == R.c.T) {
            toggleSubToolBar();
        } else if (i == R.c.p || i == R.c.m || i == R.c.o || i == R.c.n) {
            // crop ratio
            selectRatio(v);
        } else if (i == R.c.y) {
            // The transform is kept inside rotateView; workingBitmap does not change until
            // hideRotateView or saveResult reads rotateView.e().
            rotated = true;
            rotateView.a();
        } else if (i == R.c.A) {
            rotated = true;
            rotateView.b();
        } else if (i == R.c.s) {
            rotated = true;
            rotateView.d();
        } else if (i == R.c.u) {
            rotated = true;
            rotateView.c();
        } else if (i == R.c.aX) {
            // Reset releases the edited bitmap, takes a fresh copy of originalBitmap and gives it
            // to whichever tool is showing.
            rotated = false;
            resetButton.setVisibility(View.GONE);
            FileUtil.recycleBitmap(workingBitmap);
            if (null != originalBitmap) {
                workingBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true); // workingBitmap 用于编辑，修改时将初始 workingBitmap 重置，并不破坏 originalBitmap
                if (selectedTool == cropModeItem) {
                    cropView.a(workingBitmap);
                } else if (selectedTool == rotateModeItem) {
                    rotateView.setImageBitmap(workingBitmap);
                }
            }
        } else if (i == R.c.l || i == R.c.z) {
            // tool item: crop or rotate
            if (selectedTool == v) {
                // Tapping the already selected tool only toggles the sub toolbar. Under flag
                // 2014102401 a repeat tap on crop does nothing, because its sub toolbar is kept
                // hidden.
                if (launchFlag != 2014102401 || i == R.c.z) {
                    toggleSubToolBar();
                }
                v.setClickable(true);
                return;
            }

            selectTool(v);
        } else if (i == R.c.aB) {
            onBackPressed();
        } else if (i == R.c.aF) {
            saveResult();
        }
        v.setClickable(true);
    }

    /**
     * Flips the sub toolbar's visibility and swaps the arrow icon to match. It refuses to open
     * while no tool is selected.
     */
    private void toggleSubToolBar() {
        if (subToolBar.getVisibility() == View.GONE) {
            if (selectedTool == null) {
                return;
            }
            subToolBar.setVisibility(View.VISIBLE);
            toggleArrow.setImageResource(R.drawable.graph_subtool_arrow_down);
        } else {
            subToolBar.setVisibility(View.GONE);
            toggleArrow.setImageResource(R.drawable.graph_subtool_arrow_up);
        }
    }

    /**
     * Expects a fixed child layout. In the default style child 0 is an indicator, child 1 the icon
     * and child 2 the name; in PicBot the icon is child 0 and the indicator and colour are left
     * alone. The icon drawable is looked up by name from the icon's tag: tag T becomes T_active
     * when selected, and a non-positive id leaves the icon unchanged.
     */
    private void setRatioItemState(LinearLayout item, boolean selected) {
        ImageView itemIconView = (ImageView) item.getChildAt(1);
        TextView itemNameView = (TextView) item.getChildAt(2);

        if (uiStyle.equals("PicBot")) {
            itemIconView = (ImageView) item.getChildAt(0);
        }

        String tag = itemIconView.getTag().toString();
        if (selected) {
            tag = tag + "_active";
            if (!uiStyle.equals("PicBot")) {
                item.getChildAt(0).setVisibility(View.VISIBLE);
                itemNameView.setTextColor(getResources().getColor(R.b.i));
            }
        } else {
            if (!uiStyle.equals("PicBot")) {
                item.getChildAt(0).setVisibility(View.INVISIBLE);
                itemNameView.setTextColor(getResources().getColor(R.b.j));
            }
        }
        int drawableId = WFApp.getInstance().getResourceId("drawable", tag);
        if (drawableId > 0) {
            itemIconView.setImageResource(drawableId);
        }
    }

    /**
     * Visits all four ratio items, so exactly one ends up selected and the other three deselected.
     * The free item passes false to cropView.a; a fixed ratio passes true and then its pair. For
     * example, tapping 4:3 sets "cut(4:3)" and calls a(4, 3).
     */
    private void selectRatio(View view) {
        if (view == freeRatioItem) {
            cropRatioLabel = "cut(x:x)";
            cropView.a(false);
            setRatioItemState(freeRatioItem, true);
        } else {
            cropView.a(true);
            setRatioItemState(freeRatioItem, false);
        }

        if (view == ratio1x1Item) {
            cropRatioLabel = "cut(1:1)";
            cropView.a(1, 1);
            setRatioItemState(ratio1x1Item, true);
        } else {
            setRatioItemState(ratio1x1Item, false);
        }

        if (view == ratio4x3Item) {
            cropRatioLabel = "cut(4:3)";
            cropView.a(4, 3);
            setRatioItemState(ratio4x3Item, true);
        } else {
            setRatioItemState(ratio4x3Item, false);
        }

        if (view == ratio3x4Item) {
            cropRatioLabel = "cut(3:4)";
            cropView.a(3, 4);
            setRatioItemState(ratio3x4Item, true);
        } else {
            setRatioItemState(ratio3x4Item, false);
        }
    }

    /**
     * Runs on a background thread behind the progress dialog and posts back to the UI thread to
     * finish. The bitmap comes from the active tool's view, not from workingBitmap.
     */
    private void saveResult() {
        WFApp.getInstance().showProgress(this, "", false);
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        int result = RESULT_OK;
                        Bitmap editedBitmap = null;

                        if (selectedTool == cropModeItem) {
                            editedBitmap = cropView.a();
                        } else if (selectedTool == rotateModeItem) {
                            editedBitmap = rotateView.e();
                        }

                        // Builds the analytics label from the tool and rotation. Crop at 1:1 after
                        // rotating gives "cut(1:1) rotate"; the rotate tool after a flip gives "
                        // rotate" with a leading space.
                        String label = "";
                        if (selectedTool == cropModeItem) {
                            label += cropRatioLabel;
                        }
                        if (rotated) {
                            label += " rotate";
                        }
                        reportResourceEventWithExtra(R.string.ga_save, label);
                        // save the edited bitmap as png and return its path
                        String savePath = FileStorage.getCacheDirPath() + "cache_crop.png";
                        if (null != editedBitmap) {
                            try {
                                BitmapUtils.saveAsPng(editedBitmap, savePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // -2 marks failure both when there is no bitmap and when writing
                                // throws. The code still reaches setResult, or the GrabCut
                                // hand-off is skipped.
                                result = -2;
                            }
                        } else {
                            result = -2;
                        }

                        final int resultCode = result;
                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        WFApp.getInstance().dismissProgress();
                                        Bundle bundle = getIntent().getExtras();
                                        if (null == bundle) {
                                            bundle = new Bundle();
                                        }

                                        // On success under flag 2014102401, the incoming extras
                                        // plus "filepath" go on to GrabCutActivity through a
                                        // LaunchRequest. This path returns before setResult and
                                        // finish.
                                        if (launchFlag == 2014102401 && resultCode == RESULT_OK) {
                                            bundle.putString("filepath", savePath);
                                            LaunchRequest request = new LaunchRequest();
                                            request.setExtras(bundle);
                                            request.markFinished();
                                            startWithOptionsClass(request, GrabCutActivity.class);
                                            return;
                                        }

                                        // The result is returned under "filePath" with a capital
                                        // P, while the incoming and GrabCut extras use "filepath".
                                        bundle.putString("filePath", savePath);
                                        Intent intent = new Intent();
                                        intent.putExtras(bundle);
                                        setResult(resultCode, intent);
                                        finish();
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Tool items have the icon at child 0 and the name at child 1. They use the same tag plus
     * "_active" drawable lookup as the ratio items.
     */
    private void setToolState(View view, boolean selected) {
        LinearLayout item = (LinearLayout) view;
        ImageView itemIconView = (ImageView) item.getChildAt(0);

        TextView itemNameView = (TextView) item.getChildAt(1);
        String tag = itemIconView.getTag().toString();
        if (selected) {
            tag = tag + "_active";
            itemNameView.setTextColor(getResources().getColor(R.b.i));
        } else {
            itemNameView.setTextColor(getResources().getColor(R.b.j));
        }
        int drawableId = WFApp.getInstance().getResourceId("drawable", tag);
        if (drawableId > 0) {
            itemIconView.setImageResource(drawableId);
        }
    }

    /**
     * Hiding the old tool must come first: hideRotateView moves rotateView's output into
     * workingBitmap before showCropView hands workingBitmap to cropView.
     */
    private void selectTool(View view) {
        if (null != selectedTool) {
            setToolState(selectedTool, false);
            if (selectedTool == cropModeItem) {
                hideCropView();
            } else if (selectedTool == rotateModeItem) {
                hideRotateView();
            }
        }

        selectedTool = view;
        setToolState(selectedTool, true);
        if (selectedTool == cropModeItem) {
            showCropView();
        } else if (selectedTool == rotateModeItem) {
            showRotateView();
        }
    }

    /**
     * Each time crop is shown, the ratio resets to free and the sub toolbar opens. Under flag
     * 2014102401 the arrow and sub toolbar are hidden instead, so no ratio can be chosen.
     */
    private void showCropView() {
        cropView.setVisibility(View.VISIBLE);
        cropView.a(workingBitmap);
        if (launchFlag == 2014102401) {
            toggleArrow.setVisibility(View.GONE);
            subToolBar.setVisibility(View.GONE);
        } else {
            cropToolBar.setVisibility(View.VISIBLE);
            selectRatio(freeRatioItem);
            if (subToolBar.getVisibility() == View.GONE) {
                toggleSubToolBar();
            }
        }
    }

    /**
     * Restores the arrow that showCropView may have hidden under flag 2014102401.
     */
    private void hideCropView() {
        cropView.setVisibility(View.GONE);
        cropToolBar.setVisibility(View.GONE);
        toggleArrow.setVisibility(View.VISIBLE);
    }

    /**
     * Passes the current workingBitmap, including any earlier rotations kept in it, and opens the
     * sub toolbar if it is closed.
     */
    private void showRotateView() {
        rotateView.setVisibility(View.VISIBLE);
        rotateView.setImageBitmap(workingBitmap);
        rotateToolBar.setVisibility(View.VISIBLE);
        if (subToolBar.getVisibility() == View.GONE) {
            toggleSubToolBar();
        }
    }

    private void hideRotateView() {
        rotateView.setVisibility(View.GONE);
        rotateToolBar.setVisibility(View.GONE);
        // Adopts the bitmap returned by rotateView.e() as the new working image. The old one is
        // released only when it is a different object, so a bitmap still in use is not released.
        if (workingBitmap != rotateView.e()) {
            FileUtil.recycleBitmap(workingBitmap);
            workingBitmap = rotateView.e();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The PicBot style uses the custom title bar from setupTitleBar instead of an inflated
        // menu.
        if (uiStyle.equals("PicBot")) {
            return super.onCreateOptionsMenu(menu);
        }

        getMenuInflater().inflate(R.e.a, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This menu item starts the same save as the PicBot title-bar button.
        if (item.getItemId() == R.c.a) {
            saveResult();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void setupTitleBar() {
        // Inflates a custom action bar view stretched to the activity width. Its two buttons route
        // into onClick, where aF saves and aB goes back.
        if (uiStyle.equals("PicBot")) {
            View vCustomView = LayoutInflater.from(this).inflate(R.d.g, null);
            getActionBar().setCustomView(vCustomView);
            ViewGroup.LayoutParams layoutParams = vCustomView.getLayoutParams();
            layoutParams.width = DeviceInfo.getActivityScreenWidth(this);

            vCustomView.findViewById(R.c.aF).setOnClickListener(this);
            vCustomView.findViewById(R.c.aB).setOnClickListener(this);
        }
    }
}
