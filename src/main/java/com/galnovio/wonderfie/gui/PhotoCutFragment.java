/*
 * Shows the app's saved portrait images in a grid that sits on a sliding panel above three entry
 * points: camera, gallery picker and star list. The adapter is filled from the portrait folder on
 * creation and again whenever the history-refresh broadcast arrives. The slide position and grid
 * mode then follow whether that list is empty. A long press on an item switches the adapter into
 * select mode and puts up a title bar with select-all and delete. Delete asks for confirmation,
 * removes the files through the album loader, clears their grab-cut sessions and reloads the grid.
 * Back presses first leave select mode or collapse the panel before letting the screen close.
 */
package com.galnovio.wonderfie.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galnovio.graphlibray.util.FileUtil;
import com.galnovio.graphlibray.view.GrabCutSession;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.photo.PhotoIndexer;
import com.galnovio.wonderfie.photo.album.AlbumHandler;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.picker.ImageGridAdapter;
import com.galnovio.wonderfie.source.star.StarListActivity;
import com.galnovio.wonderfie.touch.ImageTouch;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.view.BgImageView;
import com.galnovio.wonderfie.view.GraphGridView;
import com.galnovio.wonderfie.view.SlideView;
import com.galnovio.wonderfiegraph.R;

import java.util.List;

/**
 * Acts as its own listener for the entry buttons, grid taps, grid long presses and panel slide
 * events, so all of these share the adapter, grid and slide view fields.
 */
public class PhotoCutFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SlideView.SlideListener {
    private SlideView slideView;
    private RelativeLayout slideContainer;
    private LinearLayout slideLayout;
    GraphGridView gridView;
    ImageGridAdapter adapter;

    @Override
    protected final boolean hasTitleBar() {
        return true;
    }

    @Override
    protected final boolean hasLeftIcon() {
        return true;
    }

    @Override
    protected final int getContentLayoutId() {
        return R.layout.fragment_photo_cut;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each entry point is a LinearLayout whose first child must be an ImageView, because that
        // child is cast and given the press feedback.
        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.layout_camera);
        layout.setOnClickListener(this);
        ImageTouch.setPressFeedback(layout, (ImageView) layout.getChildAt(0));
        LinearLayout layout2 = (LinearLayout) getView().findViewById(R.id.layout_gallery);
        layout2.setOnClickListener(this);
        ImageTouch.setPressFeedback(layout2, (ImageView) layout2.getChildAt(0));
        LinearLayout layout3 = (LinearLayout) getView().findViewById(R.id.layout_star);
        layout3.setOnClickListener(this);
        ImageTouch.setPressFeedback(layout3, (ImageView) layout3.getChildAt(0));
        Bitmap bitmap = new ImageLoaderWrapper().loadBitmap(R.drawable.graph_chgbg_bg);
        ((BgImageView) getView().findViewById(R.id.bg_image)).setBitmap(bitmap);
        slideView = (SlideView) getView().findViewById(R.id.slide_view);
        slideView.setSlideListener(this);
        slideContainer = (RelativeLayout) getView().findViewById(R.id.slide_container);
        slideLayout = (LinearLayout) getView().findViewById(R.id.slide_layout);
        // The adapter has to exist before refreshData runs below, since refreshData writes the
        // indexed files straight into it.
        adapter = new ImageGridAdapter(getActivity());
        gridView = (GraphGridView) getView().findViewById(R.id.grid_view);
        gridView.setAdapter(adapter);
        gridView.setSelector(new ColorDrawable(0));
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setLongClickable(false);
        // The grid starts with long press off and in mode 2015041301, the same state that
        // showBackMode and showEmptyMode restore; onSlideOpened switches it to 2015041300.
        gridView.setGridMode(2015041301);
        refreshData();
        // Panel geometry, for example with a screen width of 1080, a 16dp space of 48px, a 45dp
        // tab of 135px and a visible height of 1920: closePartHeight 270, layoutHeight 1785,
        // slideLayoutHeight 1833, so the front panel can slide between offsets 318 and 1833.
        int screenWidth = DeviceInfo.getActivityScreenWidth(getActivity());
        int closePartHeight = screenWidth / 4;
        int space = CommonUtils.dpToPx(getActivity(), 16);
        int tipTabHeight = CommonUtils.dpToPx(getActivity(), 45);
        int layoutHeight = FileUtil.getVisibleHeight(getActivity()) - tipTabHeight;
        // The sliding layout is one space taller than the grid, so the grid plus the gap fit
        // within the maximum offset.
        int slideLayoutHeight = layoutHeight + space;

        FrameLayout.LayoutParams slideLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, slideLayoutHeight);
        slideLayout.setLayoutParams(slideLayoutParams);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, layoutHeight);
        gridView.setLayoutParams(params);
        gridView.setPadding(0, 0, 0, 0);
        slideView.setBackView(slideContainer);
        slideView.setFrontView(slideLayout);
        slideView.setMinOffset(0 + closePartHeight + space);
        slideView.setMaxOffset(slideLayoutHeight);
        // With no saved portraits the panel starts fully open, so the entry buttons are visible
        // instead of an empty grid.
        if (adapter == null || adapter.getCount() == 0) {
            slideView.setPosition(SlideView.Position.FULLY_OPEN);
        }

        getView().findViewById(R.id.iv_back).setOnClickListener(this);
        String title = getString(R.string.wf_graph_portriat);
        TextView tv = (TextView) getView().findViewById(R.id.tv_title);
        tv.setText(title);
    }

    @Override
    public final void onSlideOpened() {
        // Once the panel has fully opened, sliding is locked and long press is turned on, so
        // selecting items works only in this state; the back icon becomes a close icon until
        // showBackMode or showEmptyMode puts the back icon back.
        slideView.setSlideEnabled(false);
        gridView.setLongClickable(true);
        gridView.setGridMode(2015041300);
        setBackIcon(R.drawable.basic_ic_title_close);
    }

    @Override
    protected final void registerActions(IntentFilter filter) {
        addAction("com.galnovio.wonderfie.action.history.refresh", filter);
    }

    @Override
    protected final void onActionReceived(Context context, Intent intent) {
        // Reloads the grid from disk and then picks the layout from the new count: fully open when
        // nothing is left, collapsed otherwise.
        if ("com.galnovio.wonderfie.action.history.refresh".equals(intent.getAction())) {
            refreshData();
            if(adapter.getCount()==0){
                showEmptyMode();
            }else{
                showBackMode();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press only starts select mode. It returns true to consume the press, and returns
        // false when select mode is already active so the normal click can toggle the item.
        if (!adapter.isSelectMode()) {
            // enter select mode
            adapter.clearSelection();
            adapter.selectItem(position);
            adapter.setMode(2015012201);
            showTitleBar(new TitleBar() {
                @Override
                public final void buildButtons() {
                    addTitleButton(new TitleButton(100, getString(R.string.wf_basic_select_all), 0));
                    addTitleButton(new TitleButton(101, getString(R.string.wf_basic_delete), 0));
                }

                @Override
                public final void onButtonClick(int buttonId) {
                    // Button ids 100 and 101 are the ones given to the two buttons in buildButtons
                    // above.
                    if (buttonId == 100) {
                        reportResourceEventWithExtra(R.string.ga_select_all, "history");
                        adapter.selectAll();
                        updateSelectedTitle();
                    } else if (buttonId == 101) {
                        reportResourceEventWithExtra(R.string.ga_delete, "history");
                        int selectedCount = adapter.getSelectedCount();
                        // With nothing selected the delete press does nothing at all, and no
                        // dialog is shown.
                        if (selectedCount != 0) {
                            ConfirmDialog dialog = new ConfirmDialog(getActivity());
                            dialog.setMessageRes(R.string.wf_basic_delete_confirm);
                            dialog.setCancelButton(android.R.string.cancel, null);
                            dialog.addConfirmButton(android.R.string.ok, new ConfirmDialog.ConfirmCallback() {
                                @Override
                                public final void onConfirm() {
                                    // The selected paths are copied into a final local before the
                                    // load starts, because the callback clears the adapter's
                                    // selection and still needs the same paths to delete their
                                    // grab-cut sessions.
                                    final List<String> selected = adapter.getSelectedPaths();
                                    LoadRequest request = new LoadRequest(selected);
                                    request.setForce(true);
                                    request.setShowProgress(true);
                                    // The request is forced and shows progress. When it completes,
                                    // the photo index is rebuilt before refreshData, so the grid
                                    // reloads without the deleted files.
                                    new AlbumHandler(getActivity()).load(2014121501, request, new ResponseCallback() {
                                        @Override
                                        public final void onResult(final LoadResult result) {
                                            PhotoIndexer.rebuildIndex();
                                            for (String path : selected) {
                                                GrabCutSession.deleteSession(WFApp.getInstance(), path);
                                            }
                                            adapter.clearSelection();
                                            refreshData();
                                            hideTitleBar();
                                            // An emptied history switches to the fully open empty
                                            // layout. Otherwise the panel stays as it was, and
                                            // only the title bar is hidden.
                                            if (adapter.getCount() == 0) {
                                                showEmptyMode();
                                            }
                                        }
                                    });
                                }
                            });
                            dialog.show();
                        }
                    }
                }

                @Override
                public final void onBack() {
                    // Leaving the title bar restores the adapter to mode 2015012200 and keeps long
                    // press enabled, so a new selection can be started right away.
                    gridView.setLongClickable(true);
                    adapter.setMode(2015012200);
                }
            });
            updateSelectedTitle();
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In select mode a tap toggles the item and refreshes the count in the title. Outside it,
        // the tap opens the preview page for that file, with extras marking that the file is used
        // from history.
        if (adapter.isSelectMode()) {
            adapter.toggleSelection(position);
            updateSelectedTitle();
        } else {
            reportResourceEvent(R.string.ga_graph_portrit_history);
            Bundle bundle = new Bundle();
            bundle.putString("filepath", adapter.getPathAt(position));
            bundle.putBoolean("ChooseUse", true);
            bundle.putBoolean("history", true);
            bundle.putString("Title", getString(R.string.wf_graph_portriat));
            LaunchRequest request = new LaunchRequest();
            request.setExtras(bundle);
            openPage(request, PhotoPreviewActivity.class);

        }
    }

    @Override
    public void onClick(View v) {
        // The view is made unclickable while the page is being opened and is made clickable again
        // at the end of the same call.
        v.setClickable(false);
        int id = v.getId();
        if (id == R.id.layout_camera) {
            reportResourceEvent(R.string.ga_graph_portrit_camera);
            Bundle bundle = new Bundle();
            bundle.putString("UseFor", "ChangeBackground");
            LaunchRequest request = new LaunchRequest();
            request.setExtras(bundle);
            openPage(request, CameraActivity.class);
        } else if (id == R.id.layout_gallery) {
            reportResourceEvent(R.string.ga_graph_portrit_gallery);
            Bundle bundle = new Bundle();
            bundle.putString("TargetActivity", "com.galnovio.wonderfie.gui.GrabCutActivity");
            bundle.putString("UseFor", "ChangeBackground");
            bundle.putBoolean("camera", true);
            bundle.putBoolean("ShowHistory", false);
            LaunchRequest request = new LaunchRequest();
            request.setExtras(bundle);
            // The gallery picker is opened by class name and told to forward the chosen image to
            // GrabCutActivity, with its own history list hidden.
            openPage(request, "com.galnovio.wonderfie.photo.gui.PhotoSelectActivity");
        } else if (id == R.id.iv_back) {
            getActivity().onBackPressed();
        } else if (id == R.id.layout_star) {
            openPage(null, StarListActivity.class);
        }
        v.setClickable(true);
    }

    /**
     * Replaces the adapter's whole file list with a fresh index of the portrait folder and
     * notifies the grid. Callers read adapter.getCount() right after this to choose a layout.
     */
    final void refreshData() {
        adapter.setFiles(PhotoIndexer.indexFiles(FileStorage.getAppPortraitDirPath()));
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the grid to its non-selectable state, scrolls it to the top and collapses the panel,
     * so the history grid shows again behind the entry points.
     */
    private void showBackMode() {
        slideView.setSlideEnabled(true);
        gridView.setLongClickable(false);
        gridView.setGridMode(2015041301);
        gridView.smoothScrollToPositionFromTop(0, 0);
        slideView.setPosition(SlideView.Position.COLLAPSED);
        setBackIcon(R.drawable.basic_ic_title_back);
    }

    /**
     * Same reset as showBackMode, except the panel is left fully open because there is nothing in
     * the grid to show.
     */
    final void showEmptyMode() {
        slideView.setSlideEnabled(true);
        gridView.setLongClickable(false);
        gridView.setGridMode(2015041301);
        gridView.smoothScrollToPositionFromTop(0, 0);
        slideView.setPosition(SlideView.Position.FULLY_OPEN);
        setBackIcon(R.drawable.basic_ic_title_back);
    }

    private void setBackIcon(final int resId) {
        // Ids of zero or below are ignored, so the current icon is kept.
        if(resId > 0){
            final ImageView img = (ImageView) getView().findViewById(R.id.iv_back);
            img.setImageResource(resId);
        }
    }

    final void updateSelectedTitle() {
        // The title shows the formatted selected count, and the call does nothing when no title
        // bar is showing.
        TitleBar titleBar = getTitleBar();
        if (titleBar != null) {
            titleBar.setTitle(getString(R.string.wf_basic_selected, adapter.getSelectedCount()));
        }
    }

    /**
     * Returns false when the press was handled here, either by hiding the selection title bar or
     * by collapsing an expanded panel. It returns true only when neither applies.
     */
    public final boolean handleBackPress() {
        if (adapter.isSelectMode()) {
            hideTitleBar();
            return false;
        }
        if (slideView.getPosition() == SlideView.Position.EXPANDED) {
            showBackMode();
            return false;
        } else {
            return true;
        }
    }
}
