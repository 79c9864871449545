/*
 * Lets the user set a value and a mode for each of the gimbal's pitch, roll and yaw motors, and
 * shows when the device has reported or accepted them. On creation it asks the device for the
 * current motor data and starts a polling thread. About once a second that thread posts to a
 * UI-thread handler, which repeats the request until pitch, roll and yaw have each been reported,
 * then dismisses the loading dialog. Received bytes go from GimbalDataManager through FrameParser
 * to motorHandler, which copies the static target and mode fields into the bars and radio buttons.
 * Bars, step buttons and mode groups all end in sendCommand, and most state is static, so it is
 * shared by every instance and the polling thread.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import galnotra.velronor.com.gimbal_lib.R;
import galnotra.velronor.com.gimbal_lib.data.GimbalDataManager;
import galnotra.velronor.com.gimbal_lib.protocol.DeviceInfo;
import galnotra.velronor.com.gimbal_lib.protocol.FrameParser;
import galnotra.velronor.com.gimbal_lib.protocol.FrameSender;
import galnotra.velronor.com.gimbal_lib.viewUtils.EventThrottle;
import galnotra.velronor.com.gimbal_lib.viewUtils.LoadingDialog;
import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

import java.util.concurrent.TimeUnit;

/**
 * Listens to its own back button, panel toggle, step buttons and seek bars; the mode groups and
 * step actions use anonymous listeners set up in onCreate.
 */
public class SettingMotorActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private ImageButton backButton;
    /**
     * Gates the polling loop and the repeated read requests. It is cleared by onPause, the back
     * button and onBackPressed, set again in onResume, and read from the polling thread.
     */
    private static boolean isActive = false;

    /**
     * Set in onCreate, so it points at the most recently created instance.
     */
    public static SettingMotorActivity activeInstance;

    /**
     * True only for the DG1 and DGS models, as decided in onCreate; it makes extraPanel visible.
     */
    public static boolean isDualModel = false;

    //DG1和DGS是云台的其中两种机型
    public static boolean isSpecialModel = false;

    static Dialog confirmDialog;
    Button dialogConfirmBtn, dialogCancelBtn;
    TextView dialogTitle, dialogMessage;

    static LoadingDialog loadingDialog;

    /**
     * The three per-axis flags record which axes have reported since the last complete round.
     * allDataRead stays true once all three have reported and gates sends from dragging.
     * settingChanged is handed back to the caller as the "change" extra.
     */
    private static boolean pitchDataRead = false, rollDataRead = false, yawDataRead = false, allDataRead = false, settingChanged = false;

    private static int defaultSpeed = 10;
    /**
     * Bar position 0 stands for the value 20. Values shown and sent are therefore progress + 20,
     * and device values are shifted down by 20 before they go into a bar; a reported 45 puts the
     * bar at 25.
     */
    static int progressOffset = 20;

    private static GimbalDataManager gimbalManager;
    /**
     * When true, the polling loop waits an extra second after each tick, giving about 2 s between
     * read checks instead of 1 s.
     */
    private static boolean slowPolling = false;

    //1为跟随模式，2为锁定模式，0为正常模式
    static byte modeNormal = 0x00;
    static byte modeFollow = 0x01;
    static byte modeLock = 0x02;

    /**
     * These are static so that motorHandler and the static send methods, which run without an
     * instance, can reach them. They refer to the views from the latest onCreate.
     */
    public static SeekBar pitchSeekBar, rollSeekBar, yawSeekBar;
    private static MyAddSubBtn pitchPlusBtn, rollPlusBtn, yawPlusBtn, pitchMinusBtn, rollMinusBtn, yawMinusBtn;
    public static ImageView pitchStatusImage, rollStatusImage, yawStatusImage;

    private RadioGroup pitchModeGroup, yawModeGroup, rollModeGroup;
    public static RadioButton pitchNormalBtn, pitchFollowBtn, pitchLockBtn, rollNormalBtn, rollFollowBtn, rollLockBtn, yawNormalBtn, yawFollowBtn, yawLockBtn;

    private TextView pitchDegreeText, rollDegreeText, yawDegreeText;

    /**
     * Targets are in the sent scale, 20 and up; motorHandler subtracts progressOffset before
     * putting them into a bar.
     */
    public static int pitchTarget, rollTarget, yawTarget;

    /**
     * Each axis's current mode as 0, 1 or 2. The mode listeners read it before changing it to
     * choose a conversion, and every send includes it.
     */
    public static int pitchMode, rollMode, yawMode;

    private boolean pitchPending = false, rollPending = false, yawPending = false;

    public static ImageView panelToggleIcon;

    private static LinearLayout settingsPanel;

    /**
     * Tracks whether settingsPanel is hidden; the toggle icon flips it.
     */
    private boolean panelCollapsed = false;

    private static RelativeLayout extraPanel;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_motor);
        // Screen stays on while the settings window is visible
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // DG1 and DGS start with every axis in normal mode and get both the extra panel and the
        // panel toggle. Other models keep whatever modes the static fields already hold.
        if (DeviceInfo.getModelName().equals("DG1") || DeviceInfo.getModelName().equals("DGS")) {
            isDualModel = true;
            isSpecialModel = true;
            pitchMode = modeNormal;
            rollMode = modeNormal;
            yawMode = modeNormal;
        } else {
            isDualModel = false;
            isSpecialModel = false;
        }

        gimbalManager = GimbalDataManager.getInstance(this);
        // Each received chunk of bytes is passed to FrameParser together with motorHandler, which
        // is where decoded replies become UI updates.
        GimbalDataManager.setReceiveListener(new GimbalDataManager.ReceiveListener() {
            @Override
            public void onDataReceived(byte[] bytes) {
                FrameParser.onBytesReceived(bytes, motorHandler);

            }
        });

        activeInstance = this;

        pitchStatusImage = (ImageView) findViewById(R.id.pitch_state_img);
        rollStatusImage = (ImageView) findViewById(R.id.roll_state_img);
        yawStatusImage = (ImageView) findViewById(R.id.yaw_state_img);

        backButton = (ImageButton) findViewById(R.id.back_btn);
        panelToggleIcon = (ImageView) findViewById(R.id.panel_toggle_img);
        // The icon is made visible here only for the special models; otherwise it keeps the
        // visibility set by the layout.
        if (isSpecialModel) {
            panelToggleIcon.setVisibility(View.VISIBLE);
        }

        pitchDegreeText = (TextView) findViewById(R.id.pitch_degree_text);
        rollDegreeText = (TextView) findViewById(R.id.roll_degree_text);
        yawDegreeText = (TextView) findViewById(R.id.yaw_degree_text);

        pitchSeekBar = (SeekBar) findViewById(R.id.pitch_seek_bar);
        rollSeekBar = (SeekBar) findViewById(R.id.roll_seek_bar);
        yawSeekBar = (SeekBar) findViewById(R.id.yaw_seek_bar);

        pitchPlusBtn = (MyAddSubBtn) findViewById(R.id.pitch_plus_btn);
        rollPlusBtn = (MyAddSubBtn) findViewById(R.id.roll_plus_btn);
        yawPlusBtn = (MyAddSubBtn) findViewById(R.id.yaw_plus_btn);
        pitchMinusBtn = (MyAddSubBtn) findViewById(R.id.pitch_minus_btn);
        rollMinusBtn = (MyAddSubBtn) findViewById(R.id.roll_minus_btn);
        yawMinusBtn = (MyAddSubBtn) findViewById(R.id.yaw_minus_btn);

        pitchModeGroup = (RadioGroup) findViewById(R.id.pitch_mode_group);
        rollModeGroup = (RadioGroup) findViewById(R.id.roll_mode_group);
        yawModeGroup = (RadioGroup) findViewById(R.id.yaw_mode_group);

        pitchNormalBtn = (RadioButton) findViewById(R.id.pitch_normal_btn);
        pitchFollowBtn = (RadioButton) findViewById(R.id.pitch_follow_btn);
        pitchLockBtn = (RadioButton) findViewById(R.id.pitch_lock_btn);

        rollNormalBtn = (RadioButton) findViewById(R.id.roll_normal_btn);
        rollFollowBtn = (RadioButton) findViewById(R.id.roll_follow_btn);
        rollLockBtn = (RadioButton) findViewById(R.id.roll_lock_btn);

        yawNormalBtn = (RadioButton) findViewById(R.id.yaw_normal_btn);
        yawFollowBtn = (RadioButton) findViewById(R.id.yaw_follow_btn);
        yawLockBtn = (RadioButton) findViewById(R.id.yaw_lock_btn);

        settingsPanel = (LinearLayout) findViewById(R.id.settings_panel);

        pitchSeekBar.setOnSeekBarChangeListener(this);
        rollSeekBar.setOnSeekBarChangeListener(this);
        yawSeekBar.setOnSeekBarChangeListener(this);

        backButton.setOnClickListener(this);
        panelToggleIcon.setOnClickListener(this);

        pitchMinusBtn.setOnClickListener(this);
        rollMinusBtn.setOnClickListener(this);
        yawMinusBtn.setOnClickListener(this);
        pitchPlusBtn.setOnClickListener(this);
        rollPlusBtn.setOnClickListener(this);
        yawPlusBtn.setOnClickListener(this);


        // extraPanel is shown only for dual models and explicitly hidden otherwise.
        extraPanel = (RelativeLayout) findViewById(R.id.extra_panel);
        if (isDualModel == true) {
            extraPanel.setVisibility(View.VISIBLE);
        } else {
            extraPanel.setVisibility(View.GONE);
        }

        // A step moves the bar by one and sends at once, even before the first read has finished;
        // dragging, by contrast, waits for allDataRead. setProgress keeps the bar within its own
        // range, so a step past either end leaves the bar where it is and resends the same value.
        pitchMinusBtn.setOnStepListener(new MyAddSubBtn.OnStepListener() {

            @Override
            public void onStep() {
                pitchSeekBar.setProgress(pitchSeekBar.getProgress() - 1);
                sendPitchCommand();
            }
        });
        pitchPlusBtn.setOnStepListener(new MyAddSubBtn.OnStepListener() {

            @Override
            public void onStep() {
                pitchSeekBar.setProgress(pitchSeekBar.getProgress() + 1);
                sendPitchCommand();
            }
        });

        rollMinusBtn.setOnStepListener(new MyAddSubBtn.OnStepListener() {

            @Override
            public void onStep() {
                rollSeekBar.setProgress(rollSeekBar.getProgress() - 1);
                sendRollCommand();
            }
        });
        rollPlusBtn.setOnStepListener(new MyAddSubBtn.OnStepListener() {

            @Override
            public void onStep() {
                rollSeekBar.setProgress(rollSeekBar.getProgress() + 1);
                sendRollCommand();
            }
        });

        yawMinusBtn.setOnStepListener(new MyAddSubBtn.OnStepListener() {

            @Override
            public void onStep() {
                yawSeekBar.setProgress(yawSeekBar.getProgress() - 1);
                sendYawCommand();
            }
        });
        yawPlusBtn.setOnStepListener(new MyAddSubBtn.OnStepListener() {

            @Override
            public void onStep() {
                yawSeekBar.setProgress(yawSeekBar.getProgress() + 1);

                sendYawCommand();
            }
        });

        // Built once per onCreate and kept in a static field. Its views are looked up through the
        // dialog's window rather than the activity.
        confirmDialog = new Dialog(this, R.style.confirm_dialog);
        confirmDialog.setContentView(R.layout.dialog_confirm);
        confirmDialog.setCanceledOnTouchOutside(false);
        Window w = confirmDialog.getWindow();

        dialogConfirmBtn = (Button) w.findViewById(R.id.dialog_confirm_btn);
        dialogCancelBtn = (Button) w.findViewById(R.id.dialog_cancel_btn);
        dialogTitle = (TextView) w.findViewById(R.id.dialog_title);
        dialogMessage = (TextView) w.findViewById(R.id.dialog_message);


        // The bar is read before it is moved. The value is converted from the current mode to the
        // chosen one, the bar goes to the result minus 20, and the new mode is sent. A mode that
        // is already the chosen one keeps the value.
        pitchModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Example: the bar is at 40 in normal mode and follow is chosen. convertProgress gives
            // (40+20)/2 = 30, the bar goes to 10, and 30 is sent with mode 1. Choosing normal
            // again gives (10+20)*2 = 60 and puts the bar back at 40.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int progress = pitchSeekBar.getProgress();
                int checkedButtonId = group.getCheckedRadioButtonId();
                if (checkedButtonId == R.id.pitch_normal_btn) {
                    // This default is the unchanged value, used when the axis is already in normal
                    // mode; the bar then goes to progress + 20 - 20, the same position.
                    int targetProgress = progress + progressOffset;
                    if (pitchMode == modeFollow) {
                        targetProgress = convertProgress(modeFollow, modeNormal, progress);
                    } else if (pitchMode == modeLock) {
                        targetProgress = convertProgress(modeLock, modeNormal, progress);
                    }
                    pitchSeekBar.setProgress(targetProgress - 20);
                    pitchMode = modeNormal;
                    sendCommand(0x81, targetProgress, pitchMode);
                }
                if (checkedButtonId == R.id.pitch_follow_btn) {
                    int targetProgress = progress + progressOffset;
                    if (pitchMode == modeNormal) {
                        targetProgress = convertProgress(modeNormal, modeFollow, progress);
                    }
                    if (pitchMode == modeLock) {
                        targetProgress = convertProgress(modeLock, modeFollow, progress);
                    }
                    pitchMode = modeFollow;
                    // the seek bar starts at 0 while the values start at 20
                    pitchSeekBar.setProgress(targetProgress - 20);
                    sendCommand(0x81, targetProgress, pitchMode);
                }
                if (checkedButtonId == R.id.pitch_lock_btn) {
                    // Example from normal with the bar at 60: (60+20)/4 = 20, so the bar goes to
                    // 0. Switching back from lock to normal gives (0+20)*4 = 80, which puts the
                    // bar at 60 again.
                    int targetProgress = progress + progressOffset;
                    if (pitchMode == modeNormal) {
                        targetProgress = convertProgress(modeNormal, modeLock, progress);
                    }
                    if (pitchMode == modeFollow) {
                        targetProgress = convertProgress(modeFollow, modeLock, progress);
                    }
                    pitchMode = modeLock;
                    pitchSeekBar.setProgress(targetProgress - 20);
                    sendCommand(0x81, targetProgress, pitchMode);
                }
            }
        });

        // Uses the same conversions and bar handling as pitch but sends with axis id 0x82.
        rollModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int progress = rollSeekBar.getProgress();
                int checkedButtonId = group.getCheckedRadioButtonId();
                if (checkedButtonId == R.id.roll_normal_btn) {
                    int targetProgress = progress + progressOffset;
                    if (rollMode == modeFollow) {
                        targetProgress = convertProgress(modeFollow, modeNormal, progress);
                    } else if (rollMode == modeLock) {
                        targetProgress = convertProgress(modeLock, modeNormal, progress);
                    }
                    rollSeekBar.setProgress(targetProgress - 20);
                    rollMode = modeNormal;
                    sendCommand(0x82, targetProgress, rollMode);
                }
                if (checkedButtonId == R.id.roll_follow_btn) {
                    int targetProgress = progress + progressOffset;
                    if (rollMode == modeNormal) {
                        targetProgress = convertProgress(modeNormal, modeFollow, progress);
                    }
                    if (rollMode == modeLock) {
                        targetProgress = convertProgress(modeLock, modeFollow, progress);
                    }
                    rollSeekBar.setProgress(targetProgress - 20);
                    rollMode = modeFollow;
                    sendCommand(0x82, targetProgress, rollMode);
                }
                if (checkedButtonId == R.id.roll_lock_btn) {
                    int targetProgress = progress + progressOffset;
                    if (rollMode == modeNormal) {
                        targetProgress = convertProgress(modeNormal, modeLock, progress);
                    }
                    if (rollMode == modeFollow) {
                        targetProgress = convertProgress(modeFollow, modeLock, progress);
                    }
                    rollMode = modeLock;
                    rollSeekBar.setProgress(targetProgress - 20);
                    sendCommand(0x82, targetProgress, rollMode);
                }
            }
        });

        // Uses the same conversions and bar handling as pitch but sends with axis id 0x83.
        yawModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int progress = yawSeekBar.getProgress();
                int checkedButtonId = group.getCheckedRadioButtonId();
                if (checkedButtonId == R.id.yaw_normal_btn) {
                    int targetProgress = progress + progressOffset;
                    if (yawMode == modeFollow) {
                        targetProgress = convertProgress(modeFollow, modeNormal, progress);
                    } else if (yawMode == modeLock) {
                        targetProgress = convertProgress(modeLock, modeNormal, progress);
                    }
                    yawSeekBar.setProgress(targetProgress - 20);
                    yawMode = modeNormal;
                    sendCommand(0x83, targetProgress, yawMode);
                }
                if (checkedButtonId == R.id.yaw_follow_btn) {
                    int targetProgress = progress + progressOffset;
                    if (yawMode == modeNormal) {
                        targetProgress = convertProgress(modeNormal, modeFollow, progress);
                    }
                    if (yawMode == modeLock) {
                        targetProgress = convertProgress(modeLock, modeFollow, progress);
                    }
                    yawSeekBar.setProgress(targetProgress - 20);
                    yawMode = modeFollow;
                    sendCommand(0x83, targetProgress, yawMode);
                }
                if (checkedButtonId == R.id.yaw_lock_btn) {
                    int targetProgress = progress + progressOffset;
                    if (yawMode == modeNormal) {
                        targetProgress = convertProgress(modeNormal, modeLock, progress);
                    }
                    if (yawMode == modeFollow) {
                        targetProgress = convertProgress(modeFollow, modeLock, progress);
                    }
                    yawSeekBar.setProgress(targetProgress - 20);
                    yawMode = modeLock;
                    sendCommand(0x83, targetProgress, yawMode);
                }
            }
        });


        // The dialog stays up until checkMotorDataRead sees all three axes reported.
        loadingDialog = new LoadingDialog(this, this.getResources().getString(R.string.loading), R.drawable.frame);
        loadingDialog.show();

        isActive = true;
        System.out.println("SettingMotorActivity  onCreate");
        // First read request; checkMotorDataRead sends the same request again on each polling tick
        // until all axes have answered.
        FrameSender.buildShortFrame(0, (byte) 0x83);

        // The polling thread is started here and again on resume after a pause; it ends once it sees isActive false.
        new Thread(new PollingTask()).start();
    }

    /**
     * pollHandler is created when the task is constructed, which happens on the UI thread in
     * onCreate or onResume. So checkMotorDataRead runs on the UI thread even though the loop runs
     * on its own thread.
     */
    final class PollingTask implements Runnable {
        @SuppressLint("HandlerLeak")
        Handler pollHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                checkMotorDataRead();
                super.handleMessage(msg);
            }

        };

        @Override
        public final void run() {
            while (true) {
                try {
                    System.out.println("theadFlag:" + isActive);
                    // isActive is checked once per loop before sleeping, so the thread ends within
                    // about one interval after it is cleared. An interrupt only logs and the loop
                    // goes on.
                    if (!isActive) {
                        return;
                    }
                    TimeUnit.MILLISECONDS.sleep(1000);// 轮询时间间隔
                    // pollHandler ignores the message's what value; any message triggers one
                    // check.
                    Message readMsg = new Message();
                    readMsg.what = 0x01;
                    pollHandler.sendMessage(readMsg);

                    if (slowPolling) {
                        TimeUnit.MILLISECONDS.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    System.out.println("handler");
                }
            }
        }
    }

    @Override
    protected void onResume() {// start look seekbars' data
        // Clearing the flags makes a resumed screen read all three axes again before drag releases
        // send anything. A thread is started only when isActive is false, so the onResume that
        // directly follows onCreate does not start a second one.
        allDataRead = false;
        pitchDataRead = false;
        rollDataRead = false;
        yawDataRead = false;

        if (!isActive) {
            isActive = true;
            new Thread(new PollingTask()).start();
        }
        System.out.println("onResume");
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Clearing isActive ends the polling loop; the result carries settingChanged under
        // "change".
        isActive = false;
        Intent intent = new Intent();
        intent.putExtra("change", settingChanged);
        System.out.println("isSettingChance " + settingChanged);
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    @SuppressLint("HandlerLeak")
    static Handler motorHandler = new Handler() {
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            System.out.println("msg.what = " + msg.what);
            switch (msg.what) {
                case (byte) 0x83:
                    switch (msg.arg1) {
                        case 831: {
                            pitchSeekBar.setProgress(pitchTarget - progressOffset);
                            pitchStatusImage.setBackgroundResource(R.drawable.state_ok);
                            if (pitchMode == modeNormal) {
                                // Checking a different button here fires the group listener from
                                // onCreate. That listener finds the mode already equal, keeps the
                                // bar position, sends that value back and sets settingChanged.
                                pitchNormalBtn.setChecked(true);
                            } else if (pitchMode == modeFollow) {
                                pitchFollowBtn.setChecked(true);
                            } else if (pitchMode == modeLock) {
                                pitchLockBtn.setChecked(true);
                            }
                            // Marks pitch as reported; checkMotorDataRead acts only once all three
                            // axes are marked.
                            pitchDataRead = true;
                            break;
                        }
                        case 832: {
                            rollSeekBar.setProgress(rollTarget - progressOffset);
                            rollStatusImage.setBackgroundResource(R.drawable.state_ok);
                            if (rollMode == modeNormal) {
                                rollNormalBtn.setChecked(true);
                            } else if (rollMode == modeFollow) {
                                rollFollowBtn.setChecked(true);
                            } else if (rollMode == modeLock) {
                                rollLockBtn.setChecked(true);
                            }
                            rollDataRead = true;
                            break;
                        }

                        case 833: {
                            yawSeekBar.setProgress(yawTarget - progressOffset);
                            yawStatusImage.setBackgroundResource(R.drawable.state_ok);
                            if (yawMode == modeNormal) {
                                yawNormalBtn.setChecked(true);
                            } else if (yawMode == modeFollow) {
                                yawFollowBtn.setChecked(true);
                            } else if (yawMode == modeLock) {
                                yawLockBtn.setChecked(true);
                            }
                            yawDataRead = true;
                            break;
                        }
                        default:
                            break;
                    }
                case (byte) 0x81:
                    switch (msg.arg1) {
                        // Codes 811, 812 and 813 acknowledge a pitch, roll or yaw setting; they
                        // switch that axis's status icon and set settingChanged.
                        case 811: {
                            settingChanged = true;
                            pitchStatusImage.setBackgroundResource(R.drawable.state_succse);
                            break;
                        }
                        case 812: {
                            settingChanged = true;
                            rollStatusImage.setBackgroundResource(R.drawable.state_succse);
                            break;
                        }
                        case 813: {
                            settingChanged = true;
                            yawStatusImage.setBackgroundResource(R.drawable.state_succse);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called on the UI thread once per polling tick. When all three per-axis flags are set, it
     * clears them and sets allDataRead, so a later round needs fresh reports. Until then, and only
     * while active, it sends the read request again on every tick.
     */
    static void checkMotorDataRead() {
        if (pitchDataRead && rollDataRead && yawDataRead) {
            pitchDataRead = false;
            rollDataRead = false;
            yawDataRead = false;
            allDataRead = true;
            System.out.println("read all the motor data");
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                System.out.println(" set dlg dismiss ");
            }
        }
        if (!allDataRead && isActive) {
            System.out.println("need to read  data");
            FrameSender.buildShortFrame(0, (byte) 0x83);
        }
    }

    @Override
    protected void onPause() {
        // Clearing isActive stops the polling thread. Clearing allDataRead blocks drag sends until
        // a full read completes after resume.
        isActive = false;
        allDataRead = false;
        System.out.println("onPause");
        super.onPause();
    }

    static Handler emptyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    public void onClick(View v) {
        int id = v.getId();

        // Returns the same result as onBackPressed and also clears allDataRead, but finishes
        // without calling super.onBackPressed.
        if (id == R.id.back_btn) {
            isActive = false;
            allDataRead = false;

            Intent intent = new Intent();
            intent.putExtra("change", settingChanged);
            System.out.println("isSettingChance " + settingChanged);
            setResult(RESULT_OK, intent);
            finish();
        }

        // Flips between showing and removing settingsPanel; GONE also frees its layout space.
        if (id == R.id.panel_toggle_img) {
            if (panelCollapsed) {
                panelCollapsed = false;
                settingsPanel.setVisibility(View.VISIBLE);
            } else {
                panelCollapsed = true;
                settingsPanel.setVisibility(View.GONE);
            }
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // When EventThrottle.shouldSkip reports true for this bar's id, the label is not updated
        // for that change. The label uses the sent scale, so bar 0 reads 20 followed by the degree
        // string.
        if (EventThrottle.shouldSkip(seekBar.getId())) return;
        int id = seekBar.getId();

        if (id == R.id.pitch_seek_bar) {
            setDegreeText(pitchDegreeText, progressOffset + progress);
        }

        if (id == R.id.roll_seek_bar) {
            setDegreeText(rollDegreeText, progressOffset + progress);
        }

        if (id == R.id.yaw_seek_bar) {
            setDegreeText(yawDegreeText, progress + progressOffset);
        }
    }

    private void setDegreeText(TextView tv, int data) {
        tv.setText(data + this.getResources().getString(R.string.degree_for_s_str));
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Releasing a bar marks its axis as waiting. The value is sent only after the first read of
     * all three axes, so a drag before that moves the bar without sending anything.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        int id = seekBar.getId();
        if (id == R.id.pitch_seek_bar) {
            pitchStatusImage.setBackgroundResource(R.drawable.state_wait);
            if (allDataRead)
                sendPitchCommand();
        }

        if (id == R.id.roll_seek_bar) {
            rollStatusImage.setBackgroundResource(R.drawable.state_wait);
            if (allDataRead)
                sendRollCommand();
        }
        if (id == R.id.yaw_seek_bar) {
            yawStatusImage.setBackgroundResource(R.drawable.state_wait);
            if (allDataRead)
                sendYawCommand();
        }
    }

    /**
     * Sends the pitch bar in the sent scale with the current pitch mode; bar 25 sends 45.
     */
    public static void sendPitchCommand() {
        sendCommand((byte) 0x81, pitchSeekBar.getProgress() + progressOffset, pitchMode);
    }

    public static void sendRollCommand() {
        sendCommand((byte) 0x82, rollSeekBar.getProgress() + progressOffset, rollMode);
    }

    public static void sendYawCommand() {
        sendCommand((byte) 0x83, yawSeekBar.getProgress() + progressOffset, yawMode);
    }

    /**
     * Every send sets settingChanged, whether or not the device acknowledges it. FrameSender
     * builds the frame from the axis id, the value and the mode.
     */
    public static void sendCommand(int id, int progress, int mode) {
        settingChanged = true;
        System.out.println("id = " + id + "---cmd = -127" + "---progress =" + progress + "----coeffients =" + mode);
        FrameSender.buildFrameWithParams(id, progress, mode);
    }

    // Converts a value when switching modes; the cases fall through on purpose
    static int convertProgress(int fromMode, int toMode, int progress) {
        // The progress passed in is a bar position, so it is first shifted to the sent scale.
        // Normal to follow and follow to lock halve the value, the reverse directions double it,
        // and normal and lock differ by a factor of four. Integer division truncates: bar 15 from
        // normal to follow gives 35/2 = 17, which clampProgress raises to 20.
        int t = progress + progressOffset;
        switch (toMode) {
            // Callers in this class always pass two different modes, each 0, 1 or 2, so each call
            // returns from the case matching its target mode.
            case 0: {
                if (fromMode == 1) {
                    t *= 2;
                    return clampProgress(t);
                } else if (fromMode == 2) {
                    t *= 4;
                    return clampProgress(t);
                }
            }
            case 1: {
                if (fromMode == 0) {
                    t /= 2;
                    return clampProgress(t);
                } else if (fromMode == 2) {
                    t *= 2;
                    return clampProgress(t);
                }
            }
            case 2: {
                if (fromMode == 0) {
                    t /= 4;
                    return clampProgress(t);
                } else if (fromMode == 1) {
                    t /= 2;
                    return clampProgress(t);
                }
            }
            default:
                return 0;
        }
    }

    /**
     * Keeps a sent value between 20 and 100, which covers bar positions 0 to 80; 120 becomes 100
     * and 17 becomes 20.
     */
    static int clampProgress(int val) {
        val = val > 100 ? 100 : val;
        val = val < 20 ? 20 : val;
        return val;
    }

}
