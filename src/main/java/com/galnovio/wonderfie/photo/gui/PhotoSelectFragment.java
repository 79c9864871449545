/*
 * Shows the device's photos as a sticky-header grid, with panels for choosing an album and jumping
 * to a date group, plus a selection mode for picking or deleting images. loadPhotos asks
 * AlbumHandler for the album list, date groups and sections, then fills the shared albums,
 * timeGroups, sections and images fields that the adapters read.
 * PhotoSelectFragmentAlbumClickListener refills the same fields when another album is chosen, and
 * PhotoSelectFragmentImageActionListener routes taps either to pickListener or to the selection
 * title bar. The column count is read from shared preferences in onCreate and written back
 * whenever the user cycles it, and the first visible grid position is saved in onDestroy and
 * restored after the next load.
 */
package com.galnovio.wonderfie.photo.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.TitleButton;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.photo.adapter.AlbumGroupAdapter;
import com.galnovio.wonderfie.photo.adapter.AlbumListAdapter;
import com.galnovio.wonderfie.photo.adapter.ImageGridAdapter;
import com.galnovio.wonderfie.photo.album.AlbumHandler;
import com.galnovio.wonderfie.photo.loader.ImageLoader;
import com.galnovio.wonderfie.photo.object.AlbumItem;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.photo.object.AlbumLoader.DateSection;
import com.galnovio.wonderfie.photo.object.AlbumLoader.SectionHeader;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.MessageHandler;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhotoSelectFragment extends BaseFragment implements View.OnClickListener, ImageLoader.OnLoadListener {
    /**
     * Read once when the class loads. The value "PicBot" replaces the title-bar column and date
     * buttons with two in-layout buttons that set 4 or 6 columns.
     */
    private static final String uiMode = ConfigManager.getInstance().getString("GalleryUi", "ui");

    // some ui fields
    private LinearLayout groupPanel;
    private ExpandableListView groupListView;
    private Button col4Button;
    private Button col6Button;

    /**
     * Current grid column count. It is package-visible so the album click listener can pass it to
     * the loader. It always equals a value taken from columnOptions, or 4 or 6 when set by the
     * fixed buttons.
     */
    int columns = 4;
    /**
     * Allowed column counts in configured order; the first entry is the fallback when the stored
     * preference is not in the list.
     */
    private int[] columnOptions;
    private boolean fromBook = false;
    StickyGridHeadersGridView gridView;
    ImageGridAdapter photoAdapter;
    /**
     * Controls both saving the first visible position in onDestroy and jumping back to it after
     * loadPhotos finishes.
     */
    private boolean restoreSelection = true;
    /**
     * Set on the first onScroll callback so the back-to-top check runs once for the initial
     * position, before any idle scroll state has been reported.
     */
    private boolean scrolled = false;
    private ImageView backToTopButton;

    // gridView data
    List<ImageItem> images;
    /**
     * Maps each date-group label to its section headers. Each header's offset is a grid position
     * used to jump there from the group panel.
     */
    Map<String,List<SectionHeader>> timeGroups;
    private AlbumGroupAdapter groupAdapter;
    List<DateSection> sections;

    private AlbumHandler albumHandler;
    private boolean hasVideo;

    // For album selection
    List<AlbumItem> albums;
    /**
     * Index into albums of the album currently shown; the album click listener also writes it.
     */
    int selectedAlbum = 0;
    LinearLayout albumPanel;
    ListView albumList;
    AlbumListAdapter albumAdapter;
    /**
     * Thumbnail loader for the grid. It is paused while the grid flings and resumed otherwise, and
     * stays null until the first successful load builds the grid adapter.
     */
    ImageLoader scrollLoader;
    private TextView albumNameText;

    /**
     * Receives the bitmap and path of a tapped image, but only when the selection title bar is not
     * shown.
     */
    PhotoPickListener pickListener;
    MessageHandler resultListener;

    /**
     * Read by initState and getLeftIconResId, so it only has an effect if called before they run.
     */
    public final void setFromBook() {
        this.fromBook = true;
    }

    public final void setPickListener(PhotoPickListener pickListener) {
        this.pickListener = pickListener;
    }

    public final void setResultListener(MessageHandler resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // split on an empty config value yields a single empty string rather than an empty array,
        // so both cases fall back to the 4, 6, 8 default.
        String[] array = ConfigManager.getInstance().getString("WonderfiePhoto", "cols").split(",");
        int size = array.length;
        if (size == 0 || (size == 1 && TextUtils.isEmpty(array[0]))) {
            columnOptions = new int[] {4, 6, 8};
        } else {
            columnOptions = new int[size];
            for (int i = 0; i < size; i++) {
                // Entries that do not parse become 0, so "4,x" yields options {4, 0}.
                columnOptions[i] = CommonUtils.parseIntegerOrDefault(array[i], 0);
            }
        }
        // Load display columns from preference
        int prefColumn = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE)
                .getInt("photolist_display_cols", 0);
        // binarySearch gives a reliable answer only for an ascending array. Example with {4, 6,
        // 8}: stored 6 gives pos 1, so columns becomes 6; stored 0 (nothing saved yet) gives a
        // negative pos, so columns falls back to 4.
        int pos = Arrays.binarySearch(columnOptions, prefColumn);
        if (pos >= 0) {
            columns = prefColumn;
        } else {
            columns = columnOptions[0];
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final int getContentLayoutId() {
        return R.d.i;
    }

    @Override
    protected final void initState() {
        // In PicBot mode the column and date controls are the in-layout buttons wired in
        // onActivityCreated, so no title buttons are added.
        if (uiMode.equals("PicBot")) {
            return;
        }
        // The cycle button only makes sense with at least two options. Its icon shows the current
        // count, and any count other than 6 or 8 uses the 4-column icon.
        if (columnOptions.length > 1) {
            int resId = R.drawable.photos_ic_display4;
            if (columns == 6) {
                resId = R.drawable.photos_ic_display6;
            } else if (columns == 8) {
                resId = R.drawable.photos_ic_display8;
            }
            addTitleButton(new TitleButton(0, "", resId));
        }
        String disableDate = ConfigManager.getInstance().getString("WonderfiePhoto", "disableDate");
        if (!"true".equals(disableDate)) {
            addTitleButton(new TitleButton(1, "", R.drawable.photos_ic_time));
        }
        String option = ConfigManager.getInstance().getString("WonderfiePhoto", "toMyBook");
        // The "my book" shortcut is hidden when the fragment was opened from a book, so it cannot
        // reopen the book list from inside it.
        if ("enable".equals(option) && !this.fromBook) {
            addTitleButton(new TitleButton(2, getString(R.string.wf_book_my), 0));
        }
    }

    @Override
    protected final void onTitleButtonClick(int id) {
        // Cycles to the option after the current one. Example with {4, 6, 8}: columns 8 is at
        // index 2, index 3 is past the end so it wraps to 0, giving 4. If columns is not in the
        // list (say 6 was set by a fixed button and the options are {4, 8}), the index stays 0 and
        // moves to 1, giving 8.
        if (id == 0) {
            // Switch to the next column option, wrapping around
            int colIndex = 0;
            for (int i = 0, len = columnOptions.length; i < len; i++) {
                if (columns == columnOptions[i]) {
                    colIndex = i;
                    break;
                }
            }
            colIndex += 1;
            if (colIndex >= columnOptions.length) {
                colIndex = 0;
            }
            columns = columnOptions[colIndex];
            int resId = R.drawable.photos_ic_display4;
            if (columns == 6) {
                resId = R.drawable.photos_ic_display6;
            } else if (columns == 8) {
                resId = R.drawable.photos_ic_display8;
            }
            ((ImageView) getView().findViewById(id)).setImageResource(resId);
            // commit writes the preference synchronously, so onCreate reads this value back the
            // next time the fragment is created.
            WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                    .putInt("photolist_display_cols", columns).commit();
            reportResourceEventWithExtra(R.string.ga_photo_switch_cols, columns + "");

            applyColumns();

        } else if (id == 1) {
            // Toggles the date-group panel, using the animated hide.
            if (groupPanel.getVisibility() == View.VISIBLE) {
                hideGroupPanel(true);
            } else {
                showGroupPanel();
            }
        } else if (id == 2) {
            openPage(null, "com.galnovio.wonderfie.book.gui.BookListMainActivity");
            reportResourceEvent(R.string.ga_bookbasic_bookshelf);
        } else if (id == 9) {
            columns = 4;
            applyColumns();
        } else if (id == 10) {
            columns = 6;
            applyColumns();
        }
    }

    /**
     * The grid view and the adapter both need the new count. Both are null-checked because
     * photoAdapter does not exist until the first load callback, and both are cleared in
     * onDestroy.
     */
    private void applyColumns() {
        if (gridView != null) {
            gridView.setNumColumns(columns);
        }
        if (photoAdapter != null) {
            photoAdapter.setColumns(columns);
            photoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected final int getLeftIconResId() {
        if (fromBook) {
            return R.drawable.basic_ic_title_close;
        } else {
            return R.drawable.basic_ic_title_back;
        }
    }

    @Override
    protected final View.OnClickListener getTitleClickListener() {
        return new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Tapping the title toggles the album panel. Showing makes it visible before
                // sliding it in. Hiding lets hideAlbumPanel set GONE only after the slide-out
                // finishes, so the panel stays visible while it animates away.
                if (albumPanel.getVisibility() == View.VISIBLE) {
                    hideAlbumPanel();
                } else {
                    albumPanel.setVisibility(View.VISIBLE);
                    Animation slide = AnimationUtils.loadAnimation(getActivity(), R.a.e);
                    albumList.startAnimation(slide);
                }
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.info(getClass(), "onActivityCreated");
        // Wires every view and listener before loadPhotos runs, because the load callback writes
        // into gridView, albumList, groupListView and albumNameText.
        gridView = (StickyGridHeadersGridView) getView().findViewById(R.c.i);
        gridView.setNumColumns(columns);
        gridView.setAreHeadersSticky(true);
        gridView.setFastScrollEnabled(false);
        gridView.setFastScrollAlwaysVisible(false);

        groupListView = (ExpandableListView) getView().findViewById(R.c.h);
        groupListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Jump to
                SectionHeader header = (SectionHeader) groupAdapter.getChild(groupPosition, childPosition);
                // The header's offset is a grid position, so the jump lands on that date section.
                int targetIndex = header.getOffset();
                scrollToPosition(targetIndex);
                hideGroupPanel(true);
                return false;
            }
        });

        groupPanel = (LinearLayout) getView().findViewById(R.c.x);
        groupPanel.setOnClickListener(this);

        albumList = (ListView) getView().findViewById(R.c.z);
        albumPanel = (LinearLayout) getView().findViewById(R.c.t);
        albumPanel.setOnClickListener(this);
        albumNameText = getTitleView();
        backToTopButton = (ImageView) getView().findViewById(R.c.p);
        backToTopButton.setOnClickListener(this);

        // Drives two things from scrolling: the back-to-top button and the thumbnail loader.
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // The button appears only when the first visible grid position is beyond 1. It
                    // fades in once, while it is GONE; otherwise hideBackToTop fades it out.
                    if (gridView.getFirstVisiblePosition() > 1) {
                        if (backToTopButton.getVisibility()==View.GONE) {
                            backToTopButton.setVisibility(View.VISIBLE);
                            Animation fade = AnimationUtils.loadAnimation(getActivity(), R.a.a);
                            fade.setDuration(800);
                            backToTopButton.startAnimation(fade);
                        }
                    } else {
                        hideBackToTop();
                    }
                }
                // Loading pauses only during a fling and resumes on touch scroll or idle, so
                // thumbnails still load while the user drags slowly.
                if (scrollLoader != null) {
                    switch (scrollState) {
                        case SCROLL_STATE_IDLE:
                            scrollLoader.resume();
                            break;
                        case SCROLL_STATE_TOUCH_SCROLL:
                            scrollLoader.resume();
                            break;
                        case SCROLL_STATE_FLING:
                            scrollLoader.pause();
                            break;
                    }
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Runs the same back-to-top check once, on the first scroll callback, which covers
                // a grid that starts lower down after the restored selection.
                if (!scrolled) { // First load
                    scrolled = true;
                    if (gridView.getFirstVisiblePosition() > 1) {
                        if (backToTopButton.getVisibility()==View.GONE) {
                            backToTopButton.setVisibility(View.VISIBLE);
                            Animation fade = AnimationUtils.loadAnimation(getActivity(), R.a.a);
                            fade.setDuration(800);
                            backToTopButton.startAnimation(fade);
                        }
                    } else {
                        hideBackToTop();
                    }
                }
            }
        });

        loadPhotos();
        // The PicBot column buttons are looked up only in that mode; in other modes col4Button and
        // col6Button stay null.
        if (uiMode.equals("PicBot")) {
            col4Button = (Button) getView().findViewById(R.c.C);
            col6Button = (Button) getView().findViewById(R.c.D);
            col4Button.setOnClickListener(this);
            col6Button.setOnClickListener(this);
        }
    }

    /**
     * Only a VISIBLE button is faded out. Visibility becomes GONE only when the 800 ms fade ends,
     * so a call during the fade finds it still VISIBLE and starts the fade again.
     */
    final void hideBackToTop() {
        if (backToTopButton.getVisibility()==View.VISIBLE) {
            Animation fade = AnimationUtils.loadAnimation(getActivity(), R.a.b);
            fade.setDuration(800);
            fade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    backToTopButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            backToTopButton.startAnimation(fade);
        }
    }

    /**
     * Creates the handler lazily on first use. setShowAll is applied on every call, so the current
     * hasVideo value reaches each later load.
     */
    final AlbumHandler getAlbumHandler() {
        if (albumHandler == null) {
            albumHandler = new AlbumHandler(getActivity());
        }
        albumHandler.setShowAll(this.hasVideo);
        return albumHandler;
    }

    private void hideAlbumPanel() {
        Animation slide = AnimationUtils.loadAnimation(getActivity(), R.a.f);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                albumPanel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        albumList.startAnimation(slide);
    }

    /**
     * Shows the panel at once, fading the backdrop while the list slides in, then expands every
     * group. Before the first load timeGroups is null, so nothing is expanded.
     */
    private void showGroupPanel() {
        groupPanel.setVisibility(View.VISIBLE);
        Animation slide = AnimationUtils.loadAnimation(getActivity(), R.a.c);
        Animation fade = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        fade.setDuration(350);
        groupPanel.startAnimation(fade);
        groupListView.startAnimation(slide);
        for (int i = 0, size = timeGroups == null ? 0 : timeGroups.size(); i < size; i++) {
            groupListView.expandGroup(i);
        }
    }

    /**
     * The non-animated path hides the panel immediately; the album click listener uses it before
     * reloading.
     */
    void hideGroupPanel (boolean animate) {
        if (animate) {
            Animation slide = AnimationUtils.loadAnimation(getActivity(), R.a.d);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    groupPanel.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            Animation fade = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            fade.setDuration(350);
            groupPanel.startAnimation(fade);
            groupListView.startAnimation(slide);
        } else {
            groupPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Forces a fresh load with a cancelable progress indicator and passes the column count into
     * the request.
     */
    private void loadPhotos() {
        LoadRequest request = new LoadRequest(columns);
        request.setForce(true);
        request.setShowProgress(true);
        request.markProgressCancelable();
        getAlbumHandler().load(2014101502, request, new ResponseCallback() {
            @Override
            public void onResult(LoadResult result) {
                if (result.isSuccess()) {
                    return;
                }
                // The callback can arrive after the fragment has left its activity; getActivity()
                // is needed below for adapters and sizes.
                if (getActivity() == null || isDetached()) {
                    return;
                }
                //noinspection unchecked
                Map<String,Object> data = (Map<String,Object>) result.getData();

                // Album list loaded
                int index = (Integer) data.get("index");
                // The result map carries "index" (the album to show), "list" (all albums), "times"
                // (date groups) and "sections" (grid sections).
                albums = (List<AlbumItem>) data.get("list");
                selectedAlbum = index;
                showAlbumName(index);

                // Album-list thumbnails are 50 dp squares converted to pixels for this device's
                // density.
                int albumSize = CommonUtils.dpToPx(getActivity(), 50.0F);
                ImageLoader listLoader = new ImageLoader(albumList, new com.c.a.b.a.e(albumSize, albumSize));
                albumAdapter = new AlbumListAdapter(getActivity(), albums, listLoader);
                albumAdapter.setSelectedPosition(selectedAlbum);
                albumList.setAdapter(albumAdapter);
                albumList.setOnItemClickListener(new PhotoSelectFragmentAlbumClickListener(PhotoSelectFragment.this));

                Map<String,List<SectionHeader>> group =
                        (Map<String,List<SectionHeader>>) data.get("times");
                // The same map object is cleared and refilled rather than replaced, so the
                // instance handed to AlbumGroupAdapter on the first refresh is the one updated
                // later. A missing "times" entry leaves it empty.
                if (timeGroups == null) {
                    timeGroups = new LinkedHashMap<String, List<SectionHeader>>();
                }
                timeGroups.clear();
                if (group != null) {
                    timeGroups.putAll(group);
                }
                refreshGroups();

                // sections and images are also refilled in place. They are the lists given to
                // ImageGridAdapter when it is created, and notifyDataSetChanged is used for later
                // loads.
                List<DateSection> newSections = (List<DateSection>) data.get("sections");
                if (sections == null) {
                    sections = new ArrayList<DateSection>();
                } else {
                    sections.clear();
                }
                if (newSections != null) {
                    sections.addAll(newSections);
                }

                if (images == null) {
                    images = new ArrayList<ImageItem>();
                } else {
                    images.clear();
                }
                images.addAll(albums.get(selectedAlbum).getImages());
                // The grid adapter and its loader are built on the first load only. Example: a
                // 1080 px wide screen gives 270 px thumbnail bounds. The fragment becomes the
                // loader's listener.
                if (photoAdapter == null) {
                    // Grid thumbnails are a quarter of the screen width
                    int thumbSize = DeviceInfo.getScreenWidth(getContext()) / 4;
                    scrollLoader = new ImageLoader(gridView, new com.c.a.b.a.e(thumbSize, thumbSize));
                    scrollLoader.listener = PhotoSelectFragment.this;
                    photoAdapter = new ImageGridAdapter(getActivity(), sections, images, columns, scrollLoader);
                    gridView.setAdapter(photoAdapter);
                    photoAdapter.setCallback(new PhotoSelectFragmentImageActionListener(PhotoSelectFragment.this));
                } else {
                    photoAdapter.notifyDataSetChanged();
                }
                // Jumps to the first visible position saved by the last onDestroy, or to 0 if none
                // was saved.
                if (restoreSelection) {
                    int position = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE)
                            .getInt("photoList_last_selection", 0);
                    scrollToPosition(position);
                }
            }
        });
    }

    /**
     * Null-guarded because gridView is cleared in onDestroy when the activity finishes.
     */
    void scrollToPosition(int position) {
        if (gridView != null) {
            gridView.setSelection(position);
        }
    }

    /**
     * Requires albums to be loaded; position indexes into it.
     */
    final void showAlbumName(int position) {
        AlbumItem item = albums.get(position);
        albumNameText.setText(item.getName());
    }

    /**
     * Same precondition as showAlbumName: albums must be loaded and selectedAlbum must be a valid
     * index.
     */
    public final int getSelectedAlbumId() {
        AlbumItem item = albums.get(selectedAlbum);
        return item.getId();
    }

    /**
     * Callers must fill timeGroups first, because its size is read here. The adapter is created
     * once, the list is reset to the top, and every group is expanded.
     */
    void refreshGroups() {
        if (groupAdapter == null) {
            groupAdapter = new AlbumGroupAdapter(getActivity(), timeGroups);
            groupListView.setAdapter(groupAdapter);
        } else {
            groupAdapter.notifyDataSetChanged();
        }
        groupListView.setSelection(0);
        for (int i = 0, len = timeGroups.size(); i < len; i++) {
            groupListView.expandGroup(i);
        }
    }

    /**
     * Takes effect on the next load through getAlbumHandler.
     */
    public final void setHasVideo(boolean b) {
        this.hasVideo = b;
        AppLog.debug(getClass(), "hasVideo:" + b);
    }

    /**
     * Saves the first visible position for the next load. Only when the activity is finishing does
     * it stop the grid loader and drop the views, adapters, data and handler.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Store last selection
        if (restoreSelection) {
            // This must run before gridView is cleared below, because it reads the grid's
            // position.
            WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                    .putInt("photoList_last_selection", gridView.getFirstVisiblePosition()).commit();
        }
        if (getActivity() != null && getActivity().isFinishing()) {
            if (images != null) {
                scrollLoader.stop();
            }
            scrollLoader = null;
            gridView = null;
            groupListView = null;
            groupPanel = null;
            photoAdapter = null;
            albums = null;
            timeGroups = null;
            groupAdapter = null;
            albumPanel = null;
            albumList = null;
            albumAdapter = null;
            albumNameText = null;
            albumHandler = null;
        }
    }

    /**
     * Panel backdrops close their panels. Back-to-top jumps to position 0 and hides the button at
     * once, without the fade. The PicBot buttons set fixed counts of 4 or 6 without saving them.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.c.x) {
            hideGroupPanel(true);
        } else if (id == R.c.t) {
            hideAlbumPanel();
        } else if (id == R.c.p) {
            scrollToPosition(0);
            backToTopButton.setVisibility(View.GONE);
            reportResourceEvent(R.string.ga_photo_gotop);
        } else if (id == R.c.C) {
            columns = 4;
            applyColumns();
        } else if (id == R.c.D) {
            columns = 6;
            applyColumns();
        }
    }

    /**
     * Implemented by the host to receive a tapped image's thumbnail bitmap and its path.
     */
    public interface PhotoPickListener {
        void onPhotoPicked(Bitmap thumbnail, String originalPath);
    }

    /**
     * A refresh broadcast reruns the full load, which reloads the album list and jumps back to the
     * saved position.
     */
    @Override
    protected final void onActionReceived(Context context, Intent intent) {
        if ("com.galnovio.wonderfie.action.photo.refresh".equals(intent.getAction())) {
            loadPhotos();
        }
    }

    /**
     * Registers the single action that onActionReceived handles.
     */
    @Override
    protected final void registerActions(IntentFilter filter) {
        addAction("com.galnovio.wonderfie.action.photo.refresh", filter);
    }

    @Override
    protected final boolean hasLeftIcon() {
        return true;
    }

    @Override
    protected final boolean hasCustomTitleBar() {
        return true;
    }
}
