/*
 * Main dock picker: all dock models are grouped by their group into category rows, a "my docks"
 * strip sits above them, and tapping any dock logs an analytics event and launches it through
 * DockManager. When Bluetooth LE is usable, the page scans for three seconds after start and
 * launches a dock automatically if exactly one known dock is found. Settings under "WonderfieDock"
 * in ConfigManager turn the my-docks strip, the back button, the version label and the update
 * check on or off. The scan callback and a delayed task share scannedDockKeys under its lock, and
 * firstLaunch makes the first rebuildMyDocks collapse the categories.
 */
package com.galnovio.wonderfiedock.gui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.util.ProductPrefs;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.Analytics;
import com.galnovio.wonderfie.account.VersionChecker;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfiedock.R;
import com.galnovio.wonderfiedock.model.DockItem;
import com.galnovio.wonderfiedock.model.DockManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DockListActivity extends BaseActivity {
    private LinearLayout categoryContainer;
    private LinearLayout dockPanel;
    private LinearLayout myDocksContainer;
    private ImageView toggleArrow;
    private ImageLoaderWrapper imageLoader;
    /**
     * Parallel lists: categoryNames.get(i) names the group whose dock keys are
     * categoryDocks.get(i).
     */
    private List<String> categoryNames = new ArrayList<>();
    private List<List<String>> categoryDocks = new ArrayList<>();
    /**
     * Cleared by the first rebuildMyDocks, so the initial collapse happens once per activity
     * instance.
     */
    private boolean firstLaunch = true;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Runs the delayed scan and auto-connect tasks; onStop removes everything still pending.
     */
    Handler handler;
    private android.bluetooth.BluetoothAdapter.LeScanCallback scanCallback;
    /**
     * Created only on the Bluetooth LE path in initViews; filled by the scan callback and read by
     * the delayed task, both synchronizing on the list itself.
     */
    ArrayList<String> scannedDockKeys;
    /**
     * False when the config value "myDocks" is "disable"; the strip is then hidden and
     * auto-connect no longer requires the dock to be in the user's list.
     */
    boolean myDocksEnabled = true;

    @Override protected final int getLayoutId() {
        return R.b.i;
    }
    @Override protected final String getTitleText() {
        return getString(R.string.wf_dock_selfie_robot);
    }
    @Override protected final int getIconResId() {
        // The logo is a drawable name taken from config; 0 is returned when it is unset or empty.
        String res = ConfigManager.getInstance().getString("WonderfieDock", "logo");
        if (!TextUtils.isEmpty(res)) {
            return WFApp.getInstance().getResourceId("drawable", res);
        }
        return 0;
    }
    @Override protected final String getPageName() {
        return getString(R.string.wf_dock_select_model);
    }
    @Override protected final boolean hasBackButton() {
        // The back button is hidden when the config marks this page as "home".
        return !"true".equals(ConfigManager.getInstance().getString("WonderfieDock", "home"));
    }
    @Override protected final void initViews(Bundle savedInstanceState) {
        myDocksEnabled = !"disable".equals(ConfigManager.getInstance().getString("WonderfieDock", "myDocks"));
        handler = new Handler();
        dockPanel = (LinearLayout) findViewById(R.a.k);
        categoryContainer = (LinearLayout) findViewById(R.a.f);
        myDocksContainer = (LinearLayout) findViewById(R.a.i);
        toggleArrow = (ImageView) findViewById(R.a.d);
        // An optional background drawable, applied only when a resource with that name exists (id
        // above 0).
        int bgResId = WFApp.getInstance().getResourceId("drawable", "wf_dock_list_bg");
        if (bgResId > 0) {
            findViewById(R.a.l).setBackgroundResource(bgResId);
        }
        int placeholderRes = Color.parseColor("#e7e7e7");
        ColorDrawable placeholder = new ColorDrawable(placeholderRes);
        // The loader is set up with the dock storage directory and a light grey placeholder and
        // serves icons that are not bundled drawables.
        imageLoader = new ImageLoaderWrapper(FileStorage.getDockDirPath(), placeholder, (byte) 0);
        // Initialize category list
        for (Map.Entry<String, DockItem> item : DockManager.getInstance().getItemMap().entrySet()) {
            // Groups keys by their item's group in map iteration order, e.g. A(g1), B(g2), C(g1)
            // gives names [g1, g2] and docks [[A, C], [B]].
            String group = item.getValue().getGroup();
            int index = categoryNames.indexOf(group);
            List<String> categoryItems;
            if (index == -1) {
                categoryNames.add(group);
                categoryItems = new ArrayList<>();
                categoryDocks.add(categoryItems);
            } else {
                categoryItems = categoryDocks.get(index);
            }
            categoryItems.add(item.getKey());
        }
        toggleArrow.setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View view) {
                // Collapses or expands the category list and the dock panel together and records
                // which of the two actions happened.
                if (categoryContainer.getVisibility() == View.VISIBLE) {
                    Analytics.getInstance().trackEvent(
                            R.string.ga_dock_category_select, R.string.ga_dock_action_hide_all, null
                    );
                    categoryContainer.setVisibility(View.GONE);
                    dockPanel.setVisibility(View.GONE);
                } else {
                    Analytics.getInstance().trackEvent(
                            R.string.ga_dock_category_select, R.string.ga_dock_action_show_all, null
                    );
                    categoryContainer.setVisibility(View.VISIBLE);
                    dockPanel.setVisibility(View.VISIBLE);
                }
                updateToggleArrow();
            }
        });
        // Initialize category views
        buildCategoryRows();
        TextView version = (TextView) findViewById(R.a.q);
        // The version label is hidden only when "hideVersion" is exactly "true".
        if ("true".equals(ConfigManager.getInstance().getString("WonderfieDock", "hideVersion"))) {
            version.setVisibility(View.GONE);
        } else {
            version.setVisibility(View.VISIBLE);
            version.setText(WFApp.getInstance().getVersionName());
        }
        // Checks for updates only when version checking is on and this page is the configured
        // home.
        if (VersionChecker.getInstance().isVersionCheckOpen() && "true".equals(ConfigManager.getInstance().getString("WonderfieDock", "home"))) {
            VersionChecker.getInstance().checkForUpdate(this);
        }
        // The scan needs either my docks disabled or at least one saved dock, API 18 or later (the
        // level of the LE scan calls used) and a device that reports Bluetooth LE.
        if ((!myDocksEnabled || DockManager.getInstance().getMyModels().size() > 0)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            scannedDockKeys = new ArrayList<>();
            // Waits for an adapter that is present and enabled, starts the scan 100 ms later, then
            // 3000 ms after that reads the results and stops scanning.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        scanLeDevices(true);
                        handler.postDelayed(new Runnable() {
                            @Override public final void run() {
                                // Connect automatically when exactly one known dock was found
                                String deviceKey = null;
                                synchronized (scannedDockKeys) {
                                    // Exactly one distinct dock leads to an auto-connect; zero or
                                    // several leave the choice to the user.
                                    if (scannedDockKeys.size() == 1) {
                                        deviceKey = scannedDockKeys.get(0);
                                    }
                                }
                                if (deviceKey != null) {
                                    // When my docks are enabled, the found dock must already be in
                                    // the user's list.
                                    if (!myDocksEnabled
                                            || DockManager.getInstance().getMyModels().contains(deviceKey)) {
                                        connectDock(deviceKey, true);
                                    }
                                }
                                // The scan is stopped whether or not a dock was launched.
                                scanLeDevices(false);
                            }
                        }, 3000);
                    }
                }, 100L);
            }
        }
    }
    /**
     * Built once from initViews, unlike the my-docks strip that is rebuilt on every resume;
     * clicking a dock here saves it to the user's list before launching it.
     */
    private void buildCategoryRows() {
        int groupCount = categoryNames.size();
        for (int i = 0; i < groupCount; i++) {
            final String categoryName = categoryNames.get(i);
            final List<String> categoryItems = categoryDocks.get(i);
            LayoutInflater inflater = LayoutInflater.from(this);
            View categoryView = inflater.inflate(R.b.g, categoryContainer, false);
            ((TextView) categoryView.findViewById(R.a.o))
                    .setText(WFApp.getInstance().getStringByNameOrDefault(categoryName));
            LinearLayout dockContainer = (LinearLayout) categoryView.findViewById(R.a.h);
            for (final String dockKey : categoryItems) {
                View itemView = createDockView(inflater, dockKey, dockContainer);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override public final void onClick(View view) {
                        DockManager.getInstance().addMyModel(dockKey);
                        connectDock(dockKey, false);
                    }
                });
                dockContainer.addView(itemView);
            }
            categoryContainer.addView(categoryView);
        }
    }
    /**
     * Tries the icon name as a bundled drawable first; when no resource matches (id 0 or less),
     * the name goes to imageLoader instead.
     */
    private View createDockView(LayoutInflater inflater, String dockKey, ViewGroup container) {
        DockItem info = DockManager.getInstance().getItem(dockKey);
        View view = inflater.inflate(R.b.h, container, false);
        ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
        int resId = WFApp.getInstance().getResourceId("drawable", info.getIcon());
        if (resId > 0) {
            icon.setImageResource(resId);
        } else {
            imageLoader.display(info.getIcon(), (ImageView) view.findViewById(android.R.id.icon));
        }
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setText(WFApp.getInstance().getStringByNameOrDefault(info.getName()));
        return view;
    }
    @Override protected void onResume() {
        super.onResume();
        // Rebuilding on resume shows docks added by earlier clicks, or on other pages, when the
        // user returns.
        rebuildMyDocks();
    }
    private void rebuildMyDocks() {
        if (myDocksEnabled) {
            // The strip is rebuilt from scratch, so removal and reordering in DockManager are
            // reflected.
            myDocksContainer.removeAllViews();
            final List<String> myDocks = DockManager.getInstance().getMyModels();
            if (myDocks.size() > 0) {
                findViewById(R.a.j).setVisibility(View.VISIBLE);
                // A spacer 2 dp wide and 1 px high goes in first, so the strip has a child
                // whenever at least one dock is saved.
                View separator = new View(this);
                myDocksContainer.addView(separator, new LinearLayout.LayoutParams(
                        CommonUtils.dpToPx(this, 2.0F), 1
                ));
                LayoutInflater inflater = LayoutInflater.from(this);
                for (final String dockKey : myDocks) {
                    View dockView = createDockView(inflater, dockKey, myDocksContainer);
                    dockView.setOnClickListener(new View.OnClickListener() {
                        @Override public final void onClick(View view) {
                            connectDock(dockKey, false);
                        }
                    });
                    dockView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override public final boolean onLongClick(View view) {
                            final DockItem dockItem = DockManager.getInstance().getItem(dockKey);
                            new AlertDialog.Builder(DockListActivity.this)
                                    .setTitle(WFApp.getInstance().getStringByNameOrDefault(dockItem.getName()))
                                    .setItems(
                                            new String[]{ getString(R.string.wf_basic_delete) },
                                            new DialogInterface.OnClickListener() {
                                                @Override public final void onClick(DialogInterface dialogInterface, int i) {
                                                    // Deleting rebuilds the strip at once; firstLaunch
                                                    // is already false, so the categories are not
                                                    // collapsed again.
                                                    DockManager.getInstance().removeMyModel(dockKey);
                                                    rebuildMyDocks();
                                                }
                                            }
                                    )
                                    .create()
                                    .show();
                            return true;
                        }
                    });
                    myDocksContainer.addView(dockView);
                }
            } else {
                // With no saved docks the categories are forced visible so the user always has
                // something to pick.
                findViewById(R.a.j).setVisibility(View.GONE);
                categoryContainer.setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.a.j).setVisibility(View.GONE);
            categoryContainer.setVisibility(View.VISIBLE);
        }
        // On the first rebuild only, a strip with children starts collapsed: two saved docks give
        // three children (spacer plus two), which hides the categories and the panel.
        if (firstLaunch) {
            firstLaunch = false;
            if (myDocksContainer.getChildCount() > 0) {
                categoryContainer.setVisibility(View.GONE);
                dockPanel.setVisibility(View.GONE);
            }
        }
        updateToggleArrow();
    }
    /**
     * The arrow shows only when the strip has children; it points up while the categories are
     * visible and down while they are hidden.
     */
    private void updateToggleArrow() {
        if (toggleArrow != null) {
            if (myDocksContainer.getChildCount() > 0) {
                toggleArrow.setVisibility(View.VISIBLE);
            } else {
                toggleArrow.setVisibility(View.GONE);
            }
            if (categoryContainer.getVisibility() == View.VISIBLE) {
                toggleArrow.setImageResource(R.drawable.wf_dock_arrow_up);
            } else {
                toggleArrow.setImageResource(R.drawable.wf_dock_arrow_down);
            }
        }
    }
    /**
     * Logs the selection as an auto-scan or a click with the dock's label, then asks DockManager
     * to launch it.
     */
    private void connectDock(String dockKey, boolean auto) {
        DockItem dockItem = DockManager.getInstance().getItem(dockKey);
        int action = auto ? R.string.ga_dock_action_auto_scan_dock : R.string.ga_dock_action_click;
        Analytics.getInstance().trackEvent(
                R.string.ga_dock_category_select, action, dockItem.getLabel()
        );
        DockManager.getInstance().launchDockItem(this, dockItem);
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) public final void scanLeDevices(boolean enable) {
        // Creates the callback once and reuses it, because stopLeScan must receive the same
        // instance passed to startLeScan.
        if (scanCallback == null) {
            scanCallback = new android.bluetooth.BluetoothAdapter.LeScanCallback() {
                @Override public final void onLeScan(final android.bluetooth.BluetoothDevice device, final int rssi, final byte[] bytes) {
                    AppLog.warn(getClass(), "deviceName:" + device.getName());
                    String dockKey = null;
                    // A device name maps to a product key through ProductPrefs only when
                    // DockManager reports connecting as available; the first dock whose sdkRef
                    // equals that key wins.
                    String deviceName = device != null ? device.getName() : null;
                    if (deviceName != null) {
                        // Map device name to product key
                        String productKey = DockManager.getInstance().isConnectAvailable()
                                ? ProductPrefs.mapDeviceToProduct(deviceName) : null;
                        if (productKey != null) {
                            List<String> items = DockManager.getInstance().getKeyList();
                            for (String key : items) {
                                // Find matching DockItem
                                DockItem dockItem = DockManager.getInstance().getItem(key);
                                if (dockItem != null && productKey.equals(dockItem.getSdkRef())) {
                                    dockKey = key;
                                    break;
                                }
                            }
                        }
                    }
                    synchronized (scannedDockKeys) {
                        // Repeated advertisements from the same dock are counted once, so the
                        // auto-connect check counts distinct docks.
                        if (dockKey != null && !scannedDockKeys.contains(dockKey)) {
                            scannedDockKeys.add(dockKey);
                        }
                    }
                }
            };
        }
        if (enable) {
            // Starting a scan clears the previous results so only this scan's docks are counted.
            synchronized (scannedDockKeys) {
                scannedDockKeys.clear();
            }
            if (bluetoothAdapter != null) {
                bluetoothAdapter.startLeScan(scanCallback);
            }
        } else {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(scanCallback);
            }
        }
    }
    @Override protected void onPause() {
        super.onPause();
        // Stops any running scan when the page leaves the foreground.
        scanLeDevices(false);
    }
    @Override protected void onStop() {
        super.onStop();
        scanLeDevices(false);
        // Drops pending tasks so a delayed scan start or auto-connect cannot fire after the page
        // has stopped.
        handler.removeCallbacksAndMessages(null);
    }
    @Override public void onBackPressed() {
        super.onBackPressed();
        // When this page is the configured home, finish is also called after the default back
        // handling.
        if ("true".equals(ConfigManager.getInstance().getString("WonderfieDock", "home"))) {
            finish();
        }
    }
}
