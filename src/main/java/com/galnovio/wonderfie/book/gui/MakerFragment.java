/*
 * Edits one page of a book over a 640x960 template. The page has background and foreground images,
 * photo slots scaled to the shown size, article and single-line text layers from the template or
 * saved state, and free text widgets in a MultiTouchView. onCreate reads the template and saved
 * FillInPicture from the arguments. onActivityCreated binds the views, fits the board into a 2:3
 * box and calls loadSlots, which adds placeholder slot views and starts the image loads. When an
 * image first reports a usable size, the shared size listener derives a ratio from its width, then
 * positions slots and builds article, text and photo layers from that ratio. Edits go through a
 * shared text editor panel, an article panel, an effect panel or other activities whose results
 * return by request code to onActivityResult, and most of them set the changed flag. The host
 * swaps templates with restoreState or commitTemplate, tracks edits with hasChanges and
 * clearChanges, and exports with collectData and saveSnapshot.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.galnovio.graphlibray.effect.EffectProcessor;
import com.galnovio.graphlibray.effect.EffectFilters;
import com.galnovio.graphlibray.effect.filter.FilterType;
import com.galnovio.graphlibray.jni.FaceDetector;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.adapter.EffectAdapter;
import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.dialog.ConfirmDialog.ConfirmCallback;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.photo.gui.PhotoSelectActivity;
import com.galnovio.wonderfie.source.font.ColorPickerAdapter;
import com.galnovio.wonderfie.source.font.ColorPickerAdapter.OnColorSelectListener;
import com.galnovio.wonderfie.source.font.Font;
import com.galnovio.wonderfie.source.font.FontListAdapter;
import com.galnovio.wonderfie.source.font.FontListAdapter.OnFontSelectListener;
import com.galnovio.wonderfie.source.font.FontPluginProvider;
import com.galnovio.wonderfie.source.font.FontUtils;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagDetailText;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.HvScrollView;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfie.view.TouchImageView;
import com.galnovio.wonderfie.view.autofittextview.AutofitHelper;
import com.galnovio.wonderfie.view.autofittextview.AutofitTextView;
import com.galnovio.wonderfie.view.horizontallist.HListView;
import com.galnovio.wonderfie.view.multiview.MultiTouchView;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MakerFragment extends BaseFragment {

    /**
     * Built in onCreate only when a template arrived; onActivityCreated returns early while it is
     * null, so a null loader means no view was ever bound.
     */
    private ImageLoaderWrapper imageLoader;
    /**
     * Holds one placeholder ImageView per template position; its child count serves as the slot
     * count in commitTemplate, initSelectedPics, clearChanges and hasChanges.
     */
    private RelativeLayout slotLayout;
    /**
     * pictureLayer holds one RelativeLayout wrapper per slot, tagged with its Integer index and
     * holding a TouchImageView at child 0; layerLayout holds the article TextViews and textLayer
     * the AutofitTextViews of text layers.
     */
    private RelativeLayout pictureLayer, layerLayout, textLayer;
    private MyImageView backgroundView, foregroundView;
    private MagDetailItem template;
    /**
     * Saved user state for the page; may be null, in which case refreshWidgets, addArticleLayers
     * and addTextLayers return without adding anything.
     */
    private FillInPicture fillInPicture;
    HvScrollView scrollView;
    private RelativeLayout boardLayout;
    MultiTouchView multiTouchView;
    private HListView effectList;

    /**
     * Working copy of the slot positions, one entry per slot, rebuilt by initSelectedPics; an
     * entry stays null when the saved state has fewer positions than the template has slots.
     */
    FillInPicture.ImagePos[] imagePositions;
    /**
     * True after resetLayout until the size listener has laid out the slots once; both images
     * share that listener, so the flag keeps the second size report from laying out again.
     */
    private boolean layoutPending = true;
    /**
     * Set by edits; hasChanges also looks at each TouchImageView's own changed state, so this flag
     * alone does not cover photo moves.
     */
    boolean changed = false;
    private RelativeLayout textAnimLayer;

    private int emptySlotImage = R.drawable.mag_edit_addpic;
    /**
     * Becomes true at the end of the first loadSlots; hasChanges reports no changes before that.
     */
    private boolean initialized = false;
    private String cacheDir;
    /**
     * Maps a slot index to the last bitmap loaded for it; showFilterPanel uses it as the effect
     * source and does nothing for a slot with no entry.
     */
    private SparseArray bitmapCache = new SparseArray();

    /**
     * Both callbacks come from setEditAreaCallbacks and are null-checked before each use, so
     * leaving them unset is allowed.
     */
    private MessageHandler showEditAreaCallback;
    MessageHandler hideEditAreaCallback;

    /**
     * Shared by loadImageSlot and showFilterPanel; setSource replaces the source, so the later
     * caller decides what render works on.
     */
    private EffectProcessor effectProcessor = new EffectProcessor();
    /**
     * Set by commitTemplate so that the next loadImage with a non-empty path keeps the current
     * bitmap on screen instead of blanking it; that call resets it, so it applies once.
     */
    private boolean suppressBlank = false;

    /**
     * Slot index waiting for a photo picker result; set just before the picker is started with
     * request code 14102 and read in that case of onActivityResult.
     */
    int pendingIndex = -1;
    private AsyncLoader fontLoader;
    private LinearLayout effectPanel;
    private RelativeLayout articleAnimLayer;
    /**
     * Working lists rebuilt by addTextLayers and addArticleLayers on each layout; their items are
     * edited in place and collectData copies the lists back into fillInPicture.
     */
    private List<MagDetailText> textList;
    private List<MagDetailLayer> layerList;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field stays null, including imageLoader, so onActivityCreated
        // skips all view setup.
        Bundle args = this.getArguments();
        if (args == null) {
            return;
        }
        this.fillInPicture = args.getParcelable("fillInPic");
        this.template = args.getParcelable("template");

        // A missing template shows an error dialog whose OK button finishes the hosting activity;
        // imageLoader is left null, so no view setup follows.
        if (this.template == null) {
            ConfirmDialog dialog = new ConfirmDialog(getActivity());
            dialog.setMessageRes(R.string.wf_book_shelf_edit_temp_error);
            dialog.addConfirmButton(android.R.string.ok, new ConfirmCallback() {

                @Override
                public void onConfirm() {
                    getActivity().finish();
                }
            });
            dialog.show();
            return;
        }

        // Uses cacheDir as it stands at this point, so setCacheDir must be called before the
        // fragment is created for the loader to use it.
        this.imageLoader = new ImageLoaderWrapper(this.cacheDir, Bitmap.Config.ARGB_8888);
    }

    public final void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Array order sets the cycle of the article panel buttons: left to center to right and back to
     * left, and 11 to 13 to 16 and back to 11.
     */
    static final String[] ALIGNMENTS = new String[]{"left", "center", "right"};
    static final int[] FONT_SIZES = new int[]{11, 13, 16};
    /**
     * Matches case-insensitively; any value other than center or right gets left gravity, and text
     * always sits at the top.
     */
    private void applyAlignment( TextView text,LayerExtraArticle extra) {
        String align = extra.getAlign();
        if (align.equalsIgnoreCase("center")) {
            text.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        } else if (align.equalsIgnoreCase("right")) {
            text.setGravity(Gravity.TOP | Gravity.RIGHT);
        } else {
            text.setGravity(Gravity.TOP | Gravity.LEFT);
        }
    }

    /**
     * Removes all generated slot, layer and text views, closes every panel and swaps the template;
     * pictureLayer children are kept, and initSelectedPics later reuses or trims them. Setting
     * layoutPending lets the next size report lay the page out again.
     */
    private void resetLayout(MagDetailItem template) {
        layoutPending = true;
        slotLayout.removeAllViews();
        clearTextLayers();
        clearArticleLayers();
        layerLayout.removeAllViews();
        textLayer.removeAllViews();
        closeTextEditor();
        closeArticlePanel();
        hideEffectPanel();
        this.template = template;
        if (hideEditAreaCallback != null) {
            hideEditAreaCallback.handle(null);
        }
    }

    /**
     * Replaces template and saved state together and clears the changed flag; mode is passed to
     * loadSlots, where 1 and 2 play the overlay transition and 0 does not.
     */
    public final void restoreState(MagDetailItem template, FillInPicture fillInPicture, int mode) {
        this.changed = false;
        this.resetLayout(template);

        this.fillInPicture = fillInPicture;
        this.loadSlots(mode);
    }

    /**
     * Switches to another template while keeping the user's photos: the current slot positions are
     * written into fillInPicture and the page is reloaded.
     */
    public final void commitTemplate(MagDetailItem template) {
        suppressBlank = true;
        changed = true;
        // The slot count is taken before resetLayout empties slotLayout; afterwards it would read
        // zero.
        int slotCount = slotLayout.getChildCount();
        this.resetLayout(template);

        if (this.fillInPicture == null) {
            // A new FillInPicture is sized by the old slot count when there was no saved state
            // yet.
            this.fillInPicture = new FillInPicture(slotCount);
        }

        // With these lists null, addTextLayers and addArticleLayers fall back to the new
        // template's own texts and layers.
        this.fillInPicture.setTextLayers(null); // 清空原模板文字
        this.fillInPicture.setDetailLayers(null);

        // Copies each working position into fillInPicture, appending where it is shorter; for
        // example, with 2 saved positions and 3 slots, indices 0 and 1 are replaced and index 2 is
        // appended. imagePositions must have at least slotCount entries, which initSelectedPics
        // ensures by sizing it from the same slot layout.
        int posCount = this.fillInPicture.getImagePosCount();
        for (int i = 0; i < slotCount; ++i) {
            FillInPicture.ImagePos slot = this.imagePositions[i];
            if (posCount <= i) {
                this.fillInPicture.addImagePos(slot);
            } else {
                this.fillInPicture.setImagePos(i, slot);
            }
        }
        // Mode 0, so the new template loads without the overlay transition.
        this.loadSlots(0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.d.T, parent, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.info(getClass(), "onActivityCreated");
        // No template was given, so no view is bound and later calls that touch views would find
        // null fields.
        if (this.imageLoader == null) {
            return;
        }

        this.scrollView = (HvScrollView) this.getView().findViewById(R.c.bA);
        boardLayout = (RelativeLayout) getView().findViewById(R.c.bv);
        slotLayout = (RelativeLayout) getView().findViewById(R.c.bo);
        this.layerLayout = (RelativeLayout) getView().findViewById(R.c.bq);
        this.articleAnimLayer = (RelativeLayout) getView().findViewById(R.c.br);
        this.textLayer = (RelativeLayout) getView().findViewById(R.c.bs);
        this.textAnimLayer = (RelativeLayout) getView().findViewById(R.c.bt);
        pictureLayer = (RelativeLayout) getView().findViewById(R.c.by);
        backgroundView = (MyImageView) getView().findViewById(R.c.S);
        foregroundView = (MyImageView) getView().findViewById(R.c.Z);
        // Removes any touch listener on the two full-page images so they do not take the board's
        // touches.
        backgroundView.setOnTouchListener(null);
        foregroundView.setOnTouchListener(null);

        this.multiTouchView = (MultiTouchView) this.getView().findViewById(R.c.w);
        // Close and zoom corner icons are loaded as 25 dp squares and drawn at that size on the
        // selected widget's border.
        int borderSize = CommonUtils.dpToPx(this.getActivity(), 25);
        com.c.a.b.a.e size = new com.c.a.b.a.e(borderSize, borderSize);
        Bitmap close = this.imageLoader.loadBitmapWithOptions(R.drawable.basic_ic_border_close, size);
        Bitmap zoom = this.imageLoader.loadBitmapWithOptions(R.drawable.basic_ic_border_zoom, size);
        this.multiTouchView.setCornerIcon(close, borderSize, borderSize);
        this.multiTouchView.setScaleIcon(zoom, borderSize, borderSize);
        // Three handlers: the first marks a change, clears article and text selection and opens
        // the editor on the selected widget without the keyboard; the second does nothing; the
        // third opens the editor with the keyboard.
        this.multiTouchView.setCallbacks(new MessageHandler() {
            @Override
            public void handle(Message msg) {
                changed = true;
                clearLayerSelection();
                clearTextSelection();
                View v = multiTouchView;
                MessageHandler fontCallback;
                MessageHandler textCallback;
                textCallback = createTextCallback();
                fontCallback = createFontCallback();
                openTextEditor(v, textCallback, fontCallback, false);
            }
        }, new MessageHandler() {
            @Override
            public void handle(Message msg) {
            }
        }, new MessageHandler() {
            @Override
            public void handle(Message msg) {
                View v = multiTouchView;
                MessageHandler fontCallback;
                MessageHandler textCallback;
                textCallback = createTextCallback();
                fontCallback = createFontCallback();
                openTextEditor(v, textCallback, fontCallback, true);
            }
        });
        // After a widget is deleted, an empty view closes the editor and hides the edit area;
        // otherwise the first remaining widget becomes selected so the editor still has a widget
        // to work on.
        this.multiTouchView.setOnDeleteCallback(new MessageHandler() {
            @Override
            public void handle(Message msg) {
                List<PinchWidget> widgets = multiTouchView.getWidgets();
                if (widgets == null || widgets.size() == 0) {
                    closeTextEditor();
                    if (hideEditAreaCallback != null)
                        hideEditAreaCallback.handle(null);
                    return;
                }
                PinchWidget first = widgets.get(0);
                multiTouchView.setSelectedWidget(first);
                multiTouchView.invalidate();
            }
        });

        effectPanel = (LinearLayout) this.getView().findViewById(R.c.aK);
        effectList = (HListView) this.getView().findViewById(R.c.K);
        // A tap on the panel outside the effect list closes it.
        effectPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEffectPanel();
            }
        });

        // Fits the board into a 640:960 box within the screen less 50 dp across and 105 dp down.
        // With 1000x1600 px available, the width ratio 1.5625 is below the height ratio 1.667, so
        // the height becomes 1000*960/640 = 1500; with 1000x1200 the width ratio wins and the
        // width becomes 1200*640/960 = 800.
        int screenWidth = DeviceInfo.getActivityScreenWidth(this.getActivity()) - CommonUtils.dpToPx(
                this.getActivity(), 50);
        int screenHeight = DeviceInfo.getContentHeight(this.getActivity())
                - CommonUtils.dpToPx(this.getActivity(), 105);
        float ratioWidth = screenWidth / 640.0f;
        float ratioHeight = screenHeight / 960.0f;
        if (ratioWidth > ratioHeight) {
            screenWidth = (int) (screenHeight * 640 / 960.0f);
        } else {
            screenHeight = (int) (screenWidth * 960 / 640.0f);
        }
        backgroundView.getLayoutParams().width = screenWidth;
        foregroundView.getLayoutParams().width = screenWidth;
        backgroundView.getLayoutParams().height = screenHeight;
        foregroundView.getLayoutParams().height = screenHeight;
        // A tap on empty page area drops every selection and closes both edit panels.
        backgroundView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                clearLayerSelection();
                clearTextSelection();
                closeTextEditor();
                closeArticlePanel();
                if (hideEditAreaCallback != null)
                    hideEditAreaCallback.handle(null);
            }
        });
        this.loadSlots(0);
    }

    /**
     * Detaching the adapter and dropping effectAdapter leaves no effect list that could take
     * clicks until showFilterPanel builds a new one.
     */
    final void hideEffectPanel() {
        effectPanel.setVisibility(View.GONE);
        effectList.setAdapter((ListAdapter) null);
        effectAdapter = null;
    }

    /**
     * Rebuilds the pinch widgets from saved state; each saved widget is cast to PinchTextWidget,
     * so any other kind would throw ClassCastException.
     */
    private void refreshWidgets() {
        multiTouchView.clearWidgets();

        if (this.fillInPicture == null) {
            return;
        }
        List<PinchWidget> widgets = this.fillInPicture.getPinchWidgets();
        if (widgets != null) {
            int count = widgets.size();
            for (int i = 0; i < count; ++i) {
                PinchTextWidget textWidget = (PinchTextWidget) widgets.get(i);
                multiTouchView.addWidget(textWidget);
            }
            multiTouchView.invalidate();
        }
    }
    private void loadSlots(final int mode) {
        // The overlay is sized to the board's current size so a snapshot can cover it exactly
        // during the transition.
        ImageView overlayImage = (ImageView) getView().findViewById(R.c.bp);
        overlayImage.getLayoutParams().width = boardLayout.getWidth();
        overlayImage.getLayoutParams().height = boardLayout.getHeight();

        // Modes 1 and 2 draw the current board into the overlay before anything is replaced, and
        // detach the size listeners; they are set again below only for images the template
        // supplies.
        if (mode == 1 || mode == 2) {
            this.backgroundView.setSizeListener(null);
            this.foregroundView.setSizeListener(null);

            Bitmap bmp = BitmapUtils.captureView(boardLayout);
            AppLog.info(this.getClass(), "bmp:" + bmp);
            overlayImage.setImageBitmap(bmp);
            overlayImage.setVisibility(View.VISIBLE);
        }

        int slotCount = 0;
        Object leftUri = template.getSecond();
        Object rightUri = template.getThird();
        // A null position list counts as zero slots; the picture layer is then hidden, and because
        // the size listener returns early with no slots, it stays hidden.
        List<ImagePosition> slots = this.template.getPositions();
        slotCount = (slots != null) ? slots.size() : 0;
        if (slotCount == 0) {
            this.pictureLayer.setVisibility(View.INVISIBLE);
        }
        // Each placeholder starts GONE and is shown and positioned by the size listener; a tap
        // records the slot in pendingIndex and opens the photo picker with request code 14102.
        for (int i = 0; i < slotCount; ++i) {
            ImageView slotImage = new ImageView(this.getActivity());
            slotImage.setBackgroundResource(this.emptySlotImage);
            slotImage.setVisibility(View.GONE);

            final int index = i;
            slotImage.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    pendingIndex = index;
                    ((BaseActivity) getActivity()).startActivityForResult2(PhotoSelectActivity.class, 14102);
                }
            });
            slotLayout.addView(slotImage);
        }
        // One listener serves both images; layoutPending makes only the first usable size report
        // do the layout.
        final MyImageView.SizeListener sizeListener = this.createSizeListener(this.template);
        // This local handler is the image-load callback, not the showEditAreaCallback field
        // set by setEditAreaCallbacks. The same handler is passed to both image loads.
        MessageHandler imageLoadCallback = new MessageHandler() {
            // Runs once per finished image load, so with both images supplied the transition
            // starts twice; mode 1 uses one pair of animations and mode 2 the other, and the
            // overlay is hidden and its bitmap released when its animation ends.
            @Override
            public void handle(Message msg) {
                if (mode == 1 || mode == 2) {
                    int openAnimRes = R.a.f;
                    int closeAnimRes = R.a.g;
                    if (mode == 1) {
                        openAnimRes = R.a.h;
                        closeAnimRes = R.a.e;
                    }
                    Animation overlayAnim = AnimationUtils.loadAnimation(getActivity(), openAnimRes);
                    overlayAnim.setAnimationListener(new AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            overlayImage.setVisibility(View.GONE);
                            overlayImage.setImageBitmap(null);
                        }
                    });
                    overlayImage.startAnimation(overlayAnim);
                    Animation boardAnim = AnimationUtils.loadAnimation(getActivity(), closeAnimRes);
                    boardLayout.startAnimation(boardAnim);
                }
            }
        };
        // A null entry leaves that view untouched and without a listener; an Integer 0 clears the
        // image instead of loading anything.
        if (leftUri != null) {
            this.backgroundView.setSizeListener(sizeListener);
            if (leftUri.equals(0)) {
                this.backgroundView.setImageBitmap(null);
            } else {
                this.imageLoader.displayWithCallback(leftUri, this.backgroundView, imageLoadCallback);
            }
        }
        if (rightUri != null) {
            this.foregroundView.setSizeListener(sizeListener);
            if (rightUri.equals(0)) {
                this.foregroundView.setImageBitmap(null);
            } else {
                this.imageLoader.displayWithCallback(rightUri, foregroundView, imageLoadCallback);
            }
        }
        // Pinch widgets do not depend on the size ratio, so they are restored here instead of in
        // the size listener.
        refreshWidgets();
        initialized = true;
    }

    /**
     * Deselects every article view and returns whether any was selected; text layers are handled
     * by clearTextSelection.
     */
    final boolean clearLayerSelection() {
        View child;
        int childCount = this.layerLayout.getChildCount();
        boolean anySelected = false;
        for (int i = 0; i < childCount; ++i) {
            child = layerLayout.getChildAt(i);
            if (child.isSelected()) {
                child.setSelected(false);
                anySelected = true;
            }
        }
        return anySelected;
    }
    /**
     * Text size in pixels is the stored size times ratio, and the line count is how many lines fit
     * the scaled height. With height 200, ratio 0.75 and 2 dp = 4 px, h is 150, size 16 gives 12
     * px text, and (150+4)/(12+4) = 9.6 truncates to 9 lines.
     */
    private void applyArticleStyle(final float ratio, final TextView text, final int height, LayerExtraArticle extra) {
        int linePadding = CommonUtils.dpToPx(getActivity(), 2);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, extra.getSize() * ratio);
        text.setLineSpacing(2f, 1f);
        int h = (int) (height * ratio);
        int maxLines = (int) ((h + linePadding) / (text.getTextSize() + linePadding));
        text.setLines(maxLines);
    }
    /**
     * Same as clearLayerSelection but for the text layer views.
     */
    final boolean clearTextSelection() {
        View child;
        int childCount = textLayer.getChildCount();
        boolean isHasSelect = false;
        for (int i = 0; i < childCount; i++) {
            child = textLayer.getChildAt(i);
            if (child.isSelected()) {
                child.setSelected(false);
                isHasSelect = true;
            }

        }
        return isHasSelect;
    }
    private MyImageView.SizeListener createSizeListener(final MagDetailItem template) {
        return new MyImageView.SizeListener() {
            @Override
            public void onSizeKnown(final int width, final int height) {

                // Sizes of one pixel or less are ignored, so the layout waits for a real image
                // size.
                if (width <= 1 || height <= 1) {
                    return;
                }
                final int count = slotLayout.getChildCount();
                // Nothing to do without slots or after the layout for this template is already
                // done.
                if (count == 0 || !layoutPending) {
                    return;
                }
                // Cleared before the work so that the other image's size report, arriving later,
                // returns at the check above.
                layoutPending = false;

                // 原始图片背景尺寸为640x960，此处按照当前比率计算
                final float ratio = width / 640.0f;
                AppLog.warn(getClass(), "scale:" + String.valueOf(ratio));
                AppLog.warn(getClass(), width + "," + height);

                List<ImagePosition> slots = MakerFragment.this.template.getPositions();
                for (int i = 0; i < count; ++i) {
                    ImageView child = (ImageView) slotLayout.getChildAt(i);

                    // Placeholders still GONE are the ones not yet laid out; visible ones are
                    // skipped.
                    if (child.getVisibility() == View.VISIBLE) {
                        continue;
                    }
                    child.setVisibility(View.VISIBLE);

                    if (slots == null) {
                        continue;
                    }

                    // Positions and placeholders match by index because loadSlots created one
                    // placeholder per position.
                    ImagePosition slot = slots.get(i);
                    LayoutParams params = (LayoutParams) child.getLayoutParams();
                    params.leftMargin = (int) (ratio * slot.left);
                    params.topMargin = (int) (ratio * slot.top);
                    params.width = (int) (ratio * slot.width);
                    params.height = (int) (ratio * slot.height);
                    AppLog.warn(getClass(), "resultLeft:" + params.leftMargin);
                    AppLog.warn(getClass(), "resultTop:" + params.topMargin);
                    AppLog.warn(getClass(), "resultWidth:" + params.width);
                    AppLog.warn(getClass(), "resultHeight:" + params.height);
                }

                // Article and text layers use the same ratio; initSelectedPics comes last because
                // it copies the slot layout params set in the loop above.
                addArticleLayers(ratio);
                addTextLayers(ratio);
                initSelectedPics();
            }
        };
    }
    private void loadImage(final TouchImageView imageView, final String filePath, final int index,
            final MessageHandler callback) {
        // A fresh gesture detector is attached on each load, bound to this view and slot index.
        imageView.setGestureDetector(new GestureDetector(getActivity(), new ImageGestureListener(imageView, index)));
        if (TextUtils.isEmpty(filePath)) {
            imageView.setImageBitmap(null);
        } else {
            // The old bitmap is cleared unless commitTemplate asked to keep it, in which case the
            // flag is reset so only that one load keeps it.
            if (!suppressBlank) {
                imageView.setImageBitmap(null);
            } else {
                suppressBlank = false;
            }
            // The load waits for the next layout pass so the view has its final size; the listener
            // removes itself first so it runs once.
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    imageLoader.displayWithCallback(filePath, imageView, callback);
                }
            });
        }
    }

    /**
     * The path is stored as the view's tag; showFilterPanel reads that tag and does nothing while
     * it is null.
     */
    private void loadImageSlot(final TouchImageView imageView, final String filePath, final int index) {
        imageView.setTag(filePath);
        this.loadImage(imageView, filePath, index, new MessageHandler() {
            @Override
            public void handle(Message event) {
                // On load the bitmap is cached for this slot, and the saved matrix, face data and
                // effect from fillInPicture are applied in that order.
                bitmapCache.put(index, event.obj);
                imageView.resetState();
                if (fillInPicture == null || fillInPicture.getImagePosCount() <= index) {
                    return;
                }
                FillInPicture.ImagePos pos = fillInPicture.getImagePos(index);
                if (pos == null) {
                    return;
                }

                // The matrix comes from fillInPicture, not from imagePositions, because
                // initSelectedPics does not copy it.
                float[] values = pos.getMatrix();
                if (values != null) {
                    Matrix m = new Matrix();
                    m.setValues(values);
                    imageView.setMatrix(m);
                }
                imageView.setFaceRect(pos.getFaceRect());
                imageView.setFaceBaseWidth(pos.getFaceBaseWidth());

                // The position's path holds a filter enum name; an empty or unknown name gives no
                // filter and the plain bitmap stays.
                String path = pos.getPath();
                FilterType filter = findFilter(path);
                if (filter == null) {
                    return;
                }
                effectProcessor.setSource((Bitmap) event.obj);
                imageView.setImageBitmap(effectProcessor.render(filter.ordinal()));
            }
        });
    }

    /**
     * Linear search by enum constant name; no constant has an empty name, so an empty or null name
     * returns null.
     */
    private static FilterType findFilter(String name) {
        List<FilterType> filters = EffectFilters.getFilterTypes();
        int count = filters.size();
        for (int i = 0; i < count; ++i) {
            FilterType f = filters.get(i);
            if (f.name().equals(name)) {
                return f;
            }
        }
        return null;
    }
    /**
     * Passed as the second handler to openTextEditor; it syncs the color picker to the selected
     * pinch widget and sets a listener that recolors that widget. fontAdapter must already exist,
     * which openTextEditor ensures before calling it.
     */
    final MessageHandler createFontCallback() {
        MessageHandler fontCallback;
        fontCallback = new MessageHandler() {
            @Override
            public void handle(Message msg) {
                syncColorSelection();
                fontAdapter.setOnColorSelectListener(new OnColorSelectListener() {
                    @Override
                    public void onColorSelected(String colorTag) {
                        if (multiTouchView == null)
                            return;
                        PinchTextWidget selected = (PinchTextWidget) multiTouchView.getSelectedWidget();
                        if (selected != null) {
                            changed = true;
                            selected.setTextColor(Color.parseColor(colorTag));
                            multiTouchView.invalidate();
                        }
                    }
                });
            }
        };
        return fontCallback;
    }
    private EditText textEditor;

    private ColorPickerAdapter fontAdapter;
    private ColorPickerAdapter articleFontAdapter;
    private ImageView fontSwitchButton;
    private HListView fontSelectorList;
    private HListView fontListView;
    private HListView articleFontList;

    private FontListAdapter fontListAdapter;
    private ImageView alignButton;
    private ImageView sizeButton;
    private LinearLayout articlePanel;

    /**
     * The view whose text the editor changes, a TextView or the MultiTouchView; while null, typing
     * writes nowhere.
     */
    private View editTarget;

    /**
     * 编辑及选择字体及颜色用
     */
    private void openTextEditor(final View v, MessageHandler textCallback, final MessageHandler fontCallback,
            final boolean showKeyboard) {
        // The previous target decides below whether the panel animates in; clearing the target
        // first keeps the setText further down from writing the new text into the old target.
        final View previousTarget = this.editTarget;
        this.editTarget = null;
        closeArticlePanel();
        // Scrolling stays off while the editor is open; closeTextEditor turns it back on.
        scrollView.setScrollEnabled(false);
        // The panel and its listeners are set up once; the listeners read fields such as
        // editTarget when they fire, so they work for any later target.
        if (textEditPanel == null) {
            textEditPanel = getView().findViewById(R.c.bg);
            // Each layout change of the panel, such as the keyboard resizing it, scrolls the
            // target back above the panel.
            textEditPanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                        int oldRight, int oldBottom) {
                    scrollToEditor();
                }
            });

            textEditor = (EditText) textEditPanel.findViewById(R.c.B);
            textEditor.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touching the text field hides the font pickers; returning false lets the
                    // EditText still handle the touch.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        hideFontPanel();
                    }
                    return false;
                }
            });
            textEditor.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Text goes to a TextView directly or to the selected widget of a
                    // MultiTouchView, and marks a change in either case.
                    if (editTarget == null)
                        return;
                    String text = textEditor.getText().toString();
                    if (editTarget instanceof TextView) {
                        ((TextView) editTarget).setText(text);
                        changed = true;
                    } else if (editTarget instanceof MultiTouchView) {
                        MultiTouchView multiTouchView = (MultiTouchView) editTarget;

                        PinchTextWidget selected = (PinchTextWidget) multiTouchView.getSelectedWidget();
                        if (selected != null) {
                            selected.setText(text);
                        }
                        MakerFragment.this.multiTouchView.invalidate();
                        changed = true;
                    }
                }
            });
            // The switch button toggles between the font pickers and the keyboard, updating focus
            // to match.
            fontSwitchButton = (ImageView) textEditPanel.findViewById(R.c.ar);
            fontSwitchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fontSelectorList.getVisibility() == View.VISIBLE) {
                        hideFontPanel();
                        textEditor.requestFocus();
                        DeviceInfo.toggleKeyboard();
                    } else {
                        showFontPanel();
                        DeviceInfo.hideKeyboard(textEditor);
                        textEditor.clearFocus();
                    }
                }
            });
            // The close button hides the keyboard, closes the editor and tells the host to hide
            // its edit area.
            textEditPanel.findViewById(R.c.aq).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollToEditor();
                    DeviceInfo.hideKeyboard(textEditor);
                    textEditor.clearFocus();
                    closeTextEditor();
                    if (hideEditAreaCallback != null)
                        hideEditAreaCallback.handle(null);
                }
            });
        }

        // For a MultiTouchView a widget must be selected, since its text is read without a null
        // check.
        CharSequence text = "";
        if (v instanceof TextView) {
            text = ((TextView) v).getText();
        } else if (v instanceof MultiTouchView) {
            PinchTextWidget selected = (PinchTextWidget) ((MultiTouchView) v).getSelectedWidget();
            text = selected.getText();
        }
        textEditor.setText(text);
        // Puts the cursor at the end of the loaded text.
        textEditor.setSelection(text.length());

        if (showKeyboard) {
            if (!textEditor.isFocused()) {
                textEditor.requestFocus();
            } else {
                DeviceInfo.hideKeyboard(textEditor);
            }
            DeviceInfo.toggleKeyboard();
        } else {
            textEditor.clearFocus();
            DeviceInfo.hideKeyboard(textEditor);
        }
        // The target is set only after the editor text is in place, so later typing goes to this
        // view.
        this.editTarget = v;

        // 初始化选择器
        if (fontSelectorList == null) {
            fontSelectorList = (HListView) textEditPanel.findViewById(R.c.G);
            fontSelectorList.setBackgroundColor(Color.parseColor("#f0f0f0"));
            fontSelectorList.setSelector(android.R.color.transparent);
        }
        // With fonts loaded, textCallback runs now; otherwise the font list is loaded and
        // textCallback runs once the adapter exists, since it dereferences fontListAdapter.
        if (this.fontListAdapter != null) {
            fontListAdapter.notifyDataSetChanged();
            if (textCallback != null)
                textCallback.handle(null);
        } else {
            LoadRequest request = new LoadRequest();
            request.setForce(true);
            if (fontLoader == null) {
                fontLoader = new FontPluginProvider(this.getActivity());
            }
            fontLoader.load(201504020, request, new ResponseCallback() {
                @Override
                public void onResult(LoadResult result) {
                    if (result.isSuccess()) {
                        Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    List list = (List) result.getData();
                    fontListAdapter = new FontListAdapter(getActivity(), list);
                    fontSelectorList.setAdapter(fontListAdapter);
                    if (textCallback != null)
                        textCallback.handle(null);
                }
            });
        }
        // The color list and fontAdapter are created once, before fontCallback runs, because that
        // callback uses fontAdapter.
        if (fontListView == null) {
            fontListView = (HListView) textEditPanel.findViewById(R.c.L);
            fontListView.setBackgroundColor(Color.parseColor("#f0f0f0"));
            fontListView.setSelector(android.R.color.transparent);
            fontAdapter = new ColorPickerAdapter(getActivity());
            fontListView.setAdapter(fontAdapter);
        }
        if (fontCallback != null)
            fontCallback.handle(null);
        // The editor always opens with the pickers hidden, showing the text field.
        hideFontPanel();

        // A panel already on screen gets no layout change, so it scrolls here; a newly shown panel
        // scrolls from its layout change listener.
        if (textEditPanel.getVisibility() == View.VISIBLE) {
            scrollToEditor();
        } else {
            textEditPanel.setVisibility(View.VISIBLE);
        }
        // The slide-in plays only when the target changes, not when the same view is edited again.
        if (v != previousTarget) {
            Animation in = AnimationUtils.loadAnimation(getActivity(), R.a.c);
            in.setDuration(300);
            textEditPanel.startAnimation(in);
        }
        if (showEditAreaCallback != null) {
            showEditAreaCallback.handle(null);
        }
    }
    private View textEditPanel;

    /**
     * Needs the editor set up by openTextEditor, since it uses those fields without null checks.
     */
    private void hideFontPanel() {
        fontSelectorList.setVisibility(View.GONE);
        fontListView.setVisibility(View.GONE);
        fontSwitchButton.setImageResource(R.drawable.mag_ic_edit_switch_font);
    }

    private void showFontPanel() {
        fontSelectorList.setVisibility(View.VISIBLE);
        fontListView.setVisibility(View.VISIBLE);
        fontSwitchButton.setImageResource(R.drawable.mag_ic_edit_switch_kb);
    }

    /**
     * Scrolls by the distance from the panel's top to the target's bottom on screen. With the
     * panel top at 1200 and a target from 900 with height 400, the bottom is 1300 and the view
     * scrolls 100 px down; a negative distance scrolls up.
     */
    private void scrollToEditor() {
        if (editTarget == null) {
            return;
        }
        int[] pos = new int[2];
        int[] targetPos = new int[2];
        textEditPanel.getLocationOnScreen(pos);
        editTarget.getLocationOnScreen(targetPos);

        int y1 = pos[1];
        // For the MultiTouchView the bottom of the selected widget is used instead of the view's
        // height, so a widget must be selected.
        int y2 = targetPos[1] + (editTarget instanceof MultiTouchView ? (int) ((PinchTextWidget) ((MultiTouchView) editTarget)
                .getSelectedWidget()).getBottom() : editTarget.getHeight());
        int delta = y2 - y1;
        if (delta != 0) {
            scrollView.smoothScrollBy(0, delta);
        }
    }

    /**
     * A null or unknown alignment shows the left icon.
     */
    private void updateAlignIcon(String align) {
        if ("right".equals(align)) {
            this.alignButton.setImageResource(R.drawable.article_align_right);
        } else if ("center".equals(align)) {
            this.alignButton.setImageResource(R.drawable.article_align_center);
        } else {
            this.alignButton.setImageResource(R.drawable.article_align_left);
        }
    }

    /**
     * Sizes 11, 16 and 20 have their own icons; 13 and any other size show the normal icon.
     */
    private void updateSizeIcon(int size) {
        if (size == 11) {
            this.sizeButton.setImageResource(R.drawable.article_size_small);
        } else if (size == 16) {
            this.sizeButton.setImageResource(R.drawable.article_size_large);
        } else if (size == 20){
            this.sizeButton.setImageResource(R.drawable.article_size_larger_2);
        } else {
            this.sizeButton.setImageResource(R.drawable.article_size_normal);
        }
    }
    /**
     * Both may be null; each use checks before calling.
     */
    public final void setEditAreaCallbacks(MessageHandler showEditAreaCallback, MessageHandler hideEditAreaCallback) {
        this.showEditAreaCallback = showEditAreaCallback;
        this.hideEditAreaCallback = hideEditAreaCallback;
    }

    /**
     * Always clears the target and re-enables scrolling, and returns true only if the panel was
     * showing, so callers can tell whether a tap only dismissed it.
     */
    final boolean closeTextEditor() {
        this.editTarget = null;
        scrollView.setScrollEnabled(true);
        if (textEditPanel != null && textEditPanel.getVisibility() != View.GONE) {
            textEditPanel.setVisibility(View.GONE);
            textEditor.clearFocus();
            DeviceInfo.hideKeyboard(textEditor);
            return true;
        }
        return false;
    }

    /**
     * Re-enables scrolling in every case and returns true only when the panel was visible and got
     * hidden.
     */
    final boolean closeArticlePanel() {
        scrollView.setScrollEnabled(true);
        if (articlePanel != null && articlePanel.getVisibility() == View.VISIBLE) {
            articlePanel.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Passed as the first handler to openTextEditor; it syncs the font list to the selected widget
     * and sets a listener that changes that widget's font. A null font clears the name to an empty
     * string.
     */
    final MessageHandler createTextCallback() {
        MessageHandler textCallback;
        textCallback = new MessageHandler() {
            @Override
            public void handle(Message msg) {
                syncFontSelection();
                fontListAdapter.setOnFontSelectListener(new OnFontSelectListener() {
                    @Override
                    public void onFontSelected(Font item) {
                        if (multiTouchView == null)
                            return;
                        PinchTextWidget selected = (PinchTextWidget) multiTouchView.getSelectedWidget();
                        if (selected != null) {
                            changed = true;
                            if (item == null) {
                                selected.setFontName("");
                            } else {
                                selected.setFontName(item.getFinalPath());
                            }
                            multiTouchView.invalidate();
                        }
                    }
                });
            }
        };
        return textCallback;
    }

    /**
     * Does nothing until the font list has loaded.
     */
    private void selectFont(String fontName) {
        if (this.fontListAdapter == null) {
            return;
        }
        this.fontListAdapter.selectByFile(fontName);
        this.fontListAdapter.notifyDataSetChanged();
        this.fontSelectorList.setSelection(this.fontListAdapter.getSelectedIndex());
    }

    /**
     * One per photo slot: anchorView is the slot's TouchImageView and position its slot index.
     */
    final class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {
        private View anchorView;
        int position;

        public ImageGestureListener(View anchor, int position) {
            this.anchorView = anchor;
            this.position = position;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            clearLayerSelection();
            clearTextSelection();
            closeTextEditor();
            closeArticlePanel();
            return super.onDown(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press opens the effect strip for this slot instead of the edit panels.
            super.onLongPress(e);
            closeTextEditor();
            closeArticlePanel();
            if (hideEditAreaCallback != null)
                hideEditAreaCallback.handle(null);
            showFilterPanel(position, this.anchorView);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            AppLog.info(this.getClass(), "single tap");
            boolean dismissable = closeTextEditor();
            // closeArticlePanel is called first in the expression so the short-circuit cannot skip
            // it; a tap that closed either panel does nothing else.
            dismissable = closeArticlePanel() || dismissable;
            if (dismissable) {
                if (hideEditAreaCallback != null) {
                    hideEditAreaCallback.handle(null);
                }
                return super.onSingleTapConfirmed(e);
            }

            // The menu rows are added below in the order replace, portrait, filter, synthesis and
            // text, and the switch cases rely on those indices.
            FragmentActivity activity = getActivity();
            final ListPopupWindow pop = new ListPopupWindow(activity);
            pop.setListSelector(MakerFragment.this.getResources().getDrawable(R.drawable.basic_list_selector));
            pop.setBackgroundDrawable(MakerFragment.this.getResources().getDrawable(
                    R.drawable.basic_pop_menu_light_bg));
            pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int menuIndex, long id) {
                    switch (menuIndex) {
                    case 0:
                        // Same path as tapping an empty placeholder: remember the slot and open
                        // the picker with code 14102.
                        pendingIndex = position;
                        ((BaseActivity) getActivity()).startActivityForResult2(PhotoSelectActivity.class, 14102);
                        break;
                    case 1:
                        // 人物特写(抠图)
                        launchActivity(position, "com.galnovio.wonderfie.gui.GrabCutActivity");
                        break;
                    case 2:
                        launchActivity(position, "com.galnovio.wonderfie.gui.EditActivity");
                        break;
                    case 3:
                        launchActivity(position, "com.galnovio.wonderfie.gui.ChangeBackgroundActiviy");
                        break;
                    case 4:
                        launchTextEditor();
                        break;
                    default:
                        break;
                    }
                    pop.dismiss();
                }
            });
            pop.setModal(true);

            WFApp ctx = WFApp.getInstance();
            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("img", R.drawable.mag_ic_edit_menu_replace);
            map.put("name", getString(R.string.wf_book_make_img_replace));
            data.add(map);

            map = new HashMap<String, Object>();
            map.put("img", R.drawable.mag_ic_edit_menu_people);
            map.put("name", getString(R.string.wf_graph_portriat));
            data.add(map);

            map = new HashMap<String, Object>();
            map.put("img", R.drawable.mag_ic_edit_menu_filter);
            map.put("name", getString(R.string.wf_graph_filter));
            data.add(map);

            map = new HashMap<String, Object>();
            map.put("img", R.drawable.mag_ic_edit_menu_change);
            map.put("name", getString(R.string.wf_graph_synthesis_photo));
            data.add(map);

            map = new HashMap<String, Object>();
            map.put("img", R.drawable.mag_ic_edit_menu_text);
            map.put("name", getString(R.string.wf_book_make_text_add));
            data.add(map);
            int itemLayoutRes = R.d.U;
            String[] from = new String[]{"img", "name"};
            int[] to = new int[]{R.c.ab, R.c.bT};
            pop.setAdapter(new SimpleAdapter(ctx, data, itemLayoutRes, from, to));

            // Centers the 120 dp menu on the slot horizontally by subtracting 60 dp from the
            // slot's center x. For a slot at left 100 and width 300 at density 3, 250 - 180 gives
            // an offset of 70.
            int horizontalOffset = anchorView.getLeft() + anchorView.getWidth() / 2
                    - CommonUtils.dpToPx(WFApp.getInstance(), 60f);
            int verticalOffset = anchorView.getTop() + anchorView.getHeight() / 2;

            pop.setHorizontalOffset(horizontalOffset);
            pop.setVerticalOffset(-verticalOffset);
            if (anchorView != null) {
                pop.setAnchorView(anchorView);
            }
            pop.setWidth(CommonUtils.dpToPx(MakerFragment.this.getActivity(), 120f));
            pop.show();

            return super.onSingleTapConfirmed(e);
        }
    }

    /**
     * Starts text entry with an empty string and request code 10002; pendingTextWidget is cleared
     * so the result creates a new widget.
     */
    private void launchTextEditor() {
        LaunchRequest request = new LaunchRequest();
        request.setExtras(BookTextEditActivity.createArguments(""));
        request.setRequestCode(10002);
        pendingTextWidget = null;
        ((BaseActivity) getActivity()).startWithOptionsClass(request, BookTextEditActivity.class);
    }

    private void showArticlePanel(final float ratio, final TextView textView, final MagDetailLayer item, LayerExtraArticle extra) {
        // The article panel and text editor are never open together; scrolling stays off until
        // closeArticlePanel.
        closeTextEditor();
        scrollView.setScrollEnabled(false);
        // The panel is bound once; later calls only move the color selection to this article's
        // color.
        if (articlePanel == null) {
            articlePanel = (LinearLayout) getView().findViewById(R.c.aJ);
            articleFontList = (HListView) articlePanel.findViewById(R.c.L);
            articleFontList.setBackgroundColor(Color.parseColor("#f0f0f0"));
            articleFontList.setSelector(android.R.color.transparent);
            articleFontAdapter = new ColorPickerAdapter(getActivity());
            articleFontAdapter.selectColor(extra.getColor());
            articleFontList.setAdapter(articleFontAdapter);
            alignButton = (ImageView) articlePanel.findViewById(R.c.R);
            sizeButton = (ImageView) articlePanel.findViewById(R.c.ao);
        } else {
            articleFontAdapter.selectColor(extra.getColor());
            articleFontAdapter.notifyDataSetChanged();
        }
        articlePanel.setVisibility(View.VISIBLE);
        this.updateAlignIcon(extra.getAlign());
        updateSizeIcon(extra.getSize());

        // The button listeners are set again on each opening so they act on this item and view;
        // each click parses the item's extra anew, so it sees earlier clicks.
        articlePanel.findViewById(R.c.ay).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                LayerExtraArticle extra = LayerExtraArticle.fromJson(item.getExtra());
                // Moves to the next alignment in the cycle: center at index 1 becomes right, right
                // at index 2 reaches the count and wraps to left, and an unknown value stays at -1
                // and becomes left.
                int count = ALIGNMENTS.length;
                int selected = -1;
                for (int i = 0; i < count; ++i) {
                    if (ALIGNMENTS[i].equals(extra.getAlign())) {
                        selected = i;
                        break;
                    }
                }
                ++selected;
                if (selected == count) {
                    selected = 0;
                }
                String align = ALIGNMENTS[selected];
                extra.setAlign(align);
                // Writing the JSON back into the layer item keeps the change in layerList, which
                // collectData exports.
                item.setExtra(extra.toJson().toString());
                applyAlignment(textView, extra);
                changed = true;
                updateAlignIcon(align);
            }
        });

        articlePanel.findViewById(R.c.aU).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                LayerExtraArticle extra = LayerExtraArticle.fromJson(item.getExtra());
                // Moves to the next font size: 16 at index 2 wraps to 11, and a size not in the
                // list such as 20 is not found and also becomes 11.
                int count = FONT_SIZES.length;
                int selected = -1;
                for (int i = 0; i < count; ++i) {
                    if (FONT_SIZES[i] == extra.getSize()) {
                        selected = i;
                        break;
                    }
                }
                ++selected;
                if (selected == count) {
                    selected = 0;
                }
                int size = FONT_SIZES[selected];
                extra.setSize(size);
                item.setExtra(extra.toJson().toString());
                // Reapplies the style so the line count is recomputed for the new size.
                applyArticleStyle(ratio, textView, item.getHeight(), extra);
                changed = true;
                updateSizeIcon(size);
            }
        });

        articleFontAdapter.setOnColorSelectListener(new OnColorSelectListener() {
            @Override
            public void onColorSelected(String colorTag) {
                LayerExtraArticle extra = LayerExtraArticle.fromJson(item.getExtra());
                extra.setColor(colorTag);
                item.setExtra(extra.toJson().toString());
                textView.setTextColor(Color.parseColor(colorTag));
                changed = true;
            }
        });

        // Scrolls the color list to the selected color.
        articleFontList.setSelection(articleFontAdapter.getSelectedIndex());

        Animation in = AnimationUtils.loadAnimation(this.getActivity(), R.a.c);
        in.setDuration(300);
        articlePanel.startAnimation(in);
        if (showEditAreaCallback != null) {
            showEditAreaCallback.handle(null);
        }
    }

    /**
     * Selects the given color tag in the text editor's color list; does nothing before that list
     * exists.
     */
    private void selectBgColor(String mainColor) {
        if (this.fontAdapter == null) {
            return;
        }
        this.fontAdapter.selectColor(mainColor);
        this.fontAdapter.notifyDataSetChanged();
        this.fontListView.setSelection(this.fontAdapter.getSelectedIndex());
    }

    /**
     * Selects the selected pinch widget's font in the font list; does nothing without a
     * MultiTouchView or a selected widget.
     */
    private void syncFontSelection() {
        if (this.multiTouchView == null) {
            return;
        }
        PinchTextWidget selected = (PinchTextWidget) this.multiTouchView.getSelectedWidget();
        if (selected != null) {
            this.selectFont(selected.getFontName());
        }
    }

    /**
     * Selects the selected pinch widget's color in the color list, if that list exists.
     */
    private void syncColorSelection() {
        if (this.multiTouchView == null) {
            return;
        }
        PinchTextWidget selected = (PinchTextWidget) this.multiTouchView.getSelectedWidget();
        if (selected != null) {
            int textColor = selected.getTextColor();
            if (this.fontAdapter != null) {
                this.fontAdapter.selectByColor(textColor);
                this.fontAdapter.notifyDataSetChanged();
                this.fontListView.setSelection(this.fontAdapter.getSelectedIndex());
            }
        }
    }

    private EffectAdapter effectAdapter;

    /**
     * Needs both a loaded path in the view's tag and a cached bitmap for the slot; without either
     * nothing opens.
     */
    private void showFilterPanel(int index, View visibleView) {
        Object uri = visibleView.getTag();
        if (uri == null) {
            return;
        }
        Bitmap raw = (Bitmap) bitmapCache.get(index);
        if (raw == null) {
            return;
        }
        // The panel size used for placement is 210x45 dp.
        int width = CommonUtils.dpToPx(getActivity(), 210);
        int height = CommonUtils.dpToPx(getActivity(), 45);
        AppLog.info(getClass(), "height:" + height + ",width:" + width);
        AppLog.info(this.getClass(), "fg height:" + foregroundView.getHeight() + ",width:" + foregroundView.getWidth());
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) effectList.getLayoutParams();
        // The left edge comes from the slot wrapper and is pulled back so the panel fits the page
        // width. At density 3 the panel is 630 px wide; with a page width of 720 and a wrapper at
        // left 300, 930 exceeds 720, so left becomes 90.
        int left = ((ViewGroup) visibleView.getParent()).getLeft();
        AppLog.info(this.getClass(), "bef left:" + String.valueOf(left));
        if ((left + width) > foregroundView.getWidth()) {
            left = foregroundView.getWidth() - width;
        }
        lp.leftMargin = left;
        AppLog.info(this.getClass(), "result left:" + String.valueOf(left));
        // The panel goes above the slot if there is room, below it if the slot is at most half the
        // page height, and otherwise 20 dp from the top.
        int top = ((ViewGroup) visibleView.getParent()).getTop();
        AppLog.info(this.getClass(), "bef top:" + visibleView.getTop());
        AppLog.info(this.getClass(), "image height:" + visibleView.getHeight());
        if (top >= height) { // 显示在图像上方
            top -= height;
        } else if (visibleView.getHeight() <= foregroundView.getHeight() / 2) { // 视为小图，显示在图像下方
            top = top + visibleView.getHeight();
        } else {
            top = CommonUtils.dpToPx(getActivity(), 20);
        }
        lp.topMargin = top;
        effectPanel.setVisibility(View.VISIBLE);

        FillInPicture.ImagePos pos = this.imagePositions[index];
        // A recycled cached bitmap is reloaded from the slot's image id at the same size and
        // cached again before it becomes the effect source.
        if (raw.isRecycled()) {
            raw = this.imageLoader.loadBitmapWithOptions(pos.getImageId(),
                    new com.c.a.b.a.e(raw.getWidth(), raw.getHeight()));
            bitmapCache.put(index, raw);
        }
        effectProcessor.setSource(raw);
        String effect = pos.getPath();

        // The list shows 60 dp previews built from the slot's image.
        int px = CommonUtils.dpToPx(getActivity(), 60);
        Bitmap nineImg = this.imageLoader.loadBitmapWithOptions(uri, new com.c.a.b.a.e(px, px));
        effectAdapter = new EffectAdapter(nineImg);
        effectAdapter.selectByName(effect);
        effectList.setAdapter(effectAdapter);
        effectList.setOnItemClickListener(new com.galnovio.wonderfie.view.horizontallist.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(com.galnovio.wonderfie.view.horizontallist.AdapterView<?> absListView, int position) {
                // Tapping the selected effect again does nothing.
                if (effectAdapter.getSelectedIndex() == position) {
                    return;
                }
                effectAdapter.setSelectedIndex(position);
                effectAdapter.notifyDataSetChanged();
                FilterType selectedItem = (FilterType) effectAdapter.getItem(position);
                // Renders the chosen filter onto the slot and stores its enum name in the
                // position, which loadImageSlot maps back with findFilter on the next load.
                Bitmap b = effectProcessor.render(selectedItem.ordinal());
                ((TouchImageView) visibleView).setImageBitmap(b);
                pos.setPath(selectedItem.name());
            }
        });
    }

    private PinchTextWidget pendingTextWidget;

    /**
     * Passes the slot index and current image id to the named activity. EditActivity gets code
     * 15427, ChangeBackgroundActiviy 15426 and any other name 14101; each of these results goes to
     * handlePickResult.
     */
    private void launchActivity(int position, final String activityName) {
        Bundle extras = new Bundle();
        extras.putInt("index", position);
        extras.putBoolean("forResult", true);
        extras.putString("filepath", this.imagePositions[position].getImageId());
        LaunchRequest request = new LaunchRequest();
        request.setExtras(extras);
        int requestCode = 14101;
        if ("com.galnovio.wonderfie.gui.EditActivity".equals(activityName)) {
            requestCode = 15427;
        } else if ("com.galnovio.wonderfie.gui.ChangeBackgroundActiviy".equals(activityName)) {
            requestCode = 15426;
        }
        request.setRequestCode(requestCode);
        ((BaseActivity) getActivity()).startWithOptionsName(request, activityName);
    }

    /**
     * The result's index picks the slot: its image id becomes the returned path and its effect is
     * cleared.
     */
    private void handlePickResult(Intent data) {
        changed = true;
        Bundle result = data.getExtras();
        int index = result.getInt("index");
        String newPath = result.getString("filepath");
        // 更换图片标识path
        this.imagePositions[index].setImageId(newPath);
        // 取消特效
        imagePositions[index].setPath("");
        // 刷新图片
        final ViewGroup imageLayoutTrueWrapper = (ViewGroup) pictureLayer.findViewWithTag(index);
        // Wrappers are tagged with an Integer index, so the boxed index finds the matching one; no
        // wrapper means no visible update.
        if (imageLayoutTrueWrapper == null) {
            return;
        }

        final TouchImageView imageView = (TouchImageView) imageLayoutTrueWrapper.getChildAt(0);
        imageView.setImageBitmap(null);
        imageView.resetState();
        // An empty path leaves the slot blank with its state reset.
        if (TextUtils.isEmpty(newPath)) {
            return;
        }
        imageView.setGestureDetector(new GestureDetector(getActivity(), new ImageGestureListener(imageView, index)));
        // Unlike loadImage, this loads the bitmap at once at the view's current size, then caches
        // and shows it.
        Bitmap finalImage = this.imageLoader.loadBitmapWithOptions(newPath, new com.c.a.b.a.e(imageView.getWidth(),
                imageView.getHeight()));
        bitmapCache.put(index, finalImage);
        imageView.setImageBitmap(finalImage);
        imageView.setTag(newPath);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // Photo picker result for the slot in pendingIndex.
        case 14102:
            if (resultCode != Activity.RESULT_OK) {
                break;
            }
            reportResourceEvent(R.string.ga_freecombmag_changepic);
            String newPath = data.getExtras().getString("filepath");
            if (TextUtils.isEmpty(newPath)) {
                return;
            }
            // 更换图片标识path
            FillInPicture.ImagePos pos = this.imagePositions[pendingIndex];
            // A slot without a saved position gets a new one so the picked path can be stored.
            if (pos == null) {
                pos = new FillInPicture.ImagePos();
                this.imagePositions[pendingIndex] = pos;
            }
            // The effect is cleared before the path comparison, so picking the same photo again
            // still drops its effect.
            pos.setPath("");

            String oldPath = pos.getImageId();
            // Picking the same photo again ends here without reloading.
            if (oldPath == null || !oldPath.equals(newPath)) {
                changed = true;
            } else {
                break;
            }

            pos.setImageId(newPath);
            ImageView imagePlaceHolder = (ImageView) slotLayout.getChildAt(pendingIndex);
            LayoutParams params = (LayoutParams) imagePlaceHolder.getLayoutParams();
            // 刷新图片
            ViewGroup imageLayoutWrapper = (ViewGroup) pictureLayer.findViewWithTag(pendingIndex);
            if (imageLayoutWrapper == null) {
                return;
            }
            final TouchImageView imageView = (TouchImageView) imageLayoutWrapper.getChildAt(0);
            imageView.setImageBitmap(null);
            imageView.resetState();
            imageView.setTag(newPath);
            final FillInPicture.ImagePos finalPos = pos;
            // The load finishes later; the callback reads pendingIndex when it runs, not when it
            // was created.
            this.loadImage(imageView, newPath, pendingIndex, new MessageHandler() {
                @Override
                public void handle(Message event) {
                    bitmapCache.put(pendingIndex, event.obj);
                    // Face detection runs off the main thread and writes face rect and base width into
                    // the position later. Anything reading them before it finishes sees the
                    // previous values.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap image = (Bitmap) event.obj;
                            if (image != null) {
                                Rect r = FaceDetector.detectLargestFace(getActivity(), (Bitmap) image);
                                finalPos.setFaceRect(r);
                                finalPos.setFaceBaseWidth(image.getWidth());
                            }
                        }
                    }).start();
                }
            });
            // The path is non-empty here because empty paths returned earlier, so the placeholder
            // is hidden.
            if (!TextUtils.isEmpty(newPath)) {
                imagePlaceHolder.setVisibility(View.GONE);
            } else {
                imagePlaceHolder.setVisibility(View.VISIBLE);
            }
            break;
        case 15427: // 滤镜
            if (resultCode == Activity.RESULT_OK) {
                reportResourceEvent(R.string.ga_filter);
                handlePickResult(data);
            }
            break;
        case 15426:
            if (resultCode == Activity.RESULT_OK) {
                reportResourceEvent(R.string.ga_bookbasic_synthesis);
                handlePickResult(data);
            }
            break;
        case 14101:
            if (resultCode == Activity.RESULT_OK) {
                reportResourceEvent(R.string.ga_portrit);
                handlePickResult(data);
            }
            break;
        // Text entry result: a new pinch widget sized to the board with 40 dp text is added and
        // selected, or the pending widget gets the text, and the editor then opens on it with the
        // keyboard.
        case 10002:
            if (Activity.RESULT_OK == resultCode) {
                String text = data.getStringExtra("result");
                AppLog.debug(getClass(), text + " " + pendingTextWidget);
                if (!TextUtils.isEmpty(text)) {
                    if (pendingTextWidget == null) {
                        final int picviewWidth = boardLayout.getWidth();
                        final int picviewheight = boardLayout.getHeight();
                        PinchTextWidget textWidget = new PinchTextWidget(text);

                        textWidget.resize(picviewWidth, picviewheight);
                        textWidget.setTextSize(CommonUtils.dpToPx(this.getActivity(), 40));

                        multiTouchView.addWidget(textWidget);
                        multiTouchView.setSelectedWidget(textWidget);
                    } else {
                        pendingTextWidget.setText(text);
                    }
                    multiTouchView.invalidate();

                    openTextEditor(multiTouchView, createTextCallback(), createFontCallback(),true);
                    changed = true;
                } else {
                    pendingTextWidget = null;
                }
            }
            break;
        // Article edit result: the text goes into the layer's extra JSON and the view; a cancel
        // clears the stored layer and view.
        case 16322:
            if (resultCode == Activity.RESULT_OK) {
                String newText = data.getStringExtra("result");
                if (editingLayer != null && editingView != null) {
                    LayerExtraArticle extra = LayerExtraArticle.fromJson(editingLayer.getExtra());
                    extra.setText(newText);
                    editingLayer.setExtra(extra.toJson().toString());
                    editingView.setText(newText);
                    changed = true;
                }
            } else {
                editingLayer = null;
                editingView = null;
            }
            break;
        case 10001:
            if (Activity.RESULT_OK == resultCode) {
                String text = data.getStringExtra("result");
                if (editingText != null && editingView != null) {
                    editingText.setText(text);
                    editingView.setText(text);
                    changed = true;
                }
            }else {
                editingText = null;
                editingView = null;
            }
            break;
        }
    }
    /**
     * Uses the saved layers if there are any, otherwise the template's; only "article" layers get
     * views, but every layer is kept in layerList for collectData.
     */
    private void addArticleLayers(final float ratio) {
        if (this.fillInPicture == null) {
            return;
        }
        if (this.layerList == null) {
            this.layerList = new ArrayList<MagDetailLayer>();
        } else {
            layerList.clear();
        }

        List<MagDetailLayer> customLayers = this.fillInPicture.getDetailLayers();
        if (customLayers == null || customLayers.size() == 0) {
            customLayers = this.template.getLayers();
        }

        if (customLayers != null && customLayers.size() > 0) {
            layerList.addAll(customLayers);
        }

        int size = layerList.size();

        AppLog.info(getClass(), "def layer size:" + String.valueOf(size));

        for (int i = 0; i < size; i++) {
            final MagDetailLayer layer = layerList.get(i);
            if (!"article".equals(layer.getType())) {
                continue;
            }
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            LayoutParams animParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            // The text view is as wide as the scaled layer and wraps its height, while the
            // highlight view uses the full scaled height. At ratio 0.75 a layer 400x200 at 40,80
            // gives a 300 px wide text and a 300x150 highlight at 30,60.
            params.width = (int) (layer.getWidth() * ratio);
            params.height = LayoutParams.WRAP_CONTENT;
            params.leftMargin = (int) (layer.getLeft() * ratio);
            params.topMargin = (int) (layer.getTop() * ratio);

            animParams.width = params.width;
            animParams.height = (int) (layer.getHeight() * ratio);
            animParams.leftMargin = params.leftMargin;
            animParams.topMargin = params.topMargin;

            // The highlight view plays its animation and hides itself at the end;
            // clearArticleLayers detaches this listener before cancelling.
            final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.a.b);
            LayerExtraArticle extra = LayerExtraArticle.fromJson(layer.getExtra());

            final TextView textView = new TextView(getActivity());
            textView.setBackgroundResource(R.drawable.mag_edit_defarticle_bg);
            textView.setTypeface(Typeface.MONOSPACE);
            final View animView = new View(getActivity());
            animView.setBackgroundResource(R.drawable.mag_edit_defarticle_bg_select);
            animView.setAnimation(anim);
            anim.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animView.setVisibility(View.GONE);
                }
            });

            textView.setText(extra.getText());
            textView.setEllipsize(TruncateAt.END);
            textView.setTextColor(Color.parseColor(extra.getColor()));
            applyAlignment(textView, extra);
            textView.setIncludeFontPadding(false);
            applyArticleStyle(ratio, textView, layer.getHeight(), extra);

            layerLayout.addView(textView, params);
            articleAnimLayer.addView(animView, animParams);

            // The first tap on an article selects it and opens the article panel; a tap on an
            // already selected article opens ArticleEditActivity with code 16322, remembering the
            // layer and view for the result.
            textView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View clicked) {
                    LayerExtraArticle extra = LayerExtraArticle.fromJson(layer.getExtra());
                    if (clicked.isSelected()) {
                        LaunchRequest request = new LaunchRequest();
                        Bundle extras = ArticleEditActivity.createArguments(extra);
                        request.setExtras(extras);
                        request.setRequestCode(16322);
                        editingLayer = layer;
                        editingView = textView;
                        ((BaseActivity) getActivity()).startWithOptionsClass(request, ArticleEditActivity.class);
                    } else {
                        AppLog.info(getClass(), "def article select");
                        clearLayerSelection();
                        clearTextSelection();
                        clicked.setSelected(true);
                        showArticlePanel(ratio, textView, layer, extra);
                    }
                }
            });

        }
    }

    /**
     * Uses the saved text layers if any, otherwise the template's; each gets a single-line autofit
     * view in textLayer and a highlight view in textAnimLayer.
     */
    private void addTextLayers(final float ratio) {
        if (this.fillInPicture == null) {
            return;
        }
        if (this.textList == null) {
            this.textList = new ArrayList<MagDetailText>();
        } else {
            textList.clear();
        }

        List<MagDetailText> customTextList = this.fillInPicture.getTextLayers();
        if (customTextList == null || customTextList.size() == 0) {
            customTextList = this.template.getTexts();
        }

        if (customTextList != null && customTextList.size() > 0) {
            textList.addAll(customTextList);
        }

        int size = textList.size();

        AppLog.info(getClass(), "def text size:" + String.valueOf(size));
        for (int i = 0; i < size; i++) {
            final Animation in;
            in = AnimationUtils.loadAnimation(getActivity(), R.a.b);

            LayoutParams subParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // 获取数据
            final MagDetailText mdt = textList.get(i);
            final AutofitTextView textView = new AutofitTextView(getActivity());
            textView.setTypeface(FontUtils.loadTypeface(mdt.getFont()));
            textView.setBackgroundResource(R.drawable.mag_edit_deftext_bg);
            final View animView = new View(getActivity());
            animView.setBackgroundResource(R.drawable.mag_edit_deftext_bg_select);
            // Rotation is applied to both the highlight and the text so they overlap.
            animView.setRotation(mdt.getRotation());
            animView.setAnimation(in);
            in.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animView.setVisibility(View.GONE);
                }
            });
            // Pixel height of the text row: getHeight() scaled by ratio. For example, 60 at ratio
            // 0.75 gives 45 px. It is used both for fitting the font and as the row height below.
            final int textSize = (int) (mdt.getHeight() * ratio);
            textView.setMaxLines(1);
            textView.setLines(1);
            textView.setSingleLine();
            textView.setText(mdt.getText());
            // The font is first fitted to the scaled row height, then the view fits its text to
            // its bounds.
            fitTextSize(textView, textSize);
            textView.fitToBounds();
            textView.setPadding(0, 0, 0, 0);
            textView.setTextColor(Color.parseColor(mdt.getColor()));
            textView.setRotation(mdt.getRotation());

            textView.updateSize();
            String align = mdt.getAlign();
            // Alignment here also centers vertically; any value other than center or right aligns
            // left.
            if (align.equalsIgnoreCase("center")) {
                textView.setGravity(Gravity.CENTER);
            } else if (align.equalsIgnoreCase("right")) {
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            } else {
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            }

            // Width is from getWidth(), left margin from getLeft() and top margin from
            // getTop(), each scaled by ratio.
            subParams.width = (int) (mdt.getWidth() * ratio);
            subParams.height = textSize;
            subParams.leftMargin = (int) (mdt.getLeft() * ratio);
            subParams.topMargin = (int) (mdt.getTop() * ratio);
            AppLog.info(this.getClass(), "text height:" + String.valueOf(subParams.height));
            // Both views share one params object, so the highlight has the text's exact frame.
            textLayer.addView(textView, subParams);
            textAnimLayer.addView(animView, subParams);
            // A tap opens the editor on this view with callbacks bound to its layer: a new font
            // refits the text to the same row height and a new color recolors it, both stored in
            // the layer.
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearLayerSelection();
                    clearTextSelection();
                    textView.setSelected(true);
                    openTextEditor(textView, new MessageHandler() {
                        @Override
                        public void handle(Message msg) {
                            selectFont(mdt.getFont());
                            fontListAdapter.setOnFontSelectListener(new OnFontSelectListener() {
                                @Override
                                public void onFontSelected(Font item) {
                                    mdt.setFont(item.getFinalPath());
                                    textView.setTypeface(FontUtils.loadTypeface(mdt.getFont()));
                                    fitTextSize(textView, textSize);
                                    changed = true;
                                }
                            });
                        }
                    }, new MessageHandler() {
                        @Override
                        public void handle(Message msg) {
                            selectBgColor(mdt.getColor());
                            fontAdapter.setOnColorSelectListener(new OnColorSelectListener() {
                                @Override
                                public void onColorSelected(String tag) {
                                    mdt.setColor(tag);
                                    textView.setTextColor(Color.parseColor(tag));
                                    changed = true;
                                }
                            });
                        }
                    },true);
                }
            });
        }
    }

    /**
     * Computes the size that fits the given height with the view's paint and uses it both as the
     * size and as the autofit maximum, so fitting can only shrink it.
     */
    private static void fitTextSize(AutofitTextView text, int height) {
        float size = AutofitHelper.computeTextSize(text.getPaint(), height);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        text.setMaxTextSize(size);
    }

    private MagDetailLayer editingLayer;
    private void initSelectedPics() {
        AppLog.info(this.getClass(), "initSelectedPic");
        int count = slotLayout.getChildCount();
        // Sized by the slot count; only the first min(saved count, slot count) entries are filled,
        // and the rest stay null.
        this.imagePositions = new FillInPicture.ImagePos[count];
        if (this.fillInPicture != null) {
            int posCount = this.fillInPicture.getImagePosCount();
            for (int i = 0; i < posCount; ++i) {
                if (count == i) {
                    break;
                }
                FillInPicture.ImagePos pos = this.fillInPicture.getImagePos(i);
                // Only image id, face base width, face rect and effect path are copied into a new object.
                // The matrix is not copied; loadImageSlot reads it from fillInPicture directly.
                FillInPicture.ImagePos temp = new FillInPicture.ImagePos();
                if (pos != null) {
                    temp.setImageId(pos.getImageId());
                    temp.setFaceBaseWidth(pos.getFaceBaseWidth());
                    temp.setFaceRect(pos.getFaceRect());
                    temp.setPath(pos.getPath());
                }
                this.imagePositions[i] = temp;
            }
        }

        pictureLayer.setVisibility(View.VISIBLE);
        int childCount = pictureLayer.getChildCount();
        // Extra wrappers from a template with more slots are removed by taking index count again
        // each time; with 5 children and 3 slots, index 3 is removed twice.
        if (childCount > count) { // 移除多余视图
            for (int i = count; i < childCount; ++i) {
                pictureLayer.removeViewAt(count);
            }
        }

        AppLog.info(this.getClass(), childCount + "," + count);
        // 刷新图片
        for (int i = 0; i < count; ++i) {
            ImageView slot = (ImageView) slotLayout.getChildAt(i);
            String val;
            FillInPicture.ImagePos pos = this.imagePositions[i];
            if (pos != null) {
                val = pos.getImageId();
            } else {
                val = "";
            }

            LayoutParams params = (LayoutParams) slot.getLayoutParams();
            if (childCount > i) { // 更新现有视图
                AppLog.info(this.getClass(), "update");
                RelativeLayout layout = (RelativeLayout) pictureLayer.getChildAt(i);
                if (layout != null) {
                    layout.setTag(i);
                    layout.setLayoutParams(params);
                    TouchImageView imageView = (TouchImageView) layout.getChildAt(0);
                    // A reused view's change state is cleared so moves made for the previous
                    // template do not count in hasChanges.
                    imageView.clearChanged();
                    imageView.getLayoutParams().width = params.width;
                    imageView.getLayoutParams().height = params.height;
                    this.loadImageSlot(imageView, val, i);
                }
            } else { // 添加新视图
                AppLog.info(this.getClass(), "add");

                try {
                    RelativeLayout wrapper = new RelativeLayout(getActivity());
                    wrapper.setTag(i);
                    wrapper.setLayoutParams(params);
                    pictureLayer.addView(wrapper);

                    TouchImageView imageView = new TouchImageView(getActivity());
                    int width = params.width;
                    int height = params.height;
                    wrapper.addView(imageView, width, height);
                    this.loadImageSlot(imageView, val, i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Slots with a photo hide their add placeholder; empty slots keep it visible.
            if (!TextUtils.isEmpty(val)) {
                slot.setVisibility(View.GONE);
            }
        }
    }
    private MagDetailText editingText;
    private TextView editingView;

    /**
     * Clears highlights, selections and every panel without removing the layers themselves.
     */
    public final void reset() {
        this.clearTextLayers();
        this.clearArticleLayers();
        clearTextSelection();
        clearLayerSelection();
        if (multiTouchView != null) {
            multiTouchView.clearSelection();
            multiTouchView.invalidate();
        }
        closeTextEditor();
        closeArticlePanel();
        if (hideEditAreaCallback != null)
            hideEditAreaCallback.handle(null);
        this.hideEffectPanel();
    }

    /**
     * Renders the board to a JPEG named by the current time under the book directory and returns
     * its path, or an empty string when saving fails.
     */
    public final String saveSnapshot() {
        String output = BookDao.getBookDir(0) + System.currentTimeMillis() + ".jpg";
        boolean viewshot = BitmapUtils.saveViewAsImage(boardLayout, output);
        AppLog.debug(getClass(), "viewshot:" + String.valueOf(viewshot));
        if (viewshot) {
            return output;
        }
        return "";
    }
    /**
     * Animation listeners are detached before cancelling so the end callback does not run for
     * views about to be removed.
     */
    private void clearArticleLayers() {
        int childCount = articleAnimLayer.getChildCount();
        View child;
        Animation anim;
        for (int i = 0; i < childCount; i++) {
            child = articleAnimLayer.getChildAt(i);
            anim = child.getAnimation();
            if (anim == null) {
                continue;
            }
            anim.setAnimationListener(null);
            anim.cancel();
            child.clearAnimation();
        }
        this.articleAnimLayer.removeAllViews();
    }

    private void clearTextLayers() {
        int childCount = this.textAnimLayer.getChildCount();
        View child;
        Animation anim;
        for (int i = 0; i < childCount; i++) {
            child = textAnimLayer.getChildAt(i);
            anim = child.getAnimation();
            if (anim == null) {
                continue;
            }
            anim.setAnimationListener(null);
            anim.cancel();
            child.clearAnimation();
        }
        this.textAnimLayer.removeAllViews();

    }
    /**
     * Resets the changed flag and each photo view's own change state; wrappers are found by their
     * Integer tag.
     */
    public final void clearChanges() {
        changed = false;
        int count = slotLayout.getChildCount();
        for (int i = 0; i < count; ++i) {
            ViewGroup layout = (ViewGroup) pictureLayer.findViewWithTag(i);
            if (layout == null) {
                continue;
            }
            TouchImageView imageView = (TouchImageView) layout.getChildAt(0);
            if (imageView == null) {
                continue;
            }
            imageView.clearChanged();
        }
    }

    public final boolean isInitialized() {
        return initialized;
    }

    /**
     * False until the first loadSlots; otherwise true if the flag is set or any photo view reports
     * a change.
     */
    public final boolean hasChanges() {
        AppLog.info(this.getClass(), "isChange" + this.changed);
        if (!initialized) {
            return false;
        }
        if (changed) {
            return true;
        }
        int count = this.slotLayout.getChildCount();
        for (int i = 0; i < count; ++i) {
            ViewGroup layout = (ViewGroup) pictureLayer.findViewWithTag(i);
            if (layout == null) {
                continue;
            }
            TouchImageView imageView = (TouchImageView) layout.getChildAt(0);
            if (imageView == null) {
                continue;
            }
            if (imageView.hasChanged()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the live widgets, text layers and article layers into fillInPicture as new lists,
     * then returns it with the template, working positions and picture layer under fixed keys.
     */
    public final Map<String, Object> collectData() {
        if (this.fillInPicture != null && this.multiTouchView != null) {
            List<PinchWidget> widgets = multiTouchView.getWidgets();
            if (widgets != null) {
                List<PinchWidget> list = new ArrayList<PinchWidget>();
                list.addAll(widgets);
                this.fillInPicture.setPinchWidgets(list);
            }
        }
        if (this.textList != null && this.textList.size() > 0) {
            List<MagDetailText> list = new ArrayList<MagDetailText>();
            list.addAll(this.textList);
            this.fillInPicture.setTextLayers(list);
        }
        if (this.layerList != null && this.layerList.size() > 0) {
            List<MagDetailLayer> list = new ArrayList<MagDetailLayer>();
            list.addAll(this.layerList);
            this.fillInPicture.setDetailLayers(list);
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("fill_picture", this.fillInPicture);
        map.put("detailTemp", this.template);
        map.put("finalPaths", this.imagePositions);
        map.put("mypicView", this.pictureLayer);
        return map;
    }

    public final MagDetailItem getTemplate() {
        return this.template;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending font downloads are cleared only when the font list was loaded.
        if (this.fontListAdapter != null) {
            FontListAdapter.clearDownloads();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.info(this.getClass(), "onDestroy");
        // View, template and position references are dropped when the fragment is destroyed.
        this.boardLayout = null;
        this.pictureLayer = null;
        this.slotLayout = null;
        this.backgroundView = null;
        this.foregroundView = null;
        this.template = null;
        this.imagePositions = null;
    }
}
