/*
 * Hosts a child MakerFragment that edits one magazine page, with a horizontal template strip,
 * previous/next page navigation and a confirm button that saves before moving on. The arguments
 * choose one of two modes: reader mode edits a single item looked up by "temp_seq", while list
 * mode reads parallel lists ("details", "fillInList", "images", "oldImages") and a starting
 * "index". pageIndex, currentItem and those lists are shared state, and every page move goes
 * through saveAndRun so the current page is saved before the index changes. saveAndRun takes a
 * snapshot on a background thread and submits it to MagBookTask. Back on the UI thread it either
 * writes the page's results into the lists and continues, or in reader mode returns the result to
 * the calling activity.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.action.MagBookTask;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.TitleButton;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.MagDetailStore;
import com.galnovio.wonderfie.source.mag.MagazineRequestHandler;
import com.galnovio.wonderfie.template.strip.StripAdapter;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfie.view.horizontallist.AdapterView;
import com.galnovio.wonderfie.view.horizontallist.HListView;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FreeCombMagEditFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Number of pages in details, used only by the title indicator; it stays 0 in reader mode,
     * where the indicator is never updated.
     */
    private int pageCount = 0;
    /**
     * When set through setResultListener, the confirm button calls this instead of advancing to
     * the next page or finishing.
     */
    private MessageHandler finishListener;
    /**
     * Template of the page being edited; replaced by page navigation, by template strip clicks
     * and, in reader mode, by the MagDetailStore lookup.
     */
    protected MagDetailItem currentItem = null;
    ArrayList<MagDetailItem> details;
    ArrayList<FillInPicture> fillInPictures;
    boolean fromReader;
    /**
     * Set to true before a page move and again after a save completes; only clearNavigating resets
     * it, and callers read it through isNavigating.
     */
    boolean navigating = false;
    int pageIndex;
    List<String> images;
    /**
     * Snapshot paths that must stay on disk: when a page's image is replaced, the old file is
     * deleted only if it is not in this list.
     */
    ArrayList<String> oldImages;
    protected MakerFragment makerFragment;



    LinearLayout editPanel;
    private MyImageView editToggle;
    HListView templateList;
    private StripAdapter templateAdapter;
    List<Object> magDetailList;
    /**
     * Measured lazily the first time the panel is hidden; while it is 0, showTemplateList cannot
     * know how far to slide and shows the panel without animation.
     */
    private int panelHeight = 0;

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_free_comb_mag_edit;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.wf_basic_edit);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no arguments, only the edit panel is set up below: no child editor is created and
        // the navigation buttons are left untouched.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fromReader = bundle.getBoolean("fromReader");
            FillInPicture fillInPicture = null;
            // Reader mode resolves its template from the store by sequence number and takes the
            // fill picture directly; list mode lets readBundle fill details, pageIndex and the
            // other lists.
            if (fromReader) {
                int temp_seq = bundle.getInt("temp_seq");
                fillInPicture = bundle.getParcelable("fillInPic");
                AppLog.info(getClass(), String.valueOf(temp_seq));
                currentItem = MagDetailStore.getDetailItem(temp_seq);
            } else {
                fillInPicture = readBundle(bundle);
            }
            magDetailList = (List) bundle.get("magDetailList");
            // A null savedInstanceState means first creation, so a fresh MakerFragment is added;
            // after recreation the child restored under the "preview" tag is reused, so no
            // duplicate is added.
            if (savedInstanceState == null) {
                makerFragment = new MakerFragment();
                Bundle b = new Bundle();
                b.putParcelable("fillInPic", fillInPicture);
                b.putParcelable("template", currentItem);
                makerFragment.setArguments(b);
                getChildFragmentManager().beginTransaction().replace(R.id.preview_container, makerFragment, "preview").commit();
            } else {
                makerFragment = (MakerFragment) getChildFragmentManager().findFragmentByTag("preview");
            }
            // The cache directory and the callbacks are set on both branches, so a restored child
            // receives them as well.
            makerFragment.setCacheDir(FileStorage.getMagTempDirPath());
            // The first handler hides the template panel while the edit area is shown; the second
            // shows it again with a 300 ms animation.
            makerFragment.setEditAreaCallbacks(new MessageHandler() {
                @Override
                public void handle(Message msg) {
                    AppLog.info(FreeCombMagEditFragment.this.getClass(), "doWhenShowEditArea");
                    View panel = getView().findViewById(R.id.template_panel);
                    panel.setVisibility(View.GONE);
                }
            }, new MessageHandler() {
                @Override
                public void handle(Message msg) {
                    AppLog.info(FreeCombMagEditFragment.this.getClass(), "doWhenHideEditArea");
                    View panel = getView().findViewById(R.id.template_panel);
                    panel.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(
                            getActivity(), R.anim.template_panel_show);
                    anim.setDuration(300);
                    panel.startAnimation(anim);
                }
            });


            View prevButton = getView().findViewById(R.id.previous_button);
            View nextButton = getView().findViewById(R.id.next_button);
            // Reader mode edits a single page, so both navigation buttons are removed rather than
            // bound.
            if (fromReader) {
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
            } else {
                prevButton.setOnClickListener(this);
                nextButton.setOnClickListener(this);
                // details is only filled by readBundle in list mode; it is checked because a
                // bundle without that list would leave it null.
                if (details != null) {
                    pageCount = details.size();
                }
                updatePageIndicator(pageIndex);
                updateNavButtons();
            }
        }


        // Runs whether or not arguments were present, and also makes the template list visible
        // through showTemplateList.
        initEditPanel();

        // 展开列表按钮
        getView().findViewById(R.id.edit_toggle).setOnClickListener(this);
    }

    /**
     * Makes the panel visible and slides it in from panelHeight below when the height is known. It
     * creates the click listener and adapter once, and rebinds the adapter on every call because
     * hiding the panel detaches it. It then asks MagazineRequestHandler which position to
     * highlight.
     */
    private void showTemplateList() {
        editPanel.setVisibility(View.VISIBLE);
        if (panelHeight != 0) {
            TranslateAnimation anim = new TranslateAnimation(0,0, panelHeight, 0);
            anim.setDuration(350);
            getView().findViewById(R.id.template_panel).startAnimation(anim);
        }

        if (templateList == null) {
            templateList = (HListView) getView().findViewById(R.id.template_list);
            templateList.setSelector(R.color.template_list_selector);
            templateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, int position) {
                    // Tapping the template that is already selected does nothing, so the editor is
                    // not given the same template again.
                    if(templateAdapter.getSelectedPosition() == position){
                        return;
                    }
                    templateAdapter.setSelectedPosition( position );
                    templateAdapter.notifyDataSetChanged();
                    // The chosen item becomes the page's template and is pushed into the editor;
                    // the analytics event carries the item's own index, not the list position.
                    currentItem = (MagDetailItem) templateAdapter.getItem(position);
                    // 更换模板
                    if (makerFragment != null) {
                        makerFragment.commitTemplate(currentItem);
                    }
                    reportResourceEventWithExtra(R.string.ga_freecombmag_changetemplate, ""+currentItem.getIndex());
                }
            });
        }
        if (templateAdapter == null) {
            templateAdapter = new StripAdapter(getActivity(), magDetailList
                    , new ImageLoaderWrapper(FileStorage.getMagTempDirPath(), (byte) 0)
                    , new StripAdapter.ItemImageProvider(){
                @Override
                public Object getImage(int position) {
                    // Each thumbnail is drawn from getFirst() of the matching magDetailList item,
                    // so the adapter and this provider index the same list.
                    return ((MagDetailItem) magDetailList.get(position)).getFirst();
                }
            });
        }
        templateList.setAdapter(templateAdapter);

        // The request carries the full template list and the current item; the result data is read
        // as an int position, which scrollToTemplate highlights and scrolls to.
        Map<String, Object> reqData = new HashMap<String, Object>();
        reqData.put("magTempList", magDetailList);
        reqData.put("magDetail", currentItem);
        LoadRequest req = new LoadRequest(reqData);
        new MagazineRequestHandler(getActivity()).load(2015031201, req
                , new ResponseCallback() {
            @Override
            public void onResult(LoadResult loadResult) {
                int selected = (int) loadResult.getData();
                scrollToTemplate(selected);
            }
        });

    }

    /**
     * Reloads list-mode state from a new bundle and tells the editor which way the page moved. The
     * direction is 1 when the old index was greater and 2 otherwise, matching what previous (1)
     * and next (2) pass. Example: old 3, new 1 gives 1; old 1, new 1 gives 2.
     */
    public final void updateFromBundle(Bundle bundle) {
        int oldIndex = this.pageIndex;
        FillInPicture fillInPicture = this.readBundle(bundle);
        if (this.makerFragment != null) {
            int d = oldIndex > this.pageIndex ? 1 : 2;
            this.makerFragment.restoreState(this.currentItem, fillInPicture, d);
        }

        if (details != null) {
            pageCount = details.size();
        }
        updatePageIndicator(pageIndex);
        updateNavButtons();
        syncTemplateSelection();
    }

    /**
     * Requires a non-null "details" list with "index" in range; "fillInList" is optional. Example:
     * index 2 selects the third entry of both details and fillInList.
     */
    private FillInPicture readBundle(Bundle bundle) {
        details = bundle.getParcelableArrayList("details");
        pageIndex = bundle.getInt("index");
        currentItem = details.get(pageIndex);
        fillInPictures = bundle.getParcelableArrayList("fillInList");
        FillInPicture fillInPicture = null;
        if (fillInPictures != null) {
            fillInPicture = fillInPictures.get(pageIndex);
        }
        images = bundle.getStringArrayList("images");
        oldImages = bundle.getStringArrayList("oldImages");
        return fillInPicture;
    }

    /**
     * The index is zero-based but shown one-based: i = 0 with pageCount 5 appends "(1/5)" to the
     * edit title.
     */
    final void updatePageIndicator(int i) {
        this.getTitleView().setText(
                this.getString(R.string.wf_basic_edit) + "(" + (i + 1) + "/" + this.pageCount + ")");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared here; several later callbacks check for null before using it.
        makerFragment = null;
    }

    @Override
    protected final void initState() {
        // Id 1 is what onTitleButtonClick receives; since this is the only title button, that
        // method does not check the id.
        this.addTitleButton(new TitleButton(1, "", R.drawable.basic_ic_tool_ok));
    }

    public final void setResultListener(MessageHandler listener) {
        finishListener = listener;
    }

    @Override
    protected final void onTitleButtonClick(int id) {
        // Saves first; only after the save's continuation runs are the editor's changes cleared
        // and the finish listener, the next page or finishWithResult chosen.
        this.saveAndRun(new MessageHandler() {
            @Override
            public void handle(Message msg) {

                if (makerFragment != null) {
                    makerFragment.clearChanges();
                }

                if (finishListener != null) {
                    finishListener.handle(null);
                } else {
                    if (hasNext()) {
                        goToNext();
                    } else {
                        finishWithResult();
                    }
                }
            }
        });
    }

    /**
     * Saves the current page, then advances and restores the editor with direction 2. Callers
     * depend on hasNext being true, which is why the next button is shown only in that case.
     */
    private void goToNext() {
        navigating = true;
        saveAndRun(new MessageHandler() {
            @Override
            public void handle(Message msg) {
                ++pageIndex;
                currentItem = details.get(pageIndex);
                FillInPicture fill = null;
                if (fillInPictures != null) {
                    fill = fillInPictures.get(pageIndex);
                }
                makerFragment.restoreState(currentItem, fill, 2);
                updatePageIndicator(pageIndex);
                updateNavButtons();
                syncTemplateSelection();
            }
        });
    }

    /**
     * Example: with 4 details, pageIndex 2 gives 3 < 4, true; pageIndex 3 gives false.
     */
    private boolean hasNext() {
        return details != null
                && pageIndex + 1 < details.size();
    }

    private boolean hasPrevious() {
        return details != null && pageIndex > 0;
    }

    final void updateNavButtons() {
        boolean hasNext = hasNext();
        boolean hasPrevious = hasPrevious();
        View prevButton = getView().findViewById(R.id.previous_button);
        View nextButton = getView().findViewById(R.id.next_button);
        setVisibleOrGone(hasNext, nextButton);
        setVisibleOrGone(hasPrevious, prevButton);
    }

    private static void setVisibleOrGone(boolean b, View v) {
        if (!b) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * details is written under "tempList", not the "details" key it was read from, and oldImages
     * is not returned. The cast holds when images came from getStringArrayList.
     */
    public final Bundle buildResultBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("index", pageIndex);
        bundle.putStringArrayList("images", (ArrayList<String>) images);
        bundle.putParcelableArrayList("fillInList", fillInPictures);
        bundle.putParcelableArrayList("tempList", details);
        return bundle;
    }

    /**
     * Returns RESULT_OK with the edited lists and the current index to the activity that started
     * this one, then closes it.
     */
    public final void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtras(buildResultBundle());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * If the editor is not initialized, it returns without ever running the listener. With no
     * changes, reader mode closes the activity and list mode runs the listener at once. Otherwise
     * the editor is reset, a progress dialog is shown and the snapshot is saved on a worker
     * thread.
     */
    private void saveAndRun(final MessageHandler listener) {
        if (!makerFragment.isInitialized())
            return;
        if (!makerFragment.hasChanges()) {
            if (fromReader) {
                getActivity().finish();
            } else {
                listener.handle(null);
            }
            return;
        }

        makerFragment.reset();
        WFApp.getInstance().showProgress(getActivity(), "", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String path = makerFragment.saveSnapshot();
                // An empty snapshot path means the save failed: the progress is dismissed on the
                // UI thread, a message is shown and the listener is never run, so the page does
                // not move.
                if (TextUtils.isEmpty(path)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WFApp.getInstance().dismissProgress();
                            ConfirmDialog dlg = new ConfirmDialog(getActivity());
                            dlg.setMessageRes(R.string.wf_book_make_save_failed);
                            dlg.addConfirmButton(android.R.string.ok, new ConfirmDialog.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    // do nothing.
                                }
                            });
                            dlg.show();
                        }
                    });
                    return;
                }

                // The editor's collected data is extended with the snapshot path and the mode;
                // reader mode also forwards the activity's launch extras.
                Map<String, Object> reqData = makerFragment.collectData();
                reqData.put("viewshot", path);
                reqData.put("fromReader", fromReader);
                if (fromReader) {
                    reqData.put("bundle", getActivity().getIntent().getExtras());
                }
                LoadRequest req = new LoadRequest(reqData);
                // The request shows no progress of its own because the dialog shown above is
                // already visible and is dismissed in the callback.
                req.setForce(false);
                req.setShowProgress(false);
                new MagBookTask(getActivity()).load(20141193, req, new ResponseCallback() {
                    @Override
                    public void onResult(final LoadResult loadResult) {
                        if (loadResult.isSuccess()) {
                            return;
                        }

                        // Result handling touches views and the activity, so it is posted to the
                        // UI thread, where the progress is dismissed and navigating is set.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WFApp.getInstance().dismissProgress();
                                navigating = true;
                                Map<String, Object> data = (Map<String, Object>) loadResult.getData();
                                final String filepath = (String) data.get("viewshot");
                                // Reader mode passes the saved index, snapshot path, config,
                                // layers and, when present, front back to the caller and finishes;
                                // the listener is not run.
                                if (fromReader) {
                                    Intent intent = new Intent();

                                    Bundle b = new Bundle();
                                    b.putInt("index", (Integer) data.get("index"));
                                    b.putString("filepath", filepath);
                                    b.putString("config", (String) data.get("config"));
                                    if (data.containsKey("front")) {
                                        b.putString("front", (String) data.get("front"));
                                    }
                                    b.putString("layers", (String) data.get("layers"));
                                    intent.putExtras(b);

                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                    getActivity().finish();
                                } else {
                                    // pageIndex still points at the page that was just saved,
                                    // because the listener that moves the index runs only after
                                    // these writes.
                                    FillInPicture fill = (FillInPicture) data.get("fill_picture");
                                    if (fillInPictures != null) {
                                        fillInPictures.set(pageIndex, fill);
                                    }
                                    details.set(pageIndex, makerFragment.getTemplate());

                                    // 刚编辑完、需要显示出的新图
                                    if (images != null) {
                                        // Old snapshots that existed before editing are kept,
                                        // while snapshots from earlier saves in this session are
                                        // deleted. Example: oldImages holds a.jpg; a first save
                                        // replaces a.jpg with b.jpg and keeps a.jpg; a second save
                                        // replaces b.jpg with c.jpg and deletes b.jpg.
                                        String oldViewshot = images.get(pageIndex);
                                        // 老的截图路径，不在老截图列表里的
                                        if (oldImages == null || !oldImages.contains(oldViewshot)) {
                                            File oldFile = new File(oldViewshot);
                                            if (oldFile.exists()) {
                                                oldFile.delete();
                                            }
                                        }
                                        images.set(pageIndex, filepath);
                                    }

                                    // Runs last, so navigation or finishing sees the updated
                                    // lists.
                                    if (listener != null) {
                                        listener.handle(null);
                                    }
                                }
                            }
                        });
                    }
                });


            }
        }).start();

    }

    public final boolean isNavigating() {
        return navigating;
    }

    public final void clearNavigating() {
        this.navigating = false;
    }


    @Override
    protected final View.OnClickListener getLeftIconListener() {
        // The left title icon behaves exactly like the system back action.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        };
    }


    /**
     * Looks up the panel and toggle views once, then shows the template list on every call.
     */
    private void initEditPanel() {

        if (editPanel == null) {
            editPanel = (LinearLayout) getView().findViewById(R.id.edit_panel);
            editToggle = (MyImageView) getView().findViewById(R.id.edit_toggle);
            editToggle.setOnClickListener(this);
        }

        showTemplateList();

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (makerFragment != null) {
            makerFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Highlights position i in the adapter and scrolls the list to it; it relies on
     * showTemplateList having created both the adapter and the list.
     */
    final void scrollToTemplate(int i) {
        templateAdapter.setSelectedPosition( i );
        templateAdapter.notifyDataSetChanged();
        templateList.setSelection( i );
    }

    /**
     * Only acts while the template panel is visible. It scans magDetailList for the first item
     * whose getIndex equals the current template's. If nothing matches, or the list is empty, -1
     * is passed on.
     */
    final void syncTemplateSelection(){
        if(editPanel!=null && editPanel.getVisibility() == View.VISIBLE){
            // 如果编辑模板显示，则同步当前页模板
            int selected = -1;
            if(magDetailList!=null && magDetailList.size()!=0){
                MagDetailItem item;
                int size = magDetailList.size();
                for(int i = 0; i < size; i++){
                    item = (MagDetailItem) magDetailList.get(i);
                    if(currentItem.getIndex() == item.getIndex()){
                        selected = i;
                        break;
                    }
                }
            }
            scrollToTemplate(selected);
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // When hidden, the panel is shown again and slides in. When visible, its height is
        // measured once and it slides down by that height over 350 ms, then is set GONE and its
        // adapter is detached; showTemplateList attaches it again later.
        if (i == R.id.edit_toggle) {
            if (editPanel.getVisibility() == View.GONE) {
                initEditPanel();
            } else if (editPanel != null
                    && editPanel.getVisibility() == View.VISIBLE) {
                if (panelHeight == 0) {
                    panelHeight = editPanel.getHeight();
                }
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, panelHeight);
                anim.setDuration(350);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        editPanel.setVisibility(View.GONE);
                        if (templateList != null) {
                            templateList.setAdapter(null);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                getView().findViewById(R.id.template_panel).startAnimation(anim);
            }
        } else if (i == R.id.next_button) {
            reportResourceEvent(R.string.ga_freecombmag_next);

            goToNext();

        } else if (i == R.id.previous_button) {
            // Mirrors goToNext: it saves first, then steps back and restores the editor with
            // direction 1. The button is visible only when hasPrevious is true.
            reportResourceEvent(R.string.ga_freecombmag_previous);

            navigating = true;
            saveAndRun(new MessageHandler() {
                @Override
                public void handle(Message msg) {
                    --pageIndex;
                    currentItem = details.get(pageIndex);
                    FillInPicture fill = null;
                    if (fillInPictures != null) {
                        fill = fillInPictures.get(pageIndex);
                    }
                    makerFragment.restoreState(currentItem, fill, 1);
                    updatePageIndicator(pageIndex);
                    updateNavButtons();
                    syncTemplateSelection();
                }
            });

        }
    }

    /**
     * Returned by getLeftIconResId; setListIconRes replaces this default list icon.
     */
    private int listIconRes = R.drawable.freemgz_ic_list;
    public final void setListIconRes(int resId){
        this.listIconRes = resId;
    }

    @Override
    protected final int getLeftIconResId(){
        return this.listIconRes;
    }

    @Override
    protected final boolean hasLeftIcon(){
        return true;
    }

    @Override
    protected final boolean hasTitleBar() {
        return true;
    }
}
