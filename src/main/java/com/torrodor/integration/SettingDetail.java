/*
 * Shows a full-screen list of choices for one camera setting, picked by the integer "Type" extra,
 * and saves the row the user taps. onCreate builds ChoiceItem values and labels for that setting,
 * either inline or through setupVideoQuality, setupTrackingSpeed or setupFrameSize, and reads the
 * current value from PreferenceStore or CameraView. Each path passes its items, current value and
 * a SelectionCallback to setupList. setupList binds an OptionAdapter, marks the current value and
 * sizes the ListView to fit every row. A tap on an enabled row runs the callback, which writes the
 * value back and, for the quality, countdown and exposure settings, reports it through GaReporter
 * with the first BluetoothHub client.
 */
package com.torrodor.integration;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.camera.a.a;
import com.torrodor.adapter.OptionAdapter;
import com.torrodor.analytics.AppConfig;
import com.torrodor.analytics.GaReporter;
import com.torrodor.application.BluetoothHub;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.control.ChoiceItem;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.ui.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting detail activity.
 */
public class SettingDetail extends Activity {
    /**
     * Builds a row label by joining the results of a() and b() with "×"; values 640 and 480 would
     * read "640×480".
     */
    private static String formatSize(a size) {
        return size.a() + "×" + size.b();
    }

    /**
     * Set from the launching intent in onCreate; only the picture and video quality paths read it,
     * to choose between front and primary preferences and to list size candidates.
     */
    CameraParams cameraParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // remove status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must come after requestWindowFeature, because Android rejects window feature requests
        // once content has been set.
        setContentView(R.layout.setting_detail);

        // Extract parameters from extras.
        Intent intent = getIntent();
        // A missing extra gives -1, which matches no branch below, as do 4 and 5, so the screen
        // then shows only the layout's title and back button.
        final int type = intent.getIntExtra("Type", -1);

        // Setup buttons.
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Read under the key of CameraParams' canonical class name.
        cameraParams = (CameraParams) getIntent()
                .getParcelableExtra(CameraParams.class.getCanonicalName());
        TextView tv = (TextView) findViewById(R.id.title);
        if (type == 0) {
            tv.setText(getString(R.string.Photo_Quality));
            ListView list = (ListView) findViewById(R.id.option_list);
            // Front and primary cameras keep separate stored picture quality values.
            int value = cameraParams.isFrontCamera() ?
                    PreferenceStore.getPictureQualityFront(SettingDetail.this) :
                    PreferenceStore.getPictureQuality(SettingDetail.this);
            List<ChoiceItem> items = new ArrayList<ChoiceItem>();
            List<a> candidates = cameraParams.getPrimaryCandidates();
            final int count = candidates.size();
            for (int i = 0; i < count; i++) {
                // The code follows list position: 0, 1 and 2 for the first three candidates and 0
                // for any later index, so four candidates give codes 0, 1, 2, 0.
                int code = (i == 1) ? 1 : (i == 2) ? 2 : 0;
                // With resolution display on, each row shows its candidate's size; otherwise the
                // code alone picks a High, Medium or Low label.
                if (AppConfig.getInstance().isShowResolution()) {
                    items.add(new ChoiceItem(code, formatSize(candidates.get(i))));
                } else if (code == 0) {
                    items.add(new ChoiceItem(code, getString(R.string.High)));
                } else if (code == 1) {
                    items.add(new ChoiceItem(code, getString(R.string.Medium)));
                } else {
                    items.add(new ChoiceItem(code, getString(R.string.Low)));
                }
            }
            // A stored value with no matching row is replaced by the first enabled row's value.
            value = findSelectedValue(items, value);
            setupList(items, list, value, new SelectionCallback() {
                @Override
                public boolean onSelected(int value) {
                    if (cameraParams.isFrontCamera()) {
                        // only change front picture quality
                        PreferenceStore.setPictureQualityFront(SettingDetail.this, value);
                    } else {
                        // only change primary picture quality
                        PreferenceStore.setPictureQuality(SettingDetail.this, value);
                    }

                    GaReporter report = GaReporter.getInstance();
                    report.reportPicQuality(
                            BluetoothHub.getInstance().getFirstClient(SettingDetail.this), value);
                    // setupList ignores this result.
                    return false;
                }
            });
        } else if (type == 1) {
            tv.setText(getString(R.string.Video_Quality));
            setupVideoQuality();
        } else if (type == 2) {
            tv.setText(getString(R.string.Camera_Countdown_Speed));
            ListView list = (ListView) findViewById(R.id.option_list);
            // The stored value is passed to setupList without being checked against the three
            // choices of 2, 3 and 5 seconds.
            int value = PreferenceStore.getCountDownSecFace(SettingDetail.this);
            List<ChoiceItem> items = new ArrayList<ChoiceItem>();

            items.add(new ChoiceItem(2, getString(R.string.Fast)));
            items.add(new ChoiceItem(3, getString(R.string.Normal)));
            items.add(new ChoiceItem(5, getString(R.string.Slow)));

            setupList(items, list, value, new SelectionCallback() {
                @Override
                public boolean onSelected(int value) {
                    PreferenceStore.setCountDownSecFace(SettingDetail.this, value);

                    GaReporter report = GaReporter.getInstance();
                    report.reportFaceCountdown(
                            BluetoothHub.getInstance().getFirstClient(SettingDetail.this), value);
                    return false;
                }
            });
        } else if (type == 3) {
            tv.setText(getString(R.string.Camera_Countdown_Speed_Remote));
            ListView list = (ListView) findViewById(R.id.option_list);
            // Get old value (in second).
            int value = PreferenceStore.getCountDownSecRemote(SettingDetail.this);
            List<ChoiceItem> items = new ArrayList<ChoiceItem>();

            // Values are seconds, and 0 is labelled Immediately.
            items.add(new ChoiceItem(0, getString(R.string.Immediately)));
            items.add(new ChoiceItem(1, "1 " + getString(R.string.Second)));
            items.add(new ChoiceItem(2, "2 " + getString(R.string.Second)));
            items.add(new ChoiceItem(3, "3 " + getString(R.string.Second)));
            items.add(new ChoiceItem(4, "4 " + getString(R.string.Second)));
            items.add(new ChoiceItem(5, "5 " + getString(R.string.Second)));

            setupList(items, list, value, new SelectionCallback() {
                @Override
                public boolean onSelected(int value) {
                    PreferenceStore.setCountDownSecRemote(SettingDetail.this, value);
                    // Log the event.
                    GaReporter report = GaReporter.getInstance();
                    report.reportRemoteCountdown(
                            BluetoothHub.getInstance().getFirstClient(SettingDetail.this), value);
                    return false;
                }
            });
        } else if (type == 6) {
            tv.setText(getString(R.string.ExposureValue));
            ListView list = (ListView) findViewById(R.id.option_list);
            // Exposure is stored as the whole EV step, from -2 to +2.
            int value = PreferenceStore.getExposureValue(SettingDetail.this);
            List<ChoiceItem> items = new ArrayList<ChoiceItem>();

            items.add(new ChoiceItem(-2, "EV -2"));
            items.add(new ChoiceItem(-1, "EV -1"));
            items.add(new ChoiceItem(0, "EV 0"));
            items.add(new ChoiceItem(1, "EV +1"));
            items.add(new ChoiceItem(2, "EV +2"));

            setupList(items, list, value, new SelectionCallback() {
                @Override
                public boolean onSelected(int value) {
                    PreferenceStore.setExposureValue(SettingDetail.this, value);
                    // Log the event.
                    GaReporter report = GaReporter.getInstance();
                    report.reportExposure(
                            BluetoothHub.getInstance().getFirstClient(SettingDetail.this), value);
                    return false;
                }
            });
        } else if (type == 7) {
            tv.setText(R.string.gw_face_mode);
            ListView list = (ListView) findViewById(R.id.option_list);
            // Row 1 stands for face tracking enabled and row 0 for disabled.
            int value = CameraView.isFaceTrackingEnabled(this) ? 1 : 0;
            List<ChoiceItem> items = new ArrayList<ChoiceItem>();

            items.add(new ChoiceItem(0, getString(R.string.gw_face_mode_hardware)));
            items.add(new ChoiceItem(1, getString(R.string.gw_face_mode_software)));

            setupList(items, list, value, new SelectionCallback() {
                @Override
                public boolean onSelected(int value) {
                    // Both face tracking flags follow the single choice.
                    CameraView.setFaceTrackingEnabled(SettingDetail.this, value == 1);
                    CameraView.setStickFaceTrackingEnabled(SettingDetail.this, value == 1);
                    return false;
                }
            });
        } else if (type == 8) {
            tv.setText(R.string.gw_tracking_speed);
            setupTrackingSpeed();
        } else if (type == 9) {
            tv.setText(R.string.gw_facetracking_frame_size_custom_setting);
            setupFrameSize();
        }
    }

    /**
     * Swaps the inflated layout for an empty view, so the option list hierarchy is no longer the
     * activity's content.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        setContentView(new View(this));
    }

    /**
     * Setup video quality options.
     */
    private void setupVideoQuality() {
        ListView list = (ListView) findViewById(R.id.option_list);
        // As with pictures, front and primary cameras keep separate stored video quality values.
        int value = (cameraParams.isFrontCamera()) ?
                PreferenceStore.getVideoQualityFront(SettingDetail.this) :
                PreferenceStore.getVideoQuality(SettingDetail.this);
        List<ChoiceItem> items = new ArrayList<ChoiceItem>();

        if (AppConfig.getInstance().isShowResolution()) {
            // Supplies fallback labels for candidate slots that come back null below.
            final List<a> builtins = cameraParams.getCandidates(false, false);
            AppConfig.getInstance();
            // The first flag is true when the app offers no video face tracking choice or the user
            // has opted into it; the second passes the current face tracking state.
            final List<a> candidates = cameraParams.getCandidates(
                    !AppConfig.isVideoFaceTrackingChoice()
                            || PreferenceStore.isChoiceVideoFaceTracking(this),
                    CameraView.isFaceTrackingEnabled(this)
            );
            final int count = candidates.size();
            for (int i = 0; i < count; i++) {
                int code;
                // Four candidates map to codes -1, 0, 1, 2; any other count maps to 0, 1, then 2
                // for every later index.
                if (count == 4) {
                    code = (i == 0) ? -1 : (i == 1) ? 0 : (i == 2) ? 1 : 2;
                } else {
                    code = (i == 0) ? 0 : (i == 1) ? 1 : 2;
                }
                boolean enabled = true;
                a size = candidates.get(i);
                // A null slot becomes a disabled row labelled with the built-in size at the same
                // index, or the last built-in one if there are fewer; for example, a null at index
                // 2 with two built-ins uses builtins.get(1).
                if (size == null) {
                    enabled = false;
                    size = (i < builtins.size()) ?
                            builtins.get(i) : builtins.get(builtins.size() - 1);
                }
                items.add(new ChoiceItem(code, formatSize(size), enabled));
            }
        } else if (AppConfig.getInstance().isVideoFaceTrackingChoice()
                && PreferenceStore.isChoiceVideoFaceTracking(this)) {
            // Under the face tracking choice the higher qualities are listed but disabled: with
            // tracking on only Low can be picked, otherwise Medium and Low.
            if (CameraView.isFaceTrackingEnabled(this)) {
                items.add(new ChoiceItem(0, getString(R.string.High), false));
                items.add(new ChoiceItem(1, getString(R.string.Medium), false));
                items.add(new ChoiceItem(2, getString(R.string.Low)));
            } else {
                items.add(new ChoiceItem(-1, getString(R.string.Highest), false));
                items.add(new ChoiceItem(0, getString(R.string.High), false));
                items.add(new ChoiceItem(1, getString(R.string.Medium)));
                items.add(new ChoiceItem(2, getString(R.string.Low)));
            }
        } else {
            items.add(new ChoiceItem(0, getString(R.string.High)));
            items.add(new ChoiceItem(1, getString(R.string.Medium)));
            items.add(new ChoiceItem(2, getString(R.string.Low)));
        }
        // Falls back to the first enabled row when no row matches the stored value; whether a
        // disabled row counts as a match depends on how ChoiceItem defines equality.
        value = findSelectedValue(items, value);

        setupList(items, list, value, new SelectionCallback() {
            @Override
            public boolean onSelected(int value) {
                if (cameraParams.isFrontCamera()) {
                    // Only change front camera video quality.
                    PreferenceStore.setVideoQualityFront(SettingDetail.this, value);
                } else {
                    // Only change primary camera video quality.
                    PreferenceStore.setVideoQuality(SettingDetail.this, value);
                }

                GaReporter report = GaReporter.getInstance();
                report.reportVideoQuality(
                        BluetoothHub.getInstance().getFirstClient(SettingDetail.this), value);
                return false;
            }
        });
    }

    private void setupTrackingSpeed() {
        ListView list = (ListView) findViewById(R.id.option_list);
        int value = PreferenceStore.getTrackingSpeed(SettingDetail.this);
        List<ChoiceItem> items = new ArrayList<ChoiceItem>();
        // Each configured id becomes one row, in the configured order, with the id as its value.
        ArrayList<Integer> ids = AppConfig.getInstance().getTrackingSpeedList();
        final int count = ids.size();
        for (int id : ids) {
            String text;
            if (id == 0) {
                text = getString(R.string.gw_tracking_speed_high);
            } else if (id == 1) {
                // Id 1 reads Medium unless exactly two ids are configured; then it reads High when
                // id 0 is absent and Low when it is present, so [1, 2] reads High, Low and [0, 1]
                // reads High, Low.
                if (count != 2) {
                    text = getString(R.string.gw_tracking_speed_medium);
                } else if (!ids.contains(0)) {
                    text = getString(R.string.gw_tracking_speed_high);
                } else {
                    text = getString(R.string.gw_tracking_speed_low);
                }
            } else {
                text = getString(R.string.gw_tracking_speed_low);
            }
            items.add(new ChoiceItem(id, text));
        }

        setupList(items, list, value, new SelectionCallback() {
            @Override
            public boolean onSelected(int value) {
                PreferenceStore.setTrackingSpeed(SettingDetail.this, value);
                return false;
            }
        });
    }

    /**
     * Setup framesize options.
     */
    private void setupFrameSize() {
        ListView list = (ListView) findViewById(R.id.option_list);
        // The stored ratio is scaled to hundredths and truncated, so 0.157 becomes 15.
        int value = (int) (100 * PreferenceStore.getFaceTrackingFrameSizeRatio(this));
        List<ChoiceItem> items = new ArrayList<ChoiceItem>();

        // Rows run from 20 down to 1, labelled 0.20 down to 0.01.
        for (int i = 20; i > 0; i--) {
            items.add(new ChoiceItem(i, new DecimalFormat("0.00").format(i * 0.01f)));
        }

        setupList(items, list, value, new SelectionCallback() {
            @Override
            public boolean onSelected(int value) {
                // Converts the row value back to a ratio, so 15 is stored as 0.15.
                PreferenceStore.setFaceTrackingFrameSizeRatio(SettingDetail.this, value * 0.01f);
                return false;
            }
        });
    }

    private void setupList(
            List<ChoiceItem> items, ListView optionList,
            int codeToSelect, final SelectionCallback callback) {
        final OptionAdapter adapter = new OptionAdapter(this, items);
        // Marks the current value before the adapter is attached, so the first draw already shows
        // it.
        adapter.setSelectedValue(codeToSelect);
        optionList.setAdapter(adapter);

        // Call the callback function when an option is selected.
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ChoiceItem item = (ChoiceItem) parent.getAdapter().getItem(position);
                // Taps on disabled rows do nothing: no callback and no change of marked row.
                if (item.isEnabled()) {
                    if (callback != null) {
                        // The preference is written before the adapter marks the new row.
                        callback.onSelected(item.getValue());
                    }
                    adapter.setSelectedValue(item.getValue());
                    // Redraws the rows so the mark moves to the tapped one.
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Runs after setAdapter, since fitListHeight returns early when the list has no adapter.
        fitListHeight(optionList);
    }

    /**
     * Sets the ListView's height to the sum of each row's measured height plus the dividers
     * between rows, so the list is tall enough for all rows; for example, 3 rows of 48 px with a 2
     * px divider give 148.
     */
    private static void fitListHeight(ListView optionList) {
        ListAdapter adapter = optionList.getAdapter();
        if (adapter == null) {
            return;
        }

        // Compute the height of the list.
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the convert view makes the adapter build a fresh row for each
            // measurement.
            View listItem = adapter.getView(i, null, optionList);
            // A spec of 0 is MeasureSpec.UNSPECIFIED, so each row reports its natural size.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        // Modify the paramter of the list.
        ViewGroup.LayoutParams params = optionList.getLayoutParams();
        // n rows have n - 1 dividers between them.
        params.height = totalHeight
                + (optionList.getDividerHeight() * (adapter.getCount() - 1));
        optionList.setLayoutParams(params);
    }

    /**
     * Returns the preferred value when a row matches it, else the first enabled row's value; the
     * probe item carries the preferred value, empty text and the enabled flag, so matching depends
     * on ChoiceItem equality.
     */
    private static int findSelectedValue(List<ChoiceItem> items, int preferable) {
        if (items.contains(new ChoiceItem(preferable, "", true))) {
            return preferable;
        }
        for (ChoiceItem item : items) {
            if (item.isEnabled()) {
                return item.getValue();
            }
        }
        // With no match and no enabled row, the preferred value is kept.
        return preferable;
    }

    /** Call back interface for option selection. */
    public interface SelectionCallback {
        /** Called when an option is selected. */
        boolean onSelected(int value);
    }
}
