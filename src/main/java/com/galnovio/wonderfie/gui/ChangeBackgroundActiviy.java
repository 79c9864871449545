/*
 * Builds a composite picture from a scene background image, an optional front overlay, photo
 * widgets on a lower touch layer and text widgets on an upper touch layer, then captures the
 * canvas as a PNG. initViews creates both layers, wires the tabs and loads the starting content
 * from the intent extras or from FilterManager. Tab clicks pass through togglePanel, which tracks
 * the single activeView and refills panelContainer with the scene strip, the colour sliders, the
 * font list or the colour grid. Slider changes go to the newest background widget when there is
 * one; otherwise they go to four stored values that applyColorMatrix turns into a filter on the
 * background image. Scene shop, photo picking and cropping report back through onActivityResult by
 * request code. saveResult writes the file on a worker thread and then passes the path to the next
 * screen.
 */
package com.galnovio.wonderfie.gui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.graphlibray.FilterManager;
import com.galnovio.graphlibray.util.FileUtil;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.dialog.SuccessDialog;
import com.galnovio.wonderfie.scenelist.SceneIndexAction;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.photo.PhotoIndexer;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.galnovio.wonderfie.photo.gui.PhotoGalleryActivity;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.photo.gui.PhotoSelectActivity;
import com.galnovio.wonderfie.source.font.ColorStripAdapter;
import com.galnovio.wonderfie.source.font.Font;
import com.galnovio.wonderfie.source.font.FontListAdapter;
import com.galnovio.wonderfie.source.font.FontPluginProvider;
import com.galnovio.wonderfie.source.scene.Scene;
import com.galnovio.wonderfie.source.scene.SceneLoader;
import com.galnovio.wonderfie.template.strip.StripAdapter;
import com.galnovio.wonderfie.touch.ImageTouch;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.BubbleLinearLayout;
import com.galnovio.wonderfie.view.horizontallist.AdapterView;
import com.galnovio.wonderfie.view.horizontallist.HListView;
import com.galnovio.wonderfie.view.multiview.MultiTouchView;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfiegraph.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click, touch and seek-bar listener. Every control therefore ends up in
 * onClick, onTouch or onProgressChanged, and those methods tell controls apart by view id or by
 * comparing references.
 */
public class ChangeBackgroundActiviy extends BaseActivity implements
        View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
    private RelativeLayout canvasLayout;
    private ImageView bgImageView, frontImageView, closeButton;
    /**
     * Read once when the class loads. The value "PicBot" selects the custom title bar, the bubble
     * tab bar and the success-dialog save flow, and any other value keeps the default layout.
     * Every check calls equals on this string, so the setting must resolve to a non-null value.
     */
    private static final String uiStyle = ConfigManager.getInstance().getString("GalleryUi", "ui");
    private HListView panelList;
    private StripAdapter sceneAdapter;
    /**
     * Null means the background is custom (a picked photo or a plain colour from the grid) rather
     * than a scene. saveResult reports that case as "Custom" instead of a scene sequence.
     */
    private Scene currentScene = null;
    /**
     * imageLoader caches in the portrait temp directory and serves icons, scene bitmaps and picked
     * photos. bitmapLoader is configured for ARGB_8888 and loads widget bitmaps. initViews creates
     * both, and onDestroy clears both.
     */
    private ImageLoaderWrapper imageLoader;
    private ImageLoaderWrapper bitmapLoader;
    /**
     * bgBitmap and frontBitmap belong to this screen: setBitmaps recycles the previous pair before
     * storing new ones, and onDestroy recycles the last pair. closeIcon and zoomIcon are shared by
     * both touch layers as handle images.
     */
    private Bitmap bgBitmap, frontBitmap, closeIcon, zoomIcon;
    /**
     * showAdjustmentSliders recreates these seek bars each time the slider panel opens. Code that
     * reads them therefore depends on that panel having been built.
     */
    SeekBar lumSeekBar, hueSeekBar, satSeekBar, conSeekBar;
    HListView fontList;
    FontListAdapter fontAdapter;
    private RelativeLayout bottomBar, bgTab, photoTab, textTab, cropTab;
    RelativeLayout adjustTab, fontTab, colorTab;
    private LinearLayout tabBar, panelContainer, filterBar;
    LinearLayout subMenu, mainMenu;
    /**
     * The tab whose panel is open, or null when the bottom bar is hidden. togglePanel and
     * hidePanel keep this field matched with the tab highlight, and the colour grid reads it to
     * decide whether a colour goes to text or to the background.
     */
    View activeView;
    /**
     * The newest widget on bgMultiTouch is the one that sliders, cropping and save reporting act
     * on. textMultiTouch holds the text widgets and is stacked as a separate layer.
     */
    private MultiTouchView bgMultiTouch;
    MultiTouchView textMultiTouch;

    // 调色板相关
    private int lumValue = 127, hueValue = 127, satValue = 127, conValue = 127;

    private GridView gridView;
    private MyImageView photoPickButton, bgPickButton, swapButton;
    private TextView resetText;
    private View dimView;
    /**
     * widgetWidth and widgetHeight hold the fitted canvas size and stay 0 until setBitmaps first
     * gets a background. setBitmaps then resizes every widget already on the background layer.
     * That is why initViews can add a widget before it applies the default scene.
     */
    private int screenWidth, screenHeight, widgetWidth, widgetHeight, buttonSize;
    private FontPluginProvider loader;
    /**
     * The incoming intent extras. saveResult reuses this bundle for the outgoing result, so keys
     * such as forResult and filepath pass on to the next screen.
     */
    private Bundle extras;
    private ColorStripAdapter colorAdapter;

    @Override
    protected final String getTitleText() {
        // PicBot returns an empty title because setupTitleBar inflates its own bar for that style.
        if (uiStyle.equals("PicBot")) {
            return "";
        }
        return getString(R.string.wf_graph_synthesis_photo);
    }

    @Override
    protected final int getLayoutId() {
        return R.d.f;
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_graph_changebg);
    }

    /**
     * PicBot 风格使用自定义标题栏
     */
    @Override
    protected final void setupTitleBar() {
        // In PicBot style the custom bar's four buttons all route to onClick. Two of their ids
        // trigger saveResult and the other two finish the activity. Other styles use the base
        // title bar.
        if (uiStyle.equals("PicBot")) {
            LayoutInflater mInflater = LayoutInflater.from(this);
            View v = mInflater.inflate(R.d.g, null);
            ActionBar actionBar = getActionBar();
            actionBar.setCustomView(v);
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            // Stretches the custom view to the full activity width.
            int screeWidth = DeviceInfo.getActivityScreenWidth(this);
            layoutParams.width = screeWidth;
            v.findViewById(R.c.aD).setOnClickListener(this);
            v.findViewById(R.c.aE).setOnClickListener(this);
            v.findViewById(R.c.aG).setOnClickListener(this);
            v.findViewById(R.c.aH).setOnClickListener(this);
        } else {
            super.setupTitleBar();
        }
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        // imageLoader and bitmapLoader must exist before the icons, scenes and starting photos
        // below are loaded.
        imageLoader = new ImageLoaderWrapper(FileStorage.getPortraitTempDirPath());
        bitmapLoader = new ImageLoaderWrapper(Bitmap.Config.ARGB_8888);
        screenWidth = DeviceInfo.getActivityScreenWidth(this);
        screenHeight = FileUtil.getVisibleHeight(this);
        // screenHeight becomes the space left for the canvas: visible height minus a 45dp action
        // bar and a 60dp tab bar. For example, if these convert to 135 px and 180 px, a visible
        // height of 1920 leaves 1605.
        int actionBarHeight = CommonUtils.dpToPx(this, 45);
        int tabsBarHeight = CommonUtils.dpToPx(this, 60);
        screenHeight -= actionBarHeight + tabsBarHeight;
        buttonSize = CommonUtils.dpToPx(this, 25);
        // Both handle icons are loaded once with buttonSize in both dimensions and handed to both
        // touch layers.
        closeIcon = imageLoader.loadBitmapWithOptions(Integer.valueOf(R.drawable.basic_ic_border_close),
                new com.c.a.b.a.e(buttonSize, buttonSize));
        zoomIcon = imageLoader.loadBitmapWithOptions(Integer.valueOf(R.drawable.basic_ic_border_zoom),
                new com.c.a.b.a.e(buttonSize, buttonSize));

        canvasLayout = (RelativeLayout) findViewById(R.c.aJ);
        bgImageView = (ImageView) findViewById(R.c.U);
        frontImageView = (ImageView) findViewById(R.c.Y);

        // 配置底图层
        bgMultiTouch = (MultiTouchView) findViewById(R.c.aw);
        bgMultiTouch.setCornerIcon(closeIcon, buttonSize, buttonSize);
        bgMultiTouch.setScaleIcon(zoomIcon, buttonSize, buttonSize);
        // First handler: fold the text sub menu back to the main tabs and close any panel. Then,
        // if the slider panel is open, reload the four sliders from the newest background widget
        // so they show that widget's values. Second handler: apply the same menu reset, but only
        // when the text layer has no selection. No third handler is given for this layer.
        bgMultiTouch.setCallbacks(new MessageHandler() {
            @Override
            public void handle(Message msg) {
                int subVisibility = subMenu.getVisibility();
                if (subVisibility != LinearLayout.GONE) {
                    mainMenu.setVisibility(LinearLayout.VISIBLE);
                    subMenu.setVisibility(LinearLayout.GONE);
                    hidePanel(true);
                }
                if (activeView == adjustTab) {
                    PinchWidget widget = getBackgroundWidget();
                    // lumSeekBar exists only after the slider panel has been built, so the four
                    // setProgress calls are skipped otherwise.
                    if (lumSeekBar != null) {
                        lumSeekBar.setProgress(widget.getBrightness());
                        hueSeekBar.setProgress(widget.getHue());
                        satSeekBar.setProgress(widget.getSaturation());
                        conSeekBar.setProgress(widget.getContrast());
                    }
                }
            }
        }, new MessageHandler() {
            @Override
            public void handle(Message msg) {
                // A text widget that is still selected keeps the font and colour tabs on screen.
                PinchWidget selected = textMultiTouch.getSelectedWidget();
                if (selected == null) {
                    int subVisibility = subMenu.getVisibility();
                    if (subVisibility != LinearLayout.GONE) {
                        mainMenu.setVisibility(LinearLayout.VISIBLE);
                        subMenu.setVisibility(LinearLayout.GONE);
                        hidePanel(true);
                    }
                }
            }
        }, null);

        // Text layer handlers: the first switches to the font and colour tabs and syncs the font
        // list. The second returns to the main tabs. The third opens the text dialog to edit the
        // widget carried in the message.
        textMultiTouch = (MultiTouchView) findViewById(R.c.ax);
        textMultiTouch.setCornerIcon(closeIcon, buttonSize, buttonSize);
        textMultiTouch.setScaleIcon(zoomIcon, buttonSize, buttonSize);
        textMultiTouch.setCallbacks(new MessageHandler() {
            @Override
            public void handle(Message msg) {
                // The switch to the sub menu happens once. Later calls while the sub menu is
                // showing only clear the background selection and resync the font list.
                if (subMenu.getVisibility() == LinearLayout.GONE) {
                    hidePanel(true);
                    mainMenu.setVisibility(LinearLayout.GONE);
                    subMenu.setVisibility(LinearLayout.VISIBLE);
                    setTabActive(fontTab, false);
                    setTabActive(colorTab, false);
                }
                // Deselects the background layer so both layers are not selected at the same time.
                clearSelection();
                if (fontAdapter != null && textMultiTouch != null) {
                    PinchTextWidget widget = (PinchTextWidget) textMultiTouch.getSelectedWidget();
                    if (widget != null) {
                        // fontAdapter stays null until showFontPanel has loaded fonts. Once it
                        // exists, this highlights the selected widget's font and scrolls the list
                        // to it.
                        fontAdapter.selectByFile(widget.getFontName());
                        fontAdapter.notifyDataSetChanged();
                        fontList.setSelection(fontAdapter.getSelectedIndex());
                    }
                }
            }
        }, new MessageHandler() {
            @Override
            public void handle(Message msg) {
                int subVisibility = subMenu.getVisibility();
                if (subVisibility != LinearLayout.GONE) {
                    mainMenu.setVisibility(LinearLayout.VISIBLE);
                    subMenu.setVisibility(LinearLayout.GONE);
                    hidePanel(true);
                }
            }
        }, new MessageHandler() {

            @Override
            public void handle(Message msg) {
                // msg.obj is the text widget to edit. Passing it puts showTextInputDialog in edit
                // mode, so no new widget is added.
                PinchWidget widget = (PinchWidget) msg.obj;
                showTextInputDialog((PinchTextWidget) widget);
                clearSelection();
            }
        });

        // Every tab gets both listeners: onTouch shows the pressed highlight and onClick performs
        // the action.
        mainMenu = (LinearLayout) findViewById(R.c.at);
        bgTab = (RelativeLayout) findViewById(R.c.e);
        bgTab.setOnClickListener(this);
        bgTab.setOnTouchListener(this);
        photoTab = (RelativeLayout) findViewById(R.c.x);
        photoTab.setOnClickListener(this);
        photoTab.setOnTouchListener(this);
        adjustTab = (RelativeLayout) findViewById(R.c.E);
        adjustTab.setOnClickListener(this);
        adjustTab.setOnTouchListener(this);
        cropTab = (RelativeLayout) findViewById(R.c.l);
        cropTab.setOnClickListener(this);
        cropTab.setOnTouchListener(this);
        textTab = (RelativeLayout) findViewById(R.c.F);
        textTab.setOnClickListener(this);
        textTab.setOnTouchListener(this);

        subMenu = (LinearLayout) findViewById(R.c.au);
        fontTab = (RelativeLayout) findViewById(R.c.H);
        fontTab.setOnClickListener(this);
        fontTab.setOnTouchListener(this);
        colorTab = (RelativeLayout) findViewById(R.c.G);
        colorTab.setOnClickListener(this);
        colorTab.setOnTouchListener(this);


        closeButton = (ImageView) findViewById(R.c.T);
        closeButton.setOnClickListener(this);
        resetText = (TextView) findViewById(R.c.aW);
        resetText.setOnClickListener(this);

        tabBar = (LinearLayout) findViewById(R.c.ar);
        tabBar.setOnClickListener(this);
        panelContainer = (LinearLayout) findViewById(R.c.as);
        bottomBar = (RelativeLayout) findViewById(R.c.aL);
        dimView = findViewById(R.c.aY);
        filterBar = (LinearLayout) findViewById(R.c.ak);
        bgPickButton = (MyImageView) findViewById(R.c.ad);
        bgPickButton.setOnClickListener(this);
        photoPickButton = (MyImageView) findViewById(R.c.ab);
        photoPickButton.setOnClickListener(this);
        swapButton = (MyImageView) findViewById(R.c.ae);
        swapButton.setOnClickListener(this);

        // Opens the scene strip at start. Because activeView is still null, togglePanel also shows
        // the bottom bar.
        togglePanel(bgTab);

        // Starting content has three cases. With a "Widget" extra, the filepath becomes the scene
        // background photo and the parcelled widget is restored. With no filepath, FilterManager's
        // bitmap, if any, becomes a widget over the default scene. With a filepath to an existing
        // file, that image becomes a widget over the default scene. A filepath that does not exist
        // leaves the canvas empty.
        extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("Widget")) {
            // 已在画布上的widget
            String filePath = extras.getString("filepath");
            loadPhotoFromPath(filePath);
            PinchWidget widget = (PinchWidget) extras.getParcelable("Widget");
            // The restored widget's bitmap is reloaded from its label. If that load fails, the
            // widget is not added at all.
            Bitmap bitmap = bitmapLoader.loadBitmap(widget.getLabel());
            if (bitmap != null) {
                widget.setBitmap(bitmap);
                widget.setNormalColorTransparent();
                bgMultiTouch.addWidget(widget);
                widget.select();
                widget.lock();
                bgMultiTouch.invalidate();
            }
        } else {
            String filePath = extras != null ? extras.getString("filepath") : null;
            // Covers both a missing filepath key and a missing extras bundle, because filePath is
            // null in both cases.
            if (TextUtils.isEmpty(filePath)) {
                Bitmap filteredBitmap = FilterManager.getInstance().getBitmap();
                if (filteredBitmap != null) {
                    addWidget(filteredBitmap);
                }
                currentScene = SceneLoader.defaultScene();
                applyScene();
            } else if (new File(filePath).exists()) {
                // The widget is added before applyScene, so the setBitmaps call made there resizes
                // it to the fitted canvas size.
                loadBackground(filePath);
                currentScene = SceneLoader.defaultScene();
                applyScene();
            }
        }
    }

    /**
     * Adds the image as a new widget on the background touch layer, bounded by the canvas area.
     * The scene image in bgImageView is left unchanged. A failed load adds nothing.
     */
    private void loadBackground(String filePath) {
        Bitmap bitmap = bitmapLoader.loadBitmapWithOptions(filePath, new com.c.a.b.a.e(screenWidth, screenHeight));
        if (bitmap != null) {
            addWidget(bitmap);
        }
    }

    /**
     * The new widget takes the current fitted canvas size, a transparent normal colour, and is
     * selected and locked. Because it is appended last, getBackgroundWidget returns it from now
     * on.
     */
    private void addWidget(Bitmap bitmap) {
        PinchWidget widget = new PinchWidget(bitmap);
        widget.resize(widgetWidth, widgetHeight);
        widget.setNormalColorTransparent();
        bgMultiTouch.addWidget(widget);
        widget.select();
        widget.lock();
        bgMultiTouch.invalidate();
    }

    /**
     * Returns the last widget added to the background layer, or null when the layer is empty.
     * Callers use that null to fall back to the stored lumValue/hueValue/satValue/conValue and the
     * bgImageView colour filter.
     */
    final PinchWidget getBackgroundWidget() {
        List<PinchWidget> widgets = bgMultiTouch.getWidgets();
        if (widgets == null || widgets.size() == 0) {
            return null;
        }
        return widgets.get(widgets.size() - 1);
    }

    /**
     * Despite the flag's name, this only toggles the corner icons on every background widget. The
     * slider panel hides them, hidePanel shows them again, and the layer is redrawn either way.
     */
    private void setWidgetsSelected(boolean selected) {
        List<PinchWidget> widgets = bgMultiTouch.getWidgets();
        if (widgets == null) {
            return;
        }
        for (PinchWidget widget : widgets) {
            widget.setCornerIconVisible(selected);
        }
        bgMultiTouch.invalidate();
    }

    /**
     * Expects each tab layout to hold its label at child 0 and its icon at child 1, with the
     * icon's tag naming a drawable. The active look uses the drawable named tag + "_active": a tag
     * "x" switches to drawable "x_active".
     */
    private void setTabActive(View v, boolean active) {
        RelativeLayout tab = (RelativeLayout) v;
        ImageView icon = (ImageView) tab.getChildAt(1);
        TextView label = (TextView) tab.getChildAt(0);
        String tag = icon.getTag().toString();
        if (active) {
            tag += "_active";
            label.setTextColor(getResources().getColor(R.b.i));
        } else {
            label.setTextColor(getResources().getColor(R.b.j));
        }
        // The drawable is looked up by name at run time. A result of 0 or less means no such
        // drawable, and the current icon is kept while only the label colour changes.
        int iconDrawableId = WFApp.getInstance().getResourceId("drawable", tag);
        if (iconDrawableId > 0) {
            icon.setImageResource(iconDrawableId);
        }
    }

    /**
     * Rebuilds the scene strip row. It starts with a shop button, present unless disableDownload
     * is "true", that opens the scene shop for request code 14801. After it comes a fresh
     * HListView, which loadTemplates fills asynchronously.
     */
    private void showBackgroundPanel() {
        panelContainer.removeAllViews();
        int pad = CommonUtils.dpToPx(this, 5);
        int height = CommonUtils.dpToPx(this, 70);
        panelContainer.setPadding(pad, pad, pad, pad);
        LinearLayout rowPanel = new LinearLayout(this);
        rowPanel.setOrientation(LinearLayout.HORIZONTAL);

        final ConfigManager config = ConfigManager.getInstance();
        if (!"true".equals(config.getString("WonderfieSource", "disableDownload"))) {

            // The icon takes the spare height through weight 1, and the label wraps beneath it.
            // Both are centred horizontally.
            LinearLayout shopButton = new LinearLayout(this);
            shopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult("com.galnovio.wonderfie.source.scene.SceneShopActivity", 14801);
                }
            });
            shopButton.setOrientation(LinearLayout.VERTICAL);
            shopButton.setPadding(0, pad * 2, 0, pad * 2);
            LinearLayout.LayoutParams shopParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
            shopParams.weight = 1;
            shopParams.gravity = Gravity.CENTER_HORIZONTAL;

            ImageView shopIcon = new ImageView(this);
            shopIcon.setImageResource(R.drawable.basic_ic_download_more);
            shopIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            shopButton.addView(shopIcon, shopParams);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.CENTER_HORIZONTAL;
            TextView shopText = new TextView(this);
            shopText.setTextSize(10);
            shopText.setTextColor(getResources().getColor(R.b.j));
            shopText.setText(R.string.wf_source_download_more);
            shopButton.addView(shopText, textParams);

            rowPanel.addView(shopButton, LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        }

        // A new list is created on every call. loadTemplates attaches the shared sceneAdapter to
        // whichever panelList is current.
        panelList = new HListView(this);
        panelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, int position) {
                if (sceneAdapter == null) {
                    return;
                }
                // Tapping the scene that is already selected is ignored, so the scene bitmaps are
                // not reloaded.
                int selectedPos = sceneAdapter.getSelectedPosition();
                if (selectedPos == position) {
                    return;
                }
                sceneAdapter.setSelectedPosition(position);
                sceneAdapter.notifyDataSetChanged();
                currentScene = (Scene) sceneAdapter.getItem(position);
                applyScene();
            }
        });
        rowPanel.addView(panelList, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        loadTemplates();
        panelContainer.addView(rowPanel, ViewGroup.LayoutParams.MATCH_PARENT, height);
        // PicBot draws the tab bar as a bubble whose arrow points at the scene tab. Other styles
        // show the filter bar instead.
        if (uiStyle.equals("PicBot")) {
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) tabBar.getLayoutParams();
            lp1.setMargins(5, 0, 5, 0);
            tabBar.setLayoutParams(lp1);
            ((BubbleLinearLayout) tabBar).setArrowTarget(bgTab);
            Rect r = new Rect();
            bgTab.getGlobalVisibleRect(r);
            ((BubbleLinearLayout) tabBar).applyArrowPadding();
        } else {
            filterBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests the scene list with currentScene in the request. The result map carries "list" and
     * the "index" to mark as selected. The adapter is built on the first result and only given new
     * items after that. It is attached before the selection is set so the strip can scroll to the
     * selected scene.
     */
    private void loadTemplates() {
        SceneIndexAction sceneAction = new SceneIndexAction(this);
        sceneAction.load(2014101301, new LoadRequest(currentScene), new ResponseCallback() {
            @Override
            public void onResult(LoadResult result) {
                Map<?, ?> map = (Map<?, ?>) result.getData();
                final List<Scene> list = (List<Scene>) map.get("list");
                int index = (Integer) map.get("index");
                if (sceneAdapter == null) {
                    // The thumbnail provider reads from the list captured on this first result.
                    sceneAdapter = new StripAdapter(ChangeBackgroundActiviy.this, (List) list, new ImageLoaderWrapper((byte) 0),
                            new StripAdapter.ItemImageProvider() {
                        @Override
                        public Object getImage(int position) {
                            return list.get(position).getThumb();
                        }
                    });
                } else {
                    sceneAdapter.setItems((List) list);
                }
                // Reattaching is needed because showBackgroundPanel may have replaced panelList
                // since the adapter was created.
                panelList.setAdapter(sceneAdapter);
                sceneAdapter.setSelectedPosition(index);
                sceneAdapter.notifyDataSetChanged();
                panelList.setSelection(index);
            }
        });
    }

    /**
     * 显示场景的默认图层
     */
    private void applyScene() {
        // With no scene both bitmaps stay null, and setBitmaps then clears both image views.
        Bitmap bg = null, front = null;
        if (currentScene != null) {
            bg = currentScene.getBgBitmap(imageLoader, screenWidth, screenHeight);
            front = currentScene.getFrontBitmap(imageLoader, screenWidth, screenHeight);
        }
        setBitmaps(bg, front);
    }

    /**
     * Uses a picked photo as the scene background. currentScene becomes null, the strip selection
     * is cleared with -1 and scrolled to the start, and the photo replaces bgBitmap with no front
     * layer. An empty path or a failed load changes nothing.
     */
    private void loadPhotoFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Bitmap bitmap = imageLoader.loadBitmapWithOptions(path, new com.c.a.b.a.e(screenWidth, screenHeight));
        if (bitmap != null) {
            currentScene = null;
            if (sceneAdapter != null) {
                sceneAdapter.setSelectedPosition(-1);
                sceneAdapter.notifyDataSetChanged();
            }
            if (panelList != null) {
                panelList.setSelection(0);
            }
            setBitmaps(bitmap, null);
        }
    }

    /**
     * 加载背景图和前景图，同时计算相应widget的尺寸
     */
    private void setBitmaps(Bitmap bgBmp, Bitmap frontBmp) {
        // 背景图尺寸变化时需重新计算画布和widget尺寸
        boolean changed = true;
        // changed is false only when an old background exists and the new one is either null or
        // the same width and height. Example: an old 1080x1440 image replaced by another 1080x1440
        // keeps the sizes, while a 720x1280 replacement triggers a new fit.
        if (bgBitmap != null
                && (bgBmp == null || (bgBitmap.getWidth() == bgBmp.getWidth()
                && bgBitmap.getHeight() == bgBmp.getHeight()))) {
            changed = false;
        }
        // The old bitmaps are recycled before the views get the new ones. Callers must therefore
        // never pass the current bgBitmap or frontBitmap back in, and this method takes ownership
        // of what it receives.
        FileUtil.recycleBitmap(bgBitmap);
        bgBitmap = bgBmp;
        FileUtil.recycleBitmap(frontBitmap);
        frontBitmap = frontBmp;
        bgImageView.setImageBitmap(bgBitmap);
        // White shows behind transparent areas. It also replaces any plain colour chosen earlier
        // from the colour grid.
        bgImageView.setBackgroundColor(Color.WHITE);
        frontImageView.setImageBitmap(frontBitmap);

        if (changed && bgBitmap != null) {
            int imgWidth = bgBitmap.getWidth();
            int imgHeight = bgBitmap.getHeight();
            // Fits the image inside the canvas area and keeps its aspect ratio. A 2000x1500 image
            // in 1080x1605 gives scale min(0.54, 1.07) = 0.54, so the widgets become 1080x810.
            float scale = Math.min((float) screenWidth / (float) imgWidth, (float) screenHeight / (float) imgHeight);
            widgetWidth = (int) (imgWidth * scale);
            widgetHeight = (int) (imgHeight * scale);
            // Other styles shrink canvasLayout to the fitted size, so the capture in saveResult
            // has the image's proportions. PicBot keeps the layout's own size.
            if(!uiStyle.equals("PicBot")){
               ViewGroup.LayoutParams lp = canvasLayout.getLayoutParams();
                lp.width = widgetWidth;
                lp.height = widgetHeight;
                canvasLayout.setLayoutParams(lp);
            }
            // Every background widget follows the new canvas size, with its pivot moved to the
            // top-left corner before the resize.
            List<PinchWidget> widgets = bgMultiTouch.getWidgets();
            for (PinchWidget widget : widgets) {
                widget.setPivotX(0.0F);
                widget.setPivotY(0.0F);
                widget.resize(widgetWidth, widgetHeight);
            }
        }

    }

    /**
     * Launches the screen named by className with fromCamera=true in its extras and the given
     * request code. onActivityResult matches that code: 14801 for the scene shop and 14900 for
     * photo selection.
     */
    private void startActivityForResult(String className, int requestCode) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromCamera", true);
        LaunchRequest options = new LaunchRequest();
        options.setExtras(bundle);
        options.setRequestCode(requestCode);
        startWithOptionsName(options, className);
    }

    /**
     * Created on first use and shared by the font and colour requests.
     */
    private FontPluginProvider getLoader() {
        if (loader == null) {
            loader = new FontPluginProvider(this);
        }
        return loader;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only user drags pass this check. setProgress calls from the reset buttons and the layer
        // callbacks therefore do not feed back into the widget or the stored values.
        if (!fromUser) {
            return;
        }
        // With a background widget the value is applied to that widget and the layer redraws.
        // Without one the value is stored and the whole filter on bgImageView is rebuilt.
        PinchWidget widget = getBackgroundWidget();
        if (widget != null) {
            if (seekBar == lumSeekBar) {
                widget.setBrightness(progress);
            } else if (seekBar == hueSeekBar) {
                widget.setHue(progress);
            } else if (seekBar == satSeekBar) {
                widget.setSaturation(progress);
            } else if (seekBar == conSeekBar) {
                widget.setContrast(progress);
            }
            bgMultiTouch.invalidate();
            return;
        }
        if (seekBar == lumSeekBar) {
            lumValue = progress;
        } else if (seekBar == hueSeekBar) {
            hueValue = progress;
        } else if (seekBar == satSeekBar) {
            satValue = progress;
        } else if (seekBar == conSeekBar) {
            conValue = progress;
        }
        applyColorMatrix();
    }

    /**
     * 显示调色板
     */
    private void showAdjustmentSliders() {
        // Builds four rows in the order brightness, contrast, saturation, hue. Each row has a
        // label, a 0..255 seek bar that starts from the background widget's value or the stored
        // fallback, and a reset icon. The four reset icons share id 2014070904, and onClick tells
        // them apart by their tags Lum, Con, Sat and Hue.
        int textSize = uiStyle.equals("PicBot") ? 8 : 12;
        panelContainer.removeAllViews();
        panelContainer.setOrientation(LinearLayout.VERTICAL);
        resetText.setVisibility(View.VISIBLE);
        PinchWidget widget = getBackgroundWidget();
        int labelWidth = CommonUtils.dpToPx(this, 50);
        if (uiStyle.equals("PicBot")) {
            labelWidth = CommonUtils.dpToPx(this, 60);
        }
        int interval = CommonUtils.dpToPx(this, 10);
        int iconWidth = CommonUtils.dpToPx(this, 20);
        panelContainer.setPadding(interval, interval, interval, 0);

        // The same LayoutParams objects are shared by all rows. The seek bar's weight 1 fills
        // whatever width the fixed label and icon leave.
        LinearLayout.LayoutParams rowPanelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowPanelParams.bottomMargin = interval;
        LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        seekBarParams.weight = 1;
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(iconWidth, iconWidth);
        seekBarParams.leftMargin = interval;

        // 明亮度
        Drawable lumProgress = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
        Drawable lumThumb = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
        LinearLayout lumPanel = new LinearLayout(this);
        lumPanel.setOrientation(LinearLayout.HORIZONTAL);
        lumPanel.setGravity(Gravity.CENTER);
        TextView lumLabel = new TextView(this);
        lumLabel.setTextColor(getResources().getColor(R.b.j));
        lumLabel.setTextSize(textSize);
        lumLabel.setText(R.string.wf_graph_edit_brightness);
        lumPanel.addView(lumLabel, labelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        int value = (widget != null) ? widget.getBrightness() : lumValue;
        lumSeekBar = new SeekBar(this);
        lumSeekBar.setProgressDrawable(lumProgress);
        lumSeekBar.setThumb(lumThumb);
        // Fixed ids for the seek bars. onProgressChanged identifies them by reference, not by
        // these ids.
        lumSeekBar.setId(2014070900);
        lumSeekBar.setMax(255);
        if (uiStyle.equals("PicBot")) {
            lumSeekBar.setPadding(interval, 0, interval, 0);
        } else {
            lumSeekBar.setPadding(iconWidth, 0, iconWidth, 0);
        }
        lumSeekBar.setProgress(value);
        lumSeekBar.setOnSeekBarChangeListener(this);
        lumPanel.addView(lumSeekBar, seekBarParams);
        MyImageView refreshLum = new MyImageView(this);
        refreshLum.setImageResource(R.drawable.graph_refresh);
        refreshLum.setId(2014070904);
        refreshLum.setTag("Lum");
        refreshLum.setOnClickListener(this);
        lumPanel.addView(refreshLum, imageParams);

        panelContainer.addView(lumPanel, rowPanelParams);


        // 对比度
        Drawable conProgress = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
        Drawable conThumb = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
        LinearLayout conPanel = new LinearLayout(this);
        conPanel.setOrientation(LinearLayout.HORIZONTAL);
        conPanel.setGravity(Gravity.CENTER);
        TextView conLabel = new TextView(this);
        conLabel.setTextColor(getResources().getColor(R.b.j));
        conLabel.setTextSize(textSize);
        conLabel.setText(R.string.wf_graph_edit_contrast);
        conPanel.addView(conLabel, labelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        int initialContrast = (widget != null) ? widget.getContrast() : conValue;
        conSeekBar = new SeekBar(this);
        conSeekBar.setProgressDrawable(conProgress);
        conSeekBar.setThumb(conThumb);
        conSeekBar.setId(2014070903);
        conSeekBar.setMax(255);
        if (uiStyle.equals("PicBot")) {
            conSeekBar.setPadding(interval, 0, interval, 0);
        } else {
            conSeekBar.setPadding(iconWidth, 0, iconWidth, 0);
        }
        conSeekBar.setProgress(initialContrast);
        conSeekBar.setOnSeekBarChangeListener(this);
        conPanel.addView(conSeekBar, seekBarParams);
        MyImageView refreshCon = new MyImageView(this);
        refreshCon.setImageResource(R.drawable.graph_refresh);
        refreshCon.setId(2014070904);
        refreshCon.setTag("Con");
        refreshCon.setOnClickListener(this);
        conPanel.addView(refreshCon, imageParams);

        panelContainer.addView(conPanel, rowPanelParams);

        // 饱和度
        Drawable satProgress = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
        Drawable satThumb = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
        LinearLayout satPanel = new LinearLayout(this);
        satPanel.setOrientation(LinearLayout.HORIZONTAL);
        satPanel.setGravity(Gravity.CENTER);
        TextView satLabel = new TextView(this);
        satLabel.setTextColor(getResources().getColor(R.b.j));
        satLabel.setTextSize(textSize);
        satLabel.setText(R.string.wf_graph_edit_saturation);
        satPanel.addView(satLabel, labelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        int initialSaturation = (widget != null) ? widget.getSaturation() : satValue;
        satSeekBar = new SeekBar(this);
        satSeekBar.setProgressDrawable(satProgress);
        satSeekBar.setThumb(satThumb);
        satSeekBar.setId(2014070902);
        satSeekBar.setMax(255);
        if (uiStyle.equals("PicBot")) {
            satSeekBar.setPadding(interval, 0, interval, 0);
        } else {
            satSeekBar.setPadding(iconWidth, 0, iconWidth, 0);
        }
        satSeekBar.setProgress(initialSaturation);
        satSeekBar.setOnSeekBarChangeListener(this);
        satPanel.addView(satSeekBar, seekBarParams);
        MyImageView refreshSat = new MyImageView(this);
        refreshSat.setImageResource(R.drawable.graph_refresh);
        refreshSat.setId(2014070904);
        refreshSat.setTag("Sat");
        refreshSat.setOnClickListener(this);
        satPanel.addView(refreshSat, imageParams);

        panelContainer.addView(satPanel, rowPanelParams);

        // Hue
        Drawable hueProgress = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
        Drawable hueThumb = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
        LinearLayout huePanel = new LinearLayout(this);
        huePanel.setOrientation(LinearLayout.HORIZONTAL);
        huePanel.setGravity(Gravity.CENTER);
        TextView hueLabel = new TextView(this);
        hueLabel.setTextColor(getResources().getColor(R.b.j));
        hueLabel.setTextSize(textSize);
        hueLabel.setText(R.string.wf_graph_edit_color);
        huePanel.addView(hueLabel, labelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        int initialHue = (widget != null) ? widget.getHue() : hueValue;
        hueSeekBar = new SeekBar(this);
        hueSeekBar.setProgressDrawable(hueProgress);
        hueSeekBar.setThumb(hueThumb);
        hueSeekBar.setId(2014070901);
        hueSeekBar.setMax(255);
        if (uiStyle.equals("PicBot")) {
            hueSeekBar.setPadding(interval, 0, interval, 0);
        } else {
            hueSeekBar.setPadding(iconWidth, 0, iconWidth, 0);
        }
        hueSeekBar.setProgress(initialHue);
        hueSeekBar.setOnSeekBarChangeListener(this);
        huePanel.addView(hueSeekBar, seekBarParams);
        MyImageView refreshHue = new MyImageView(this);
        refreshHue.setImageResource(R.drawable.graph_refresh);
        refreshHue.setId(2014070904);
        refreshHue.setTag("Hue");
        refreshHue.setOnClickListener(this);
        huePanel.addView(refreshHue, imageParams);

        panelContainer.addView(huePanel, rowPanelParams);

        // Hides the background widgets' corner icons while adjusting. hidePanel shows them again.
        setWidgetsSelected(false);
        if (uiStyle.equals("PicBot")) {
            CommonUtils.dpToPx(this, 5);
            CommonUtils.dpToPx(this, 15);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) tabBar.getLayoutParams();
            lp1.setMargins(5, 0, 5, 0);
            tabBar.setLayoutParams(lp1);
            ((BubbleLinearLayout) tabBar).setArrowTarget(adjustTab);
            ((BubbleLinearLayout) tabBar).applyArrowPadding();
        }
    }

    /**
     * 根据明亮度、色相、饱和度、对比度计算颜色矩阵，并应用到背景图
     */
    private void applyColorMatrix() {
        // 明亮度
        int light = lumValue - 127;
        // Used only when the background layer has no widget. The stored values start at the
        // neutral 127. Brightness is an offset added to R, G and B: lumValue 127 adds 0, 255 adds
        // 128, and 0 subtracts 127.
        ColorMatrix lightM = new ColorMatrix();
        lightM.set(new float[]{1, 0, 0, 0, light, 0, 1, 0, 0, light, 0, 0, 1,
                0, light, 0, 0, 0, 1, 0});

        // 色相
        float hue = ((float) (hueValue - 127) / 15.875f / 127) * 180;
        // hueValue becomes an angle: (hueValue - 127) / 15.875 / 127 * 180. So 255 gives about
        // 11.4 degrees, 127 gives 0 and 0 gives about -11.3. The same angle is applied as
        // rotations about the red, green and blue axes in turn.
        ColorMatrix hueM = new ColorMatrix();
        ColorMatrix axisM = new ColorMatrix();
        hueM.setRotate(0, hue);
        axisM.setRotate(1, hue);
        hueM.postConcat(axisM);
        axisM.setRotate(2, hue);
        hueM.postConcat(axisM);

        // 饱和度
        float saturation = (float) satValue / 127;
        // Saturation factor is satValue / 127. A value of 0 gives greyscale, 127 gives 1
        // (unchanged), and 255 gives about 2.0.
        ColorMatrix saturationM = new ColorMatrix();
        saturationM.setSaturation(saturation);

        // 对比度
        float contrast = (float) (((double) conValue + 128) / 256);
        // Contrast factor is (conValue + 128) / 256 and scales R, G and B with no offset. A value
        // of 0 gives 0.5, 127 gives about 0.996, and 255 gives about 1.5.
        ColorMatrix contrastM = new ColorMatrix();
        contrastM.set(new float[]{contrast, 0, 0, 0, 0, 0, contrast, 0, 0, 0,
                0, 0, contrast, 0, 0, 0, 0, 0, 1, 0});

        // postConcat puts each matrix after the ones already added, so the order is brightness,
        // then saturation, then hue, then contrast. The filter is set on bgImageView, so it
        // changes the scene image but not the widgets.
        ColorMatrix all = new ColorMatrix();
        all.postConcat(lightM);
        all.postConcat(saturationM);
        all.postConcat(hueM);
        all.postConcat(contrastM);

        bgImageView.setColorFilter(new ColorMatrixColorFilter(all));
    }

    /**
     * 显示文本输入框
     *
     * @param widget 为null时表示新增，否则为编辑
     */
    private void showTextInputDialog(final PinchTextWidget widget) {
        // A null widget means add and a non-null widget means edit. The confirm callback captures
        // both the widget and the EditText.
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setCancelable(false);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(this);
        input.setHint(R.string.wf_source_text_input_hint);
        if (widget != null) {
            input.setText(widget.getText());
            // Puts the cursor after the existing text.
            input.setSelection(input.getText().toString().length());
        }
        container.addView(input, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCustomView(container);
        dialog.addConfirmButton(android.R.string.ok, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                String text = input.getText().toString();
                // Empty input adds nothing and leaves the existing text unchanged.
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                if (widget == null) {
                    // Add
                    int width = canvasLayout.getWidth();
                    int height = canvasLayout.getHeight();
                    // The new text widget spans the canvas's current laid-out size, starts at a
                    // 30dp text size and becomes the text layer's selection, so the font and
                    // colour panels act on it.
                    PinchTextWidget newWidget = new PinchTextWidget(text);
                    newWidget.resize(width, height);
                    newWidget.setTextSize((float) CommonUtils.dpToPx(ChangeBackgroundActiviy.this, 30));
                    textMultiTouch.addWidget(newWidget);
                    textMultiTouch.setSelectedWidget(newWidget);
                } else {
                    widget.setText(text);
                }
                textMultiTouch.invalidate();
                // After confirming, the bottom bar shows the font and colour tabs, both drawn
                // inactive.
                mainMenu.setVisibility(LinearLayout.GONE);
                subMenu.setVisibility(LinearLayout.VISIBLE);
                setTabActive(fontTab, false);
                setTabActive(colorTab, false);
            }
        });
        dialog.setCancelButton(android.R.string.cancel, null);
        dialog.show();
    }

    /**
     * fontList is created once and kept. Fonts are requested only while fontAdapter is still null;
     * after that the existing adapter is just refreshed. The request is forced and goes through
     * the shared FontPluginProvider.
     */
    private void showFontPanel() {
        panelContainer.removeAllViews();
        panelContainer.setOrientation(LinearLayout.VERTICAL);
        panelContainer.setPadding(0, 0, 0, 0);

        if (fontList == null) {
            fontList = new HListView(this);
            int panelHeight = CommonUtils.dpToPx(this, 65);
            LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, panelHeight);
            fontList.setLayoutParams(panelParams);
        }
        panelContainer.addView(fontList);
        if (fontAdapter != null) {
            fontAdapter.notifyDataSetChanged();
        } else {
            LoadRequest request = new LoadRequest();
            request.setForce(true);
            getLoader().load(201504020, request, new ResponseCallback() {
                @Override
                public void onResult(LoadResult result) {
                    if (result.isSuccess()) {
                        Toast.makeText(ChangeBackgroundActiviy.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    List<Font> fonts = (List<Font>) result.getData();
                    final ConfigManager config = ConfigManager.getInstance();
                    // When downloads are disabled, only fonts with type 1 are kept.
                    if ("true".equals(config.getString("WonderfieSource", "disableDownload"))) {
                        List<Font> builtinFonts = new ArrayList<Font>();
                        for (Font font : fonts) {
                            if (font.getType() == 1) {
                                builtinFonts.add(font);
                            }
                        }
                        fonts = builtinFonts;
                    }
                    fontAdapter = new FontListAdapter(ChangeBackgroundActiviy.this, fonts);
                    fontList.setAdapter(fontAdapter);
                    if (fontAdapter != null && textMultiTouch != null) {
                        PinchTextWidget widget = (PinchTextWidget) textMultiTouch.getSelectedWidget();
                        if (widget != null) {
                            fontAdapter.selectByFile(widget.getFontName());
                            fontAdapter.notifyDataSetChanged();
                            fontList.setSelection(fontAdapter.getSelectedIndex());
                        }
                    }
                    // Choosing a font writes the font's final path as the selected text widget's
                    // font name and redraws the text layer. Nothing happens when no text widget is
                    // selected.
                    fontAdapter.setOnFontSelectListener(new FontListAdapter.OnFontSelectListener() {
                        @Override
                        public void onFontSelected(Font font) {
                            if (textMultiTouch != null) {
                                PinchTextWidget widget = (PinchTextWidget) textMultiTouch.getSelectedWidget();
                                if (widget != null) {
                                    if (font == null) {
                                        widget.setFontName("");
                                    } else {
                                        widget.setFontName(font.getFinalPath());
                                    }
                                    textMultiTouch.invalidate();
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the colour grid. The grid and its layout are built once. The colour list is loaded
     * only until colorAdapter exists, and later calls reuse the same adapter.
     */
    private void showColorPanel() {
        panelContainer.removeAllViews();
        panelContainer.setOrientation(LinearLayout.VERTICAL);
        int pad = CommonUtils.dpToPx(this, 5);
        panelContainer.setPadding(CommonUtils.dpToPx(this, 10), pad, CommonUtils.dpToPx(this, 10), pad);

        if (gridView == null) {
            gridView = new GridView(this);
            int gap = CommonUtils.dpToPx(this, 3);
            int itemWidth = CommonUtils.dpToPx(this, 30);// 色块尺寸30dp
            int activityWidth = DeviceInfo.getActivityScreenWidth(this);
            int paddings = CommonUtils.dpToPx(this, 20);
            // Columns are computed as (activity width - 20dp) / 30dp, capped at 15, minus one.
            // Example: with 1080 px width, 60 px padding, 90 px items and 9 px gaps, 1020 / 90 =
            // 11 becomes 10 columns, and the width is 10*90 + 9*9 = 981 px.
            int columns = (activityWidth - paddings) / itemWidth;
            if (columns > 15) {
                columns = 15;
            }
            columns--;
            int layoutWidth = (columns * itemWidth) + ((columns - 1) * gap);// 因Grid的间隔不在item范围之内，所以用总宽度减少间隔宽度
            LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(layoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            gridView.setLayoutParams(panelParams);
            gridView.setColumnWidth(itemWidth);
            gridView.setNumColumns(columns);
            gridView.setHorizontalSpacing(gap);
            gridView.setVerticalSpacing(gap);
        }
        panelContainer.addView(gridView);
        if (colorAdapter == null) {
            getLoader().load(201504021, new LoadRequest(), new ResponseCallback() {
                @Override
                public void onResult(LoadResult result) {
                    String[] colors = (String[]) result.getData();
                    colorAdapter = new ColorStripAdapter(ChangeBackgroundActiviy.this, colors);
                    gridView.setAdapter(colorAdapter);
                    gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                            if (textMultiTouch == null) {
                                return;
                            }
                            // Where the colour goes depends on activeView: the colour tab
                            // recolours the selected text widget, and the scene tab (reached
                            // through the background pick button) paints the background.
                            // Color.parseColor throws on a string it cannot parse, so the loaded
                            // colours must be in a format it accepts, such as #RRGGBB.
                            String color = (String) colorAdapter.getItem(position);
                            if (activeView == colorTab) {
                                PinchTextWidget widget = (PinchTextWidget) textMultiTouch.getSelectedWidget();
                                if (widget != null) {
                                    widget.setTextColor(Color.parseColor(color));
                                    textMultiTouch.invalidate();
                                }
                            } else if (activeView == bgTab) {
                                // A plain colour replaces the scene. currentScene becomes null and
                                // the strip loses its selection. Only the image view is cleared;
                                // bgBitmap itself stays held until setBitmaps or onDestroy.
                                currentScene = null;
                                if (sceneAdapter != null) {
                                    sceneAdapter.setSelectedPosition(-1);
                                }
                                bgImageView.setImageBitmap(null);
                                bgImageView.setBackgroundColor(Color.parseColor(color));
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * 截取画布并保存为PNG，保存文件路径以Bundle的filepath传递
     */
    private void saveResult() {
        // Shows the progress indicator and clears the selection on both layers, so no selection
        // handles appear in the capture.
        WFApp.getInstance().showProgress(this, "", false);
        if (bgMultiTouch != null) {
            bgMultiTouch.clearSelection();
            bgMultiTouch.invalidate();
        }
        if (textMultiTouch != null) {
            textMultiTouch.clearSelection();
            textMultiTouch.invalidate();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits one second on the worker thread before capturing. An interrupt is only
                    // logged, and the save continues.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // Builds the event text, for example "Background:Custom Lum:127 Con:127 Hue:127
                // Sat:127", or the scene sequence in place of Custom. The slider values are
                // appended only when a background widget exists.
                String msg;
                if (currentScene == null) {
                    msg = "Background:" + "Custom";
                } else {
                    msg = "Background:" + currentScene.getSeq();
                }
                PinchWidget widget = getBackgroundWidget();
                if (widget != null) {
                    msg += " Lum:" + widget.getBrightness() + " Con:" + widget.getContrast()
                            + " Hue:" + widget.getHue() + " Sat:" + widget.getSaturation();
                }
                reportResourceEventWithExtra(R.string.ga_save, msg);
                final String dir = FileStorage.getAppImageDirPath();
                // The file name uses the current time in milliseconds, giving IMG_<millis>.png in
                // the app image directory.
                final String path = dir + "IMG_" + new Date().getTime() + ".png";
                try {
                    // The captured bitmap is recycled right after it is saved. If capturing or
                    // saving throws, the catch below only dismisses the progress indicator, and
                    // the screen stays open.
                    Bitmap bitmap = BitmapUtils.captureView(canvasLayout);
                    PhotoIndexer.saveBitmap(bitmap, path);
                    bitmap.recycle();
                    System.gc();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WFApp.getInstance().dismissProgress();

                            if (extras == null) {
                                extras = new Bundle();
                            }
                            // UI work happens back on the main thread. The saved path is stored in
                            // the outgoing extras under "filepath".
                            extras.putString("filepath", path);
                            if (uiStyle.equals("PicBot")) {
                                // PicBot shows a success dialog, then 500 ms later opens the
                                // gallery with album_id 0 and finishes this screen.
                                final SuccessDialog b = new SuccessDialog(
                                        ChangeBackgroundActiviy.this);
                                b.setMessage("Saved to album");
                                b.show();
                                getWindow().getDecorView().postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                b.dismiss();
                                                extras.putInt("album_id", 0);
                                                LaunchRequest options = new LaunchRequest();
                                                options.setExtras(extras);
                                                startWithOptionsClass(
                                                        options,
                                                        PhotoGalleryActivity.class);
                                                finish();
                                            }
                                        }, 500);
                            } else {
                                // A caller that set forResult gets the extras, including the new
                                // path, back as RESULT_OK, and no preview is shown.
                                if (extras.containsKey("forResult") && extras.getBoolean("forResult")) {
                                    Intent intent = new Intent();
                                    intent.putExtras(extras);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                    return;
                                }
                                // Otherwise the preview screen opens with ChooseUse set and this
                                // screen's title.
                                extras.putBoolean("ChooseUse", true);
                                extras.putString("Title", getTitleText());
                                LaunchRequest options = new LaunchRequest();
                                // The preview's target is the main screen while the photo index rebuilds,
                                // otherwise PhotoActivity.
                                if (ImageTouch.isIndexing()) {
                                    extras.putBoolean("ShowHome", true);
                                    options.setTargetToMain();
                                } else {
                                    options.setTarget(PhotoActivity.class);
                                }
                                options.setExtras(extras);
                                startWithOptionsClass(options, PhotoPreviewActivity.class);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WFApp.getInstance().dismissProgress();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 清除底图层中widget的选择状态
     */
    final void clearSelection() {
        // Touch-layer callbacks and the text tab call this, so it tolerates the layer not having
        // been found yet.
        if (bgMultiTouch == null) {
            return;
        }
        bgMultiTouch.clearSelection();
        bgMultiTouch.invalidate();
    }

    private void showBottomBar() {
        // Only togglePanel calls this, and only when no panel was open, so the bar slides in once
        // per opening.
        bottomBar.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this,
                R.a.a);
        bottomBar.startAnimation(animation);
    }

    /**
     * Undoes the active panel's own state. For the scene tab it drops panelList, hides the filter
     * bar and swap button, and shows the close button in non-PicBot style. For the slider tab it
     * hides the reset text and restores the corner icons. restoreTab=true also slides the bottom
     * bar away. With no active tab the method does nothing.
     */
    private void hidePanel(boolean restoreTab) {
        if (activeView != null) {
            setTabActive(activeView, false);
            if (activeView == bgTab) {
                panelList = null;
                swapButton.setVisibility(View.GONE);
                filterBar.setVisibility(View.GONE);
                if (!uiStyle.equals("PicBot")) {
                    closeButton.setVisibility(View.VISIBLE);
                }
            } else if (activeView == adjustTab) {
                lumSeekBar = null;
                hueSeekBar = null;
                satSeekBar = null;
                resetText.setVisibility(View.INVISIBLE);
                setWidgetsSelected(true);
            }
            if (restoreTab && bottomBar.getVisibility() != View.GONE) {
                bottomBar.setVisibility(View.GONE);
                Animation animation = AnimationUtils.loadAnimation(this, R.a.b);
                bottomBar.startAnimation(animation);
            }
            activeView = null;
        }
    }

    /**
     * Clicking the open tab closes it. Clicking a different tab closes the old panel but keeps the
     * bar visible. When nothing was open, the bar slides in first. The new tab is then highlighted
     * and its panel built.
     */
    private void togglePanel(View v) {
        if (activeView != null) {
            if (activeView == v) {
                hidePanel(true);
                return;
            } else {
                hidePanel(false);
            }
        } else {
            showBottomBar();
        }
        setTabActive(v, true);
        activeView = v;
        if (activeView == bgTab) {
            showBackgroundPanel();
        } else if (activeView == adjustTab) {
            showAdjustmentSliders();
        } else if (activeView == fontTab) {
            showFontPanel();
        } else if (activeView == colorTab) {
            showColorPanel();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the click reach onClick. onClick runs after the release, so
        // togglePanel highlights the tab it opens again after the release turned the highlight off
        // here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setTabActive(v, true);
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setTabActive(v, false);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // The view is made unclickable while the click is handled and clickable again at the end,
        // so a repeated tap during handling is ignored.
        v.setClickable(false);
        final int id = v.getId();
        // This id is the close button's: it closes the open panel and the bottom bar.
        if (id == R.c.T) {
            hidePanel(true);
        } else if (id == R.c.aW) {
            // The reset text resets all four sliders, but only while the slider panel is open.
            // setProgress does not count as a user change, so the values are written to the widget
            // or to the stored fields here.
            if (activeView == adjustTab) {
                lumSeekBar.setProgress(127);
                conSeekBar.setProgress(127);
                hueSeekBar.setProgress(127);
                satSeekBar.setProgress(127);
                PinchWidget widget = getBackgroundWidget();
                if (widget != null) {
                    widget.setBrightness(127);
                    widget.setContrast(127);
                    widget.setHue(127);
                    widget.setSaturation(127);
                    bgMultiTouch.invalidate();
                } else {
                    lumValue = conValue = hueValue = satValue = 127;
                    applyColorMatrix();
                }
            }
        } else if (id == R.c.ab) {
            // Picked photo comes back under request code 14900 and becomes the scene background
            // through loadPhotoFromPath.
            startActivityForResult("com.galnovio.wonderfie.photo.gui.PhotoSelectActivity", 14900);
        } else if (id == R.c.ad) {
            // Shows the colour grid in place of the scene strip while activeView stays the scene
            // tab, so colour picks paint the background. The swap button brings the strip back.
            showColorPanel();
            filterBar.setVisibility(View.GONE);
            swapButton.setVisibility(View.VISIBLE);
            if (!uiStyle.equals("PicBot")) {
                closeButton.setVisibility(View.INVISIBLE);
            }
        } else if (id == R.c.ae) {
            showBackgroundPanel();
            if (!uiStyle.equals("PicBot")) {
                filterBar.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
            }
            swapButton.setVisibility(View.GONE);
        } else if (id == R.c.l) {
            // Cropping works on the newest background widget's bitmap, which is handed over
            // through FilterManager, and the result returns under request code 14710. With no
            // widget, only a tip dialog appears.
            reportResourceEvent(R.string.ga_graph_cut);
            hidePanel(true);
            PinchWidget widget = getBackgroundWidget();
            if (widget != null) {
                FilterManager.getInstance().setBitmap(widget.getBitmap());
                startActivityForResult2(CropActivity.class, 14710);
            } else {
                ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.setMessageRes(R.string.wf_graph_background_crop_tip);
                confirmDialog.addConfirmButton(android.R.string.ok, new ConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                    }
                });
                confirmDialog.show();
            }
        } else if (id == 2014070904) {
            // One of the four row reset icons. The tag picks which slider returns to 127.
            // Afterwards either the widget layer is redrawn or the fallback filter is rebuilt.
            PinchWidget widget = getBackgroundWidget();
            String tag = v.getTag().toString();
            if (tag.equals("Lum")) {
                lumSeekBar.setProgress(127);
                if (widget != null) {
                    widget.setBrightness(127);
                } else {
                    lumValue = 127;
                }
            } else if (tag.equals("Con")) {
                conSeekBar.setProgress(127);
                if (widget != null) {
                    widget.setContrast(127);
                } else {
                    conValue = 127;
                }
            } else if (tag.equals("Sat")) {
                satSeekBar.setProgress(127);
                if (widget != null) {
                    widget.setSaturation(127);
                } else {
                    satValue = 127;
                }
            } else if (tag.equals("Hue")) {
                hueSeekBar.setProgress(127);
                if (widget != null) {
                    widget.setHue(127);
                } else {
                    hueValue = 127;
                }
            }
            if (widget != null) {
                bgMultiTouch.invalidate();
            } else {
                applyColorMatrix();
            }
        } else if (id == R.c.F) {
            // Closes any panel, deselects the background and opens the dialog in add mode.
            hidePanel(true);
            clearSelection();
            showTextInputDialog((PinchTextWidget) null);
        } else if (id == R.c.x) {
            // The photo from this tab returns under request code 15430 and is added as a new
            // background widget. The photo pick button, by contrast, replaces the scene image.
            hidePanel(true);
            startActivityForResult2(PhotoSelectActivity.class, 15430);
        } else if (id == R.c.e || id == R.c.E || id == R.c.H || id == R.c.G) {
            // The four panel tabs share one path: togglePanel decides whether to open, switch or
            // close.
            togglePanel(v);
        } else if (id == R.c.aH || id == R.c.aE) {
            // Both save ids belong to the PicBot custom title bar buttons.
            saveResult();
        } else if (id == R.c.aD || id == R.c.aG) {
            // The other two custom title bar buttons close the screen without saving.
            finish();
        }
        v.setClickable(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scene chosen in the shop arrives as "selectedBg" and becomes the current scene. The
        // strip is reloaded whether or not a scene was chosen, so newly downloaded scenes appear.
        if (requestCode == 14801) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                Scene s = (Scene) bundle.getParcelable("selectedBg");
                currentScene = s;
                loadTemplates();
                applyScene();
            } else {
                loadTemplates();
            }
        } else if (requestCode == 14900) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                loadPhotoFromPath(bundle.getString("filepath"));
            }
        } else if (requestCode == 14710) {
            // The crop result uses the key "filePath", unlike the "filepath" used by the other
            // results. The cropped image replaces the newest widget's bitmap, and the old bitmap
            // is recycled first.
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                String path = bundle.getString("filePath");
                if (!TextUtils.isEmpty(path)) {
                    Bitmap bitmap = bitmapLoader.loadBitmap(path);
                    if (bitmap != null) {
                        PinchWidget widget = getBackgroundWidget();
                        Bitmap old = widget.getBitmap();
                        FileUtil.recycleBitmap(old);
                        widget.setBitmap(bitmap);
                        widget.refresh();
                        bgMultiTouch.invalidate();
                    }
                }
            }
        } else if (requestCode == 15430) {
            // A photo picked from the photo tab is added as a new widget on top of the background
            // layer.
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                final String path = bundle.getString("filepath");
                if (!TextUtils.isEmpty(path)) {
                    loadBackground(path);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // PicBot inflates no menu because its custom title bar carries the save and close buttons.
        if (uiStyle.equals("PicBot")) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.e.b, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save menu item, used by non-PicBot styles.
        if (item.getItemId() == R.c.a) {
            saveResult();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onIntentReceived(Context context, Intent intent) {
        // A scene refresh broadcast reloads the strip so it matches the current scene list.
        String action = intent.getAction();
        if ("com.galnovio.wonderfie.action.scene.temp.refresh".equals(action)) {
            loadTemplates();
        }
    }

    @Override
    protected final void onRegisterActions(IntentFilter filter) {
        // Subscribes to the same action that onIntentReceived handles.
        addAction("com.galnovio.wonderfie.action.scene.temp.refresh", filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both scene bitmaps are released once the screen is gone.
        FileUtil.recycleBitmap(bgBitmap);
        FileUtil.recycleBitmap(frontBitmap);
        // The loaders are dropped together with the bitmaps.
        imageLoader = null;
        bitmapLoader = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Calls the static FontListAdapter.clearDownloads, but only if the font list has been
        // loaded on this screen.
        if (fontAdapter != null) {
            FontListAdapter.clearDownloads();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In PicBot style each resume toggles the scene tab. It opens when no panel or another
        // panel is active, and closes when the scene tab is already the active one.
        if (uiStyle.equals("PicBot")) {
            togglePanel(bgTab);
        }
    }


    /**
     * Required by SeekBar.OnSeekBarChangeListener. All slider handling happens in
     * onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
