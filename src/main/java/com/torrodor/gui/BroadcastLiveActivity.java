/*
 * Lets the user pick a Facebook page or group as the target of a live broadcast over a full-screen
 * camera preview, then starts the broadcast and hands the prepared LiveActionFb back to the
 * caller. initViews stacks the preview and three inflated panels (main panel, camera controls,
 * login overlay) and routes every button through one click listener. updateViewVisibility uses
 * hasPublishPermissions to choose between the login overlay and the main panel. Each list is
 * loaded by a session check followed by a list callback, and a loading flag blocks a second load
 * while one is running. Choosing a row stores the selected id, token and extra, which the
 * broadcast button passes to liveAction; onPrepared then calls returnResult. While the activity is
 * resumed and no dock is connected, a Bluetooth scan connects to the first matching device, and
 * the dock callback restarts the scan after a disconnect.
 */
package com.torrodor.gui;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.torrodor.analytics.BluetoothDeviceScanner;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.camera.CameraParams;
import com.torrodor.lib.PrefsHelper;
import com.torrodor.live.FbAccount;
import com.torrodor.live.FbGroup;
import com.torrodor.live.LiveActionFb;
import com.torrodor.ui.R;
import com.torrodor.util.DeviceModels;
import com.torrodor.util.ProductPrefs;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.social2.FacebookSharer;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;

import java.util.List;
import java.util.Map;

/**
 * The lifecycle hooks overridden below are final, so a subclass cannot change how this screen is
 * built or when its lists load.
 */
public class BroadcastLiveActivity extends MemberLoginBaseActivity {
    RelativeLayout contentLayout;//相机和内容面板

    RelativeLayout tabOverlay;

    //相机预览窗口
    CameraView cameraView;

    /**
     * Holds the title input, the three tab buttons and both target lists; updateViewVisibility
     * tests its visibility to decide whether to show the login overlay.
     */
    View mainPanel;

    /**
     * Filled by refreshGroupList with FbAccount rows (pages) from loadAccounts, in spite of the
     * field name.
     */
    LinearLayout groupListView;
    private View groupLoadingView;
    private View groupEmptyView;

    /**
     * Filled by refreshAccountList with FbGroup rows from loadGroups, in spite of the field name.
     */
    LinearLayout accountListView;
    private View accountLoadingView;
    private View accountEmptyView;

    /**
     * Inflated and wired up, but only the cancel button ever makes changes to its visibility, and
     * it hides it.
     */
    RelativeLayout cameraControls;

    /**
     * Handler on the main thread, shared with liveAction and used for the delayed scan restart
     * after a dock disconnect.
     */
    Handler handler;

    BleDeviceController dockManager;

    /**
     * Non-null only between startBluetoothScan and onPause; each start stops and replaces the
     * previous scanner, so at most one scan runs.
     */
    private BluetoothDeviceScanner bluetoothScanner;

    String streamTitle; //直播标题

    /**
     * Set only by a row click and passed to liveAction.setTarget together with the row's image
     * URL.
     */
    String selectedName;

    LiveActionFb liveAction; //直播任务对象

    /**
     * Read from the launching intent in initViews and dereferenced right away for the camera
     * choice, so the intent must carry it.
     */
    private CameraParams cameraParams;

    @Override
    protected final void onPreCreate(Bundle savedInstanceState) {
        super.onPreCreate(savedInstanceState);
        // 这个界面不支持横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Left empty, so no action bar is configured for this screen.
     */
    @Override
    protected final void setupActionBar() {
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        // 设置导航栏半透明
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // The extra key is the canonical class name; if it is missing, cameraParams is null and
        // the CameraView construction below throws.
        cameraParams = getIntent().getParcelableExtra(CameraParams.class.getCanonicalName());

        contentLayout = (RelativeLayout)findViewById(R.id.broadcast_content);

        liveAction = new LiveActionFb();

        placeholderDrawable = new ColorDrawable(Color.parseColor("#e7e7e7"));
        imageLoader = new ImageLoaderWrapper(placeholderDrawable);

        handler = new Handler();
        // Callbacks from liveAction are expected to run through this handler, which lets them
        // touch the views directly.
        liveAction.setHandler(handler);

        dockManager = new BleDeviceController(this);
        // On disconnect, waits 300 ms and restarts the scan only if the dock is still disconnected
        // and the activity is still resumed, because onPause may have run during the delay.
        dockManager.setDockStateCallback(new BleDeviceController.DockStateCallback() {
            @Override
            public void onDockStateChanged(boolean connected) {
                if (!connected) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 检查是否需要重新开启蓝牙扫描
                            if (!dockManager.getDockManager().connected && resumed) {
                                startBluetoothScan();
                            }
                        }
                    }, 300);
                }
            }
        });
        // 添加摄像头
        cameraView = new CameraView(this, cameraParams.isFrontCamera());
        // The preview is added first so that it lies at the bottom of the view stack.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        contentLayout.addView(cameraView, layoutParams);

        // 添加相关布局:相机控制按钮、类别切换选项卡、主面板

        cameraControls = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.broadcast_camera_controls, contentLayout, false);
        tabOverlay = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.broadcast_login_overlay, contentLayout, false);
        mainPanel = LayoutInflater.from(this).inflate(R.layout.broadcast_main_panel, contentLayout, false);
        // The order of addView sets the stacking: the main panel, then the camera controls, then
        // the login overlay on top.
        contentLayout.addView(mainPanel);
        contentLayout.addView(cameraControls);
        contentLayout.addView(tabOverlay);

        // All three panels start hidden; updateViewVisibility below shows the login overlay or the
        // main panel.
        cameraControls.setVisibility(View.GONE);
        tabOverlay.setVisibility(View.GONE);
        mainPanel.setVisibility(View.GONE);

        // Views in groupsPage
        groupListView = (LinearLayout)mainPanel.findViewById(R.id.group_list);
        groupLoadingView = mainPanel.findViewById(R.id.group_loading);
        groupEmptyView = mainPanel.findViewById(R.id.group_empty);

        // Views in accountsPage
        accountListView = (LinearLayout)mainPanel.findViewById(R.id.account_list);
        accountLoadingView = mainPanel.findViewById(R.id.account_loading);
        accountEmptyView = mainPanel.findViewById(R.id.account_empty);

        // Views in tabOverlay
        final RelativeLayout loginPlaceholder = (RelativeLayout)tabOverlay.findViewById(R.id.login_placeholder);
        final ImageView topCloseButton = (ImageView)tabOverlay.findViewById(R.id.close_button);

        // Views in cameraControls
        final Button cameraCancel = (Button)cameraControls.findViewById(R.id.camera_cancel);
        final Button cameraConfirm = (Button)cameraControls.findViewById(R.id.camera_confirm);
        // This view's id is close_button, so a click on it takes the close branch of the shared
        // listener.
        final ImageView cameraSwitch = (ImageView)cameraControls.findViewById(R.id.close_button);

        // Views in mainPanel
        final Button broadcastButton = (Button)mainPanel.findViewById(R.id.broadcast_button);
        final EditText broadcastTitleInput = (EditText)mainPanel.findViewById(R.id.broadcast_title);
        broadcastTitleInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the IME Done action or a hardware Enter key hides the keyboard; returning
                // true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (null != imm) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        v.clearFocus();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        // All three callbacks are empty, so editing the title has no effect until the broadcast
        // button reads it.
        broadcastTitleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final ImageView mainCloseButton = (ImageView)mainPanel.findViewById(R.id.close_button);

        final View groupsButton = mainPanel.findViewById(R.id.groups_tab);
        final View accountsButton = mainPanel.findViewById(R.id.accounts_tab);
        final View privateButton = mainPanel.findViewById(R.id.private_tab);

        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves every button, so each button's id must match one of the
                // branches below or its click does nothing.
                int id = v.getId();
                if (id == R.id.login_placeholder) {
                    startLogin();
                } else if (id == R.id.camera_confirm) {
                    // Logs out first; updateViewVisibility then shows the login overlay only if
                    // the main panel is hidden, and otherwise it only refreshes the tabs.
                    logoutFacebook();
                    updateViewVisibility();
                } else if (id == R.id.camera_cancel) {
                    // Returns from the camera controls to the main panel without changing the
                    // login state.
                    mainPanel.setVisibility(View.VISIBLE);
                    cameraControls.setVisibility(View.GONE);
                    updateViewVisibility();
                } else if (id == R.id.broadcast_button) {
                    // When permissions are missing, checkPermissions itself logs out of Facebook
                    // and brings up the login overlay. Nothing else is needed here.
                    if (checkPermissions()) {
                        // The title is read when the button is pressed. After a tab switch
                        // selectedId and selectedToken are "", so the broadcast starts with empty
                        // target values until a row is chosen.
                        streamTitle = broadcastTitleInput.getText().toString();
                        liveAction.setBroadcastId(streamTitle);
                        liveAction.setUserId(selectedId);
                        liveAction.setPageToken(selectedToken);
                        liveAction.startBroadcast(new BroadcastListener());
                    }
                } else if (id == R.id.close_button) {
                    // Releases the camera before finishing so that the device is free for the
                    // caller; the result is RESULT_CANCELED and the transition has no animation.
                    cameraView.releaseCamera();
                    tabOverlay.setVisibility(View.GONE);
                    mainPanel.setVisibility(View.GONE);
                    cameraControls.setVisibility(View.GONE);
                    setResult(RESULT_CANCELED);
                    finish();
                    overridePendingTransition(0, 0);
                } else if (id == R.id.private_tab || id == R.id.accounts_tab || id == R.id.groups_tab) {
                    // Tab codes: groups 0, accounts 1, private 2; refreshTabs reads this value to
                    // light the matching indicator.
                    if (id == R.id.accounts_tab) {
                        selectedTab = 1;
                    } else if (id == R.id.groups_tab) {
                        selectedTab = 0;
                    } else if (id == R.id.private_tab) {
                        selectedTab = 2;
                    }
                    // A tab switch drops any row selection, both in the stored values and in the
                    // selected state of every row in both lists.
                    selectedId = "";
                    selectedToken = "";
                    selectedExtra = "";
                    int size = groupListView.getChildCount();
                    for (int i = 0; i < size; i++) {
                        groupListView.getChildAt(i).setSelected(false);
                    }
                    for (int i = 0; i < accountListView.getChildCount(); i++) {
                        accountListView.getChildAt(i).setSelected(false);
                    }
                    // 更新选项卡状态并重新加载列表
                    refreshTabs();
                }
            }
        };

        // Every button is wired to the same listener l.
        loginPlaceholder.setOnClickListener(l);

        cameraCancel.setOnClickListener(l);
        cameraConfirm.setOnClickListener(l);
        cameraSwitch.setOnClickListener(l);

        broadcastButton.setOnClickListener(l);
        mainCloseButton.setOnClickListener(l);

        groupsButton.setOnClickListener(l);
        accountsButton.setOnClickListener(l);
        privateButton.setOnClickListener(l);

        topCloseButton.setOnClickListener(l);

        // With publish permissions this shows the main panel and, through refreshTabs, starts both
        // list loads.
        updateViewVisibility();

        // 载入页面列表和群组列表
        if (checkPermissions()) {
            refreshGroupList();
            refreshAccountList();
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_broadcast_live;
    }

    @Override
    protected final boolean shouldInitFacebook() {
        return true;
    }

    @Override
    protected final void onFacebookLoginDone() {
        // updateViewVisibility is called first so that the main panel replaces the login overlay
        // before the lists reload.
        super.onFacebookLoginDone();

        updateViewVisibility();

        // 当Facebook登录成功之后，以下事项应该重新进行一次
        if (checkPermissions()) {
            // 解锁允许加载列表的机会
            groupsLoading = false;
            // The flags may still be set from earlier loads or from the refreshTabs call in
            // updateViewVisibility; clearing them lets the two refreshes below run.
            accountsLoading = false;
            // 载入页面列表和群组列表
            refreshGroupList();
            refreshAccountList();
        }
    }

    /**
     * Both are created in initViews; the placeholder is shown for rows whose image URL is empty.
     */
    private ImageLoaderWrapper imageLoader;
    private Drawable placeholderDrawable;

    /**
     * Bound to this activity through the super constructor; a successful prepare ends the screen
     * with RESULT_OK.
     */
    private class BroadcastListener extends LiveActionFb.BroadcastCallback {
        BroadcastListener() {
            super(BroadcastLiveActivity.this);
        }

        @Override
        public void onPrepared(LiveActionFb liveAction, String liveStreamHeader) {
            // Shows the playback URL in a toast before returnResult finishes the activity.
            WFApp.getInstance().showToast(getString(R.string.gw_fb_live_link) + ": " + liveAction.getPlaybackUrl());
            returnResult();
        }

        /**
         * Empty, so a failed broadcast leaves the screen open and the user can try again.
         */
        @Override
        public void onFailed() {
        }

    }

    //列表是否正在载入
    private boolean groupsLoading = false, accountsLoading = false;

    /**
     * Clears all three tab indicators and lights the one for selectedTab. The value -1, set by a
     * row click, leaves them all cleared. Then it asks both lists to reload, subject to their
     * loading guards.
     */
    final void refreshTabs() {
        findViewById(R.id.groups_tab_indicator).setSelected(false);
        findViewById(R.id.private_tab_indicator).setSelected(false);
        findViewById(R.id.accounts_tab_indicator).setSelected(false);
        switch (selectedTab) {
            case 0:
                findViewById(R.id.groups_tab_indicator).setSelected(true);
                break;

            case 1:
                findViewById(R.id.accounts_tab_indicator).setSelected(true);
                break;

            case 2:
                findViewById(R.id.private_tab_indicator).setSelected(true);
                break;

            default:
                break;
        }
        refreshGroupList();
        refreshAccountList();
    }

    // 添加Facebook页面,点击选择为直播目标
    private void refreshGroupList() {
        // 如果正在读取列表,则忽略请求
        if (groupsLoading) {
            // groupsLoading is cleared only on a session failure and in onFacebookLoginDone. After
            // a successful load, every later call returns here and the rows stay as they are.
            return;
        }

        // Clears the old rows before the loading indicator appears, so stale entries are not shown
        // during the load.
        groupListView.removeAllViews();

        // 显示载入中效果
        groupLoadingView.setVisibility(View.VISIBLE);
        // 锁定允许读取列表对象
        groupsLoading = true;

        // 检查登录信息
        liveAction.checkSession(new LiveActionFb.SessionCallback() {
            // Runs only when the session check passes; the page list is then fetched, and each
            // FbAccount becomes one row.
            @Override
            public void onSuccess() {
                // 获取页面列表
                liveAction.loadAccounts(new LiveActionFb.AccountsCallback() {
                    @Override
                    public void onAccounts(List<FbAccount> accounts) {
                        // 隐藏载入中效果
                        groupLoadingView.setVisibility(View.GONE);
                        // 显示结果
                        if (accounts == null || accounts.size() == 0) {
                            groupListView.setVisibility(View.GONE);
                            groupEmptyView.setVisibility(View.VISIBLE);
                        } else {
                            groupListView.removeAllViews();

                            for (final FbAccount account : accounts) {
                                View view = LayoutInflater.from(BroadcastLiveActivity.this).inflate(R.layout.broadcast_target_item,
                                        groupListView, false);

                                ImageView avatar = (ImageView)view.findViewById(android.R.id.icon);
                                String accountAvatarUrl = account.getImageUrl();
                                // Falls back to the placeholder when there is no loader or no
                                // image URL, so a row never shows an image left over from an
                                // earlier one.
                                if (imageLoader == null || TextUtils.isEmpty(accountAvatarUrl)) {
                                    avatar.setImageDrawable(placeholderDrawable);
                                } else {
                                    imageLoader.display(accountAvatarUrl, avatar);
                                }

                                TextView name = (TextView)view.findViewById(android.R.id.title);
                                name.setText(account.getName());

                                groupListView.addView(view);

                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Setting -1 makes refreshTabs clear every tab indicator,
                                        // so a chosen page is not shown as one of the tab
                                        // categories.
                                        selectedTab = -1;

                                        selectedName = account.getName();
                                        selectedId = account.getId();
                                        // A page row supplies its own token; this is the token
                                        // that the broadcast button later passes to setPageToken.
                                        selectedToken = account.getToken();
                                        selectedExtra = account.getImageUrl();

                                        // Marks the target as a page before setting its name and
                                        // image URL.
                                        liveAction.markPage();
                                        liveAction.setTarget(selectedName, selectedExtra);

                                        int size = groupListView.getChildCount();

                                        // Only the clicked row stays selected; the rows in the
                                        // other list keep whatever state they had.
                                        for (int i = 0; i < size; i++) {
                                            groupListView.getChildAt(i).setSelected(groupListView.getChildAt(i) == v);
                                        }

                                        v.setSelected(true);

                                        // The list reloads requested here return early while their
                                        // loading flags are set, so the rows and the new selection
                                        // stay in place.
                                        refreshTabs();
                                    }
                                });
                            }

                            groupListView.setVisibility(View.VISIBLE);
                            groupEmptyView.setVisibility(View.GONE);
                        }
                    }
                });
            }

            // Clearing the flag here is what allows a later refresh to retry after a failed
            // session check.
            @Override
            public void onFailure() {
                // 载入失败后更新显示
                groupsLoading = false; // 解锁允许再次读取列表

                groupLoadingView.setVisibility(View.GONE);
                groupListView.setVisibility(View.GONE);
                groupEmptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    // 添加Facebook群组,点击选择为直播目标
    private void refreshAccountList() {
        // 如果正在读取列表,则忽略请求
        if (accountsLoading) {
            return;
        }

        accountListView.removeAllViews();

        // 显示载入中效果
        accountLoadingView.setVisibility(View.VISIBLE);
        // 锁定允许读取列表对象
        accountsLoading = true;

        // 检查登录信息
        liveAction.checkSession(new LiveActionFb.SessionCallback() {
            @Override
            public void onSuccess() {
                // 获取群组列表
                liveAction.loadGroups(new LiveActionFb.GroupsCallback() {
                    // Each FbGroup becomes one row, built from the same item layout as the page
                    // rows.
                    @Override
                    public void onGroups(List<FbGroup> groups) {
                        // 隐藏载入中效果
                        accountLoadingView.setVisibility(View.GONE);

                        // 显示结果
                        if (groups == null || groups.size() == 0) {
                            accountListView.setVisibility(View.GONE);
                            accountEmptyView.setVisibility(View.VISIBLE);
                        } else {
                            accountListView.removeAllViews();

                            for (final FbGroup group : groups) {

                                View view = LayoutInflater.from(BroadcastLiveActivity.this).inflate(R.layout.broadcast_target_item,
                                        accountListView, false);

                                ImageView avatar = (ImageView)view.findViewById(android.R.id.icon);
                                String accountAvatarUrl = group.getImageUrl();
                                // Falls back to the placeholder when there is no loader or no
                                // image URL.
                                if (imageLoader == null || TextUtils.isEmpty(accountAvatarUrl)) {
                                    avatar.setImageDrawable(placeholderDrawable);
                                } else {
                                    imageLoader.display(accountAvatarUrl, avatar);
                                }
                                TextView name = (TextView)view.findViewById(android.R.id.title);
                                name.setText(group.getName());

                                TextView group_desc = (TextView)view.findViewById(android.R.id.text1);
                                // Every group row shows the same fixed description string.
                                group_desc.setText(R.string.gw_live_group_open);

                                accountListView.addView(view);

                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Setting -1 makes refreshTabs clear every tab indicator.
                                        selectedTab = -1;

                                        // selectedToken is not assigned here. It keeps the value
                                        // from the last tab switch or page row.
                                        selectedName = group.getName();
                                        selectedId = group.getId();
                                        selectedExtra = group.getImageUrl();

                                        // Marks the target as a group before setting its name and
                                        // image URL.
                                        liveAction.markGroup();
                                        liveAction.setTarget(selectedName, selectedExtra);

                                        int size = accountListView.getChildCount();

                                        // Only the clicked row in this list stays selected.
                                        for (int i = 0; i < size; i++) {
                                            accountListView.getChildAt(i).setSelected(
                                                    accountListView.getChildAt(i) == v);
                                        }

                                        v.setSelected(true);

                                        refreshTabs();
                                    }
                                });
                            }

                            accountListView.setVisibility(View.VISIBLE);
                            accountEmptyView.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                // 载入失败后更新显示
                accountsLoading = false; // 解锁允许再次读取列表

                accountLoadingView.setVisibility(View.GONE);
                accountListView.setVisibility(View.GONE);
                accountEmptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    //根据设备是否登录Facebook账号决定显示什么界面
    final void updateViewVisibility() {
        // 如果主界面已经显示,则只需刷新选项卡和列表
        while (mainPanel.getVisibility() != View.VISIBLE) {
            cameraControls.setVisibility(View.GONE);
            tabOverlay.setVisibility(View.GONE);

            final TextView currentUserName = (TextView)cameraControls.findViewById(R.id.current_user_name);

            // Without publish permissions the overlay is shown and the method returns, so
            // refreshTabs does not run and no list load starts.
            if (!hasPublishPermissions()) {
                //显示登录界面
                tabOverlay.setVisibility(View.VISIBLE);
                currentUserName.setText("");
                return;
            }

            mainPanel.setVisibility(View.VISIBLE);
            cameraControls.setVisibility(View.GONE);

            break;
        }

        // 更新选项卡状态并重新加载列表
        refreshTabs();
    }

    /**
     * Requires an active, opened session, a non-null FacebookSharer.currentUser, and all five
     * permissions checked below.
     */
    private static boolean hasPublishPermissions() {
        Session session = Session.getActiveSession();
        if (session == null) {
            return false;
        }
        if (!session.isOpened()) {
            return false;
        }
        if (FacebookSharer.currentUser == null) {
            return false;
        }

        List<String> str = session.getPermissions();
        new StringBuilder("alexPermission:").append(str.toString());

        // Every one of the five permissions must be granted; if one of them is missing, for
        // example publish_to_groups, the result is false and checkPermissions logs out.
        return str.contains("publish_video") && str.contains("manage_pages")
                && str.contains("publish_pages") && str.contains("publish_to_groups")
                && str.contains("groups_access_member_info");

    }

    int selectedTab = 0; // 要转播的目标类别：0、群组；1、页面；2、个人。

    /**
     * Start empty and are reset to "" on each tab switch; a page row sets all three, and a group
     * row sets all but selectedToken.
     */
    String selectedId = "", selectedToken = "", selectedExtra = "";

    /**
     * Releases the camera, then returns liveAction under its canonical class name as the RESULT_OK
     * extra.
     */
    public final void returnResult() {
        cameraView.releaseCamera();

        Intent intent = new Intent();
        intent.putExtra(LiveActionFb.class.getCanonicalName(), liveAction);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Has side effects when false: it logs out of Facebook and switches to the login overlay.
     * Callers only need to stop.
     */
    final boolean checkPermissions() {
        // When permissions are missing, updateViewVisibility shows the overlay only if the main
        // panel is hidden; otherwise it just refreshes the tabs.
        if (!hasPublishPermissions()) {
            logoutFacebook();
            updateViewVisibility();
            return false;
        }

        return true;
    }

    /**
     * Set in onResume and cleared in onPause. The delayed dock callback and the scan listener
     * check it so that they do nothing once the activity is paused.
     */
    boolean resumed = false;

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // 检查是否需要重新开启蓝牙扫描
        if (!dockManager.getDockManager().connected) {
            startBluetoothScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Stops and drops the scanner so that no scan results arrive while paused; onResume starts
        // a new one.
        if (bluetoothScanner != null) {
            bluetoothScanner.stopScan();
            bluetoothScanner = null;
        }
    }

    final void startBluetoothScan() {
        // Refuses to scan while the activity is finishing or paused; this covers calls from the
        // delayed dock callback.
        if (isFinishing() || !resumed) {
            return;
        }
        // Stops the old scanner before it is replaced, so two scanners never report at the same
        // time.
        if (bluetoothScanner != null) {
            bluetoothScanner.stopScan();
        }
        bluetoothScanner = new BluetoothDeviceScanner(this,
                ProductPrefs.getChoiceProduct(BroadcastLiveActivity.this));
        bluetoothScanner.setListener(new BluetoothDeviceScanner.ScanListener() {
            // Per-listener throttle starting at 0, so the first match connects at once. Each new
            // scanner gets a new listener and a fresh value.
            private long lastConnectTime;

            @Override
            public void onBluetoothReady() {
            }

            @Override
            public void onScanUnavailable(boolean bluetoothUnavailable, boolean hasScannedBefore) {
            }

            @Override
            public void onScanUpdated(Map<String, BluetoothDevice> devices,
                    Map<String, BluetoothDevice> validDevices) {
                // Connects only while a dock manager exists and is disconnected; otherwise the
                // else branch stops the scan.
                if (dockManager.getDockManager() != null && !dockManager.getDockManager().connected) {
                    if (isFinishing() || !resumed) {
                        return;
                    }
                    for (Map.Entry<String, BluetoothDevice> device : devices.entrySet()) {
                        if (isFinishing() || !resumed) {
                            break;
                        }
                        BluetoothDevice currDevice = device.getValue();
                        if (DeviceModels.isMatchingDevice(BroadcastLiveActivity.this,
                                ProductPrefs.getChoiceProduct(BroadcastLiveActivity.this), currDevice)) {
                            // At most one connect attempt per second. For example, with matches at
                            // 0 ms, 500 ms and 1200 ms, the one at 500 ms is skipped and the one
                            // at 1200 ms connects again if the dock is still disconnected.
                            if (System.currentTimeMillis() - lastConnectTime > 1000) {
                                lastConnectTime = System.currentTimeMillis();
                                dockManager.getDockManager().connect(currDevice, "1");
                                // The label is set before saveDeviceName reads it back, so the
                                // saved name matches this device.
                                dockManager.getDockManager().setLabel(BleDeviceController.getDeviceName(BroadcastLiveActivity.this, currDevice));
                                // Stores the chosen dock address under the TorroDor preferences so
                                // that it is kept after this screen closes.
                                PrefsHelper.putPreference(
                                        BroadcastLiveActivity.this,
                                        "TorroDor",
                                        "Select_Dock_Address",
                                        currDevice.getAddress());
                                BleDeviceController.saveDeviceName(BroadcastLiveActivity.this, dockManager.getDockManager().getLabel(), currDevice.getAddress());
                                // Stops at the first matching device, so each scan update makes at
                                // most one connection attempt.
                                break;
                            }
                        }
                    }
                } else {
                    bluetoothScanner.stopScan();
                }
            }
        });
        // Started only after the listener is set, so the first update is not missed.
        bluetoothScanner.startScan();
    }
}
