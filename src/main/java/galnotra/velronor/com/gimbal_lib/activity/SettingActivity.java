/*
 * Lets the user read and change per-axis gimbal motor settings (value, speed, offset, trim and two
 * direction toggles) by exchanging short command frames with the device. When the activity is
 * created, a StatusPollTask thread ticks once a second and calls requestSettings on the main
 * thread. requestSettings asks first for the three axis settings and then for the trims; once both
 * have arrived it enables the controls and stops polling. Incoming bytes pass from
 * GimbalDataManager's listener through FrameParser into messageHandler, whose cases update
 * sliders, icons, dialogs and the static flags that requestSettings and confirmExit read. User
 * edits go out through the send* methods, and acknowledgements come back through the same handler.
 * Nearly all state is static and so outlives any single instance.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableRow;
import android.widget.TextView;

import galnotra.velronor.com.gimbal_lib.R;
import galnotra.velronor.com.gimbal_lib.data.GimbalDataManager;
import galnotra.velronor.com.gimbal_lib.data.GimbalDataManager.ReceiveListener;
import galnotra.velronor.com.gimbal_lib.protocol.DefaultsCommands;
import galnotra.velronor.com.gimbal_lib.protocol.FrameParser;
import galnotra.velronor.com.gimbal_lib.protocol.FrameSender;
import galnotra.velronor.com.gimbal_lib.viewUtils.LoadingDialog;
import galnotra.velronor.com.gimbal_lib.viewUtils.MessageDialog;
import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;
import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn.OnStepListener;
import galnotra.velronor.com.gimbal_lib.viewUtils.SeekBarGuard;

import java.util.concurrent.TimeUnit;

/**
 * Is both the click listener and the seek-bar listener for its own widgets, so onClick and the
 * onProgressChanged/onStopTrackingTouch pair tell sources apart by view id.
 */
public class SettingActivity extends Activity implements OnClickListener,
        OnSeekBarChangeListener {

    /**
     * Built once in onCreate and reused by confirmExit and onBtnClick, which rewrite its title,
     * message, button texts and button listeners every time it is shown.
     */
    static Dialog confirmDialog;
    /**
     * Shown at the end of onCreate and dismissed only by requestSettings once the axis settings
     * and trims have both arrived.
     */
    static LoadingDialog loadingDialog;
    /**
     * Set by requestSettings when all three axis replies are in, and cleared by message 76 and by
     * a restore to force the axis request again. onPause leaves it alone.
     */
    private boolean allSettingsLoaded;
    private static GimbalDataManager gimbalManager;

    /**
     * Set when a message with what -15 arrives. The next requestSettings call then waits one
     * second and finishes the activity, and while it is set confirmExit ignores settingsModified.
     */
    private static boolean exitRequested;
    /**
     * Set on any message with what -110, whatever its arg1. It makes confirmExit show the
     * save-or-exit dialog, and onPause clears it.
     */
    private static boolean saveAcked;
    /**
     * Set when a restore is confirmed. Nothing in this class clears it, so after a restore every
     * exit through confirmExit shows the dialog.
     */
    private static boolean restoreRequested;

    /**
     * Volatile because the polling thread reads it in its loop while the main thread sets and
     * clears it. Clearing it ends that loop at its next check.
     */
    private static volatile boolean pollingActive;

    /**
     * The three axis arrival flags are set by the matching branches of message -123 and counted by
     * requestSettings. requestSettings clears them together once all three are true.
     */
    private static boolean pitchDataReceived;
    private static boolean rollDataReceived;
    private static boolean yawDataReceived;

    /**
     * Set on any message with what -111. Once the axis settings are loaded, requestSettings keeps
     * sending the trim request until this flag is true.
     */
    private static boolean trimDataReceived;
    /**
     * Becomes true only in requestSettings after a full load. While it is false, releasing a
     * slider shows the waiting icon but sends nothing, and onResume may start polling.
     */
    private static boolean controlsEnabled;
    // value offsets
    private static int angleBias = 10;
    /**
     * Nothing in this class assigns the trims. messageHandler reads them on message -111 and shows
     * them as slider progress plus 40, so a trim of -12 puts the bar at 28.
     */
    public static int pitchTrim;
    public static int rollTrim;
    /**
     * Nothing in this class assigns these axis values. messageHandler reads them on message -123,
     * and value and speed go onto their bars minus angleBias, so a pitchValue of 25 shows as
     * progress 15.
     */
    public static int pitchValue;
    public static int rollValue;
    public static int yawValue;
    public static int pitchSpeed;
    public static int rollSpeed;
    public static int yawSpeed;
    /**
     * Offsets go onto their bars unchanged, unlike value and speed, which are shifted by
     * angleBias.
     */
    public static int pitchOffset;
    public static int rollOffset;
    public static int yawOffset;
    /**
     * Read on the yaw branch of message -123. The codes 0x15, 0x16, 0x25 and 0x26 set the two
     * toggles to the same combinations that sendDirection emits, and any other value leaves the
     * toggles as they were.
     */
    public static int directionMode;
    // 命令是否输入
    public static boolean settingsModified;

    // Dialogs for confirmation
    static MessageDialog pitchForwardDialog;
    static MessageDialog pitchReverseDialog;
    static MessageDialog rollForwardDialog;
    static MessageDialog rollReverseDialog;
    static MessageDialog yawForwardDialog;
    static MessageDialog yawReverseDialog;
    static MessageDialog joystickDirectionDialog;
    static MessageDialog saveSuccessDialog;
    static MessageDialog restoreDialog;
    static MessageDialog chargingChangeDialog;

    private Button restoreButton;


    /**
     * Label texts are written only through setOffsetText, setValueText and setAngleText, so each
     * label shows its bar's progress converted back to the device's units.
     */
    private static TextView pitchLabel, rollLabel, yawLabel, pitchSpeedLabel,
            rollSpeedLabel, yawSpeedLabel, pitchOffsetLabel, rollOffsetLabel,
            yawOffsetLabel, pitchTrimLabel, rollTrimLabel;

    /**
     * Each bar's progress is the on-screen form of one device value. Value and speed bars sit
     * angleBias below the device value, trim bars sit 40 above it, and offset bars match it.
     */
    public static SeekBar pitchSeekBar, rollSeekBar, yawSeekBar,
            pitchSpeedSeekBar, rollSpeedSeekBar, yawSpeedSeekBar,
            pitchOffsetSeekBar, rollOffsetSeekBar, yawOffsetSeekBar,
            pitchTrimSeekBar, rollTrimSeekBar;

    /**
     * Each plus or minus button both takes clicks and has a step listener that moves its bar by
     * one and sends the new value straight away.
     */
    private static MyAddSubBtn pitchPlusBtn, rollPlusBtn, yawPlusBtn,
            pitchSpeedPlusBtn, rollSpeedPlusBtn, yawSpeedPlusBtn,
            pitchOffsetPlusBtn, rollOffsetPlusBtn, yawOffsetPlusBtn,
            pitchTrimPlusBtn, rollTrimPlusBtn;

    private static MyAddSubBtn pitchMinusBtn, rollMinusBtn, yawMinusBtn,
            pitchSpeedMinusBtn, rollSpeedMinusBtn, yawSpeedMinusBtn,
            pitchOffsetMinusBtn, rollOffsetMinusBtn, yawOffsetMinusBtn,
            pitchTrimMinusBtn, rollTrimMinusBtn;

    /**
     * Each icon moves through the waiting, ok and success images as a slider is released, as data
     * is loaded, or as the acknowledgement arrives.
     */
    public static ImageView pitchSpeedIcon, rollSpeedIcon, yawSpeedIcon,
            pitchOffsetIcon, rollOffsetIcon, yawOffsetIcon, pitchStatusIcon,
            rollStatusIcon, yawStatusIcon, pitchTrimIcon, rollTrimIcon;

    private static ImageView firstDirectionToggle, secondDirectionToggle;

    /**
     * Track what the two toggle images show. onClick flips them, message -123 restores them from
     * directionMode, and sendDirection combines both into one code.
     */
    private static boolean firstDirectionOn;
    private static boolean secondDirectionOn;


    private static TableRow motorSettingRow;

    /**
     * Filled from the "change" extra that SettingMotorActivity returns. While true, confirmExit
     * always shows the dialog, and onPause resets it.
     */
    boolean motorSettingChanged = false;

    /**
     * Buttons and texts inside confirmDialog. Their texts and listeners are replaced each time the
     * dialog is reused for exit or restore.
     */
    Button saveButton, exitButton;
    TextView dialogTitle, dialogMessage;

    /**
     * Holds the most recently created activity in a static field.
     */
    public static SettingActivity instance;

    /**
     * Created as a field of the activity, so it is bound to the main thread's looper. Every UI
     * change that follows a device reply happens here.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            System.out.println("ll/miniGimbal----msg.what = " + msg.what);
            // msg.what carries the command byte of the frame FrameParser decoded. Most cases match
            // a byte this class also sends, and arg1 then chooses which widget the reply updates.
            switch (msg.what) {

                // 48 is the byte sent by sendPitchValue, sendRollValue and sendYawValue. arg1 301,
                // 302 or 303 turns the speed icon that onStopTrackingTouch set to waiting for that
                // slider into the success image.
                case 48:
                    switch (msg.arg1) {
                        case 301:
                            settingsModified = true;
                            pitchSpeedIcon
                                    .setBackgroundResource(R.drawable.state_succse);
                            break;
                        case 302:
                            settingsModified = true;
                            rollSpeedIcon
                                    .setBackgroundResource(R.drawable.state_succse);
                            break;

                        case 303:
                            settingsModified = true;
                            yawSpeedIcon
                                    .setBackgroundResource(R.drawable.state_succse);
                            break;

                        default:
                            break;
                    }
                    break;

                // -128 is the byte sent by the send*Speed methods. arg1 801 to 803 marks the
                // offset icons that releasing a speed bar set to waiting.
                case -128:
                    switch (msg.arg1) {
                        case 801:
                            settingsModified = true;
                            pitchOffsetIcon
                                    .setBackgroundResource(R.drawable.state_succse);
                            break;
                        case 802:
                            settingsModified = true;
                            rollOffsetIcon
                                    .setBackgroundResource(R.drawable.state_succse);
                            break;
                        case 803:
                            settingsModified = true;
                            yawOffsetIcon
                                    .setBackgroundResource(R.drawable.state_succse);
                            break;

                        default:
                            break;
                    }
                    break;

                // -126 is the byte sent by the send*Offset methods. arg1 821 to 823 marks the
                // status icons that releasing an offset bar set to waiting.
                case -126:
                    switch (msg.arg1) {
                        case 821:
                            settingsModified = true;
                            pitchStatusIcon
                                    .setBackgroundResource(R.drawable.state_succse);
                            break;
                        case 822:
                            settingsModified = true;
                            rollStatusIcon
                                    .setBackgroundResource(R.drawable.state_succse);
                            break;
                        case 823:
                            settingsModified = true;
                            yawStatusIcon
                                    .setBackgroundResource(R.drawable.state_succse);
                            break;

                        default:
                            break;
                    }
                    break;

                // direction acknowledgements
                case 69:
                    switch (msg.arg1) {

                        case 451:
                            settingsModified = true;
                            pitchForwardDialog.show();
                            break;
                        case 452:
                            settingsModified = true;
                            pitchReverseDialog.show();
                            break;
                        case 454:
                            settingsModified = true;
                            rollForwardDialog.show();
                            break;
                        case 458:
                            settingsModified = true;
                            rollReverseDialog.show();
                            break;
                        case 4510:
                            settingsModified = true;
                            yawForwardDialog.show();
                            break;
                        case 4520:
                            settingsModified = true;
                            yawReverseDialog.show();
                            break;
                        case 4500:
                            settingsModified = true;
                            joystickDirectionDialog.show();
                            break;

                        default:
                            break;
                    }
                    break;

                // motor settings data
                case -123:
                    switch (msg.arg1) {

                        case 851: // Pitch motor

                            pitchDataReceived = true;

                            // Calling setProgress from code still triggers onProgressChanged,
                            // which redraws the label. A pitchValue of 25 becomes progress 15,
                            // which setOffsetText shows again as 25.
                            pitchSeekBar.setProgress(pitchValue - angleBias);
                            pitchSpeedSeekBar
                                    .setProgress(pitchSpeed - angleBias);
                            pitchOffsetSeekBar.setProgress(pitchOffset);

                            pitchSpeedIcon
                                    .setBackgroundResource(R.drawable.state_ok);
                            pitchOffsetIcon
                                    .setBackgroundResource(R.drawable.state_ok);
                            pitchStatusIcon
                                    .setBackgroundResource(R.drawable.state_ok);
                            break;

                        case 852: // Roll motor
                            rollDataReceived = true;
                            rollSeekBar.setProgress(rollValue - angleBias);
                            rollSpeedSeekBar.setProgress(rollSpeed - angleBias);
                            rollOffsetSeekBar.setProgress(rollOffset);
                            rollSpeedIcon
                                    .setBackgroundResource(R.drawable.state_ok);
                            rollOffsetIcon
                                    .setBackgroundResource(R.drawable.state_ok);
                            rollStatusIcon
                                    .setBackgroundResource(R.drawable.state_ok);
                            break;
                        case 853: // Yaw motor
                            yawDataReceived = true;
                            yawSeekBar.setProgress(yawValue - angleBias);
                            yawSpeedSeekBar.setProgress(yawSpeed - angleBias);
                            yawOffsetSeekBar.setProgress(yawOffset);
                            yawSpeedIcon
                                    .setBackgroundResource(R.drawable.state_ok);
                            yawOffsetIcon
                                    .setBackgroundResource(R.drawable.state_ok);
                            yawStatusIcon
                                    .setBackgroundResource(R.drawable.state_ok);

                            // Only the yaw reply carries the direction toggles, so both toggles
                            // refresh once per full load rather than once per axis.
                            if (directionMode == 0x15) {
                                firstDirectionOn = false;
                                firstDirectionToggle
                                        .setImageResource(R.drawable.btn_off);
                                secondDirectionOn = false;
                                secondDirectionToggle
                                        .setImageResource(R.drawable.btn_off);
                            } else if (directionMode == 0x16) {
                                firstDirectionOn = true;
                                firstDirectionToggle
                                        .setImageResource(R.drawable.btn_on);
                                secondDirectionOn = false;
                                secondDirectionToggle
                                        .setImageResource(R.drawable.btn_off);
                            } else if (directionMode == 0x25) {
                                firstDirectionOn = false;
                                firstDirectionToggle
                                        .setImageResource(R.drawable.btn_off);
                                secondDirectionOn = true;
                                secondDirectionToggle
                                        .setImageResource(R.drawable.btn_on);
                            } else if (directionMode == 0x26) {
                                firstDirectionOn = true;
                                firstDirectionToggle
                                        .setImageResource(R.drawable.btn_on);
                                secondDirectionOn = true;
                                secondDirectionToggle
                                        .setImageResource(R.drawable.btn_on);
                            }

                            break;

                        default:
                            break;
                    }
                    break;

                // trim acknowledgements
                case -110:
                    // Set before arg1 is checked, so an unmatched trim reply still makes
                    // confirmExit ask before leaving.
                    saveAcked = true;
                    switch (msg.arg1) {

                        case 921: // pitchTrim
                            pitchTrimIcon
                                    .setBackgroundResource(R.drawable.state_succse);
                            break;
                        case 922: // rollTrim
                            rollTrimIcon
                                    .setBackgroundResource(R.drawable.state_succse);
                            break;

                        default:
                            break;
                    }
                    break;

                // trim data
                case -111:
                    // Set for any arg1, so requestSettings stops asking for trims even if arg1 is
                    // not 911 and the bars stay unloaded.
                    trimDataReceived = true;
                    if (msg.arg1 == 911) {
                        // Example: a pitchTrim of -12 gives progress 28. setAngleText below then
                        // writes -1.2 followed by the degree string.
                        pitchTrimSeekBar.setProgress(pitchTrim + 40);
                        pitchTrimIcon
                                .setBackgroundResource(R.drawable.state_ok);

                        rollTrimSeekBar.setProgress(rollTrim + 40);
                        rollTrimIcon
                                .setBackgroundResource(R.drawable.state_ok);

                        setAngleText(pitchTrimLabel, pitchTrim);
                        setAngleText(rollTrimLabel, rollTrim);
                    }
                    break;

                // -15 is the same byte the save button in confirmExit sends. Dismissing here and
                // setting exitRequested lets the next requestSettings call close the activity.
                case -15:
                    if (confirmDialog.isShowing()) {
                        confirmDialog.dismiss();
                    }
                    exitRequested = true;
                    break;

                // Forces a complete reload. Controls are locked, one axis request goes out now,
                // every arrival flag is cleared, and polling restarts if it had stopped.
                case 76:
                    controlsEnabled = false;
                    FrameSender.buildShortFrame(0, (byte) -123);
                    pitchDataReceived = false;
                    rollDataReceived = false;
                    yawDataReceived = false;
                    trimDataReceived = false;
                    allSettingsLoaded = false;
                    if (!pollingActive) {
                        startPolling();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Wires every widget to its listener, builds all the dialogs, and then starts loading.
     * Controls stay locked until requestSettings reports that all the data is in.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.b.c);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stored before the receive listener is installed, so the static field already points at
        // this activity when the first reply is handled.
        instance = this;
        System.out.println("onCreate");
        gimbalManager = GimbalDataManager.getInstance(this);
        // Installed through a static setter. Each batch of received bytes is passed to FrameParser
        // together with messageHandler, and FrameParser turns complete frames into handler
        // messages.
        GimbalDataManager.setReceiveListener(new ReceiveListener() {
            @Override
            public void onDataReceived(byte[] data) {
                FrameParser.onBytesReceived(data, messageHandler);
            }
        });

        restoreButton = (Button) findViewById(R.a.j);

        pitchSpeedIcon = (ImageView) findViewById(R.a.B);
        rollSpeedIcon = (ImageView) findViewById(R.a.E);
        yawSpeedIcon = (ImageView) findViewById(R.a.H);

        pitchOffsetIcon = (ImageView) findViewById(R.a.L);
        rollOffsetIcon = (ImageView) findViewById(R.a.O);
        yawOffsetIcon = (ImageView) findViewById(R.a.R);

        pitchStatusIcon = (ImageView) findViewById(R.a.s);
        rollStatusIcon = (ImageView) findViewById(R.a.v);
        yawStatusIcon = (ImageView) findViewById(R.a.y);

        pitchTrimIcon = (ImageView) findViewById(R.a.ad);
        rollTrimIcon = (ImageView) findViewById(R.a.ag);

        firstDirectionToggle = (ImageView) findViewById(R.a.i);
        secondDirectionToggle = (ImageView) findViewById(R.a.h);

        motorSettingRow = (TableRow) findViewById(R.a.aQ);

        pitchLabel = (TextView) findViewById(R.a.aV);
        rollLabel = (TextView) findViewById(R.a.aW);
        yawLabel = (TextView) findViewById(R.a.aX);
        pitchSpeedLabel = (TextView) findViewById(R.a.aZ);
        rollSpeedLabel = (TextView) findViewById(R.a.ba);
        yawSpeedLabel = (TextView) findViewById(R.a.bb);
        pitchOffsetLabel = (TextView) findViewById(R.a.aS);
        rollOffsetLabel = (TextView) findViewById(R.a.aT);
        yawOffsetLabel = (TextView) findViewById(R.a.aU);

        pitchTrimLabel = (TextView) findViewById(R.a.bf);
        rollTrimLabel = (TextView) findViewById(R.a.bg);

        pitchSeekBar = (SeekBar) findViewById(R.a.aD);
        rollSeekBar = (SeekBar) findViewById(R.a.aE);
        yawSeekBar = (SeekBar) findViewById(R.a.aF);

        pitchSpeedSeekBar = (SeekBar) findViewById(R.a.aG);
        rollSpeedSeekBar = (SeekBar) findViewById(R.a.aH);
        yawSpeedSeekBar = (SeekBar) findViewById(R.a.aI);

        pitchOffsetSeekBar = (SeekBar) findViewById(R.a.aA);
        rollOffsetSeekBar = (SeekBar) findViewById(R.a.aB);
        yawOffsetSeekBar = (SeekBar) findViewById(R.a.aC);

        pitchTrimSeekBar = (SeekBar) findViewById(R.a.aM);
        rollTrimSeekBar = (SeekBar) findViewById(R.a.aN);

        pitchPlusBtn = (MyAddSubBtn) findViewById(R.a.C);
        rollPlusBtn = (MyAddSubBtn) findViewById(R.a.F);
        yawPlusBtn = (MyAddSubBtn) findViewById(R.a.I);
        pitchSpeedPlusBtn = (MyAddSubBtn) findViewById(R.a.M);
        rollSpeedPlusBtn = (MyAddSubBtn) findViewById(R.a.P);
        yawSpeedPlusBtn = (MyAddSubBtn) findViewById(R.a.S);
        pitchOffsetPlusBtn = (MyAddSubBtn) findViewById(R.a.t);
        rollOffsetPlusBtn = (MyAddSubBtn) findViewById(R.a.w);
        yawOffsetPlusBtn = (MyAddSubBtn) findViewById(R.a.z);
        pitchTrimPlusBtn = (MyAddSubBtn) findViewById(R.a.ae);
        rollTrimPlusBtn = (MyAddSubBtn) findViewById(R.a.ah);

        pitchMinusBtn = (MyAddSubBtn) findViewById(R.a.D);
        rollMinusBtn = (MyAddSubBtn) findViewById(R.a.G);
        yawMinusBtn = (MyAddSubBtn) findViewById(R.a.J);
        pitchSpeedMinusBtn = (MyAddSubBtn) findViewById(R.a.N);
        rollSpeedMinusBtn = (MyAddSubBtn) findViewById(R.a.Q);
        yawSpeedMinusBtn = (MyAddSubBtn) findViewById(R.a.T);
        pitchOffsetMinusBtn = (MyAddSubBtn) findViewById(R.a.u);
        rollOffsetMinusBtn = (MyAddSubBtn) findViewById(R.a.x);
        yawOffsetMinusBtn = (MyAddSubBtn) findViewById(R.a.A);
        pitchTrimMinusBtn = (MyAddSubBtn) findViewById(R.a.af);
        rollTrimMinusBtn = (MyAddSubBtn) findViewById(R.a.ai);

        // setup listeners
        pitchSeekBar.setOnSeekBarChangeListener(this);
        rollSeekBar.setOnSeekBarChangeListener(this);
        yawSeekBar.setOnSeekBarChangeListener(this);
        pitchSpeedSeekBar.setOnSeekBarChangeListener(this);
        rollSpeedSeekBar.setOnSeekBarChangeListener(this);
        yawSpeedSeekBar.setOnSeekBarChangeListener(this);
        pitchOffsetSeekBar.setOnSeekBarChangeListener(this);
        rollOffsetSeekBar.setOnSeekBarChangeListener(this);
        yawOffsetSeekBar.setOnSeekBarChangeListener(this);
        pitchTrimSeekBar.setOnSeekBarChangeListener(this);
        rollTrimSeekBar.setOnSeekBarChangeListener(this);

        // setup listeners
        pitchMinusBtn.setOnClickListener(this);
        rollMinusBtn.setOnClickListener(this);
        yawMinusBtn.setOnClickListener(this);
        pitchPlusBtn.setOnClickListener(this);
        rollPlusBtn.setOnClickListener(this);
        yawPlusBtn.setOnClickListener(this);

        pitchSpeedMinusBtn.setOnClickListener(this);
        rollSpeedMinusBtn.setOnClickListener(this);
        yawSpeedMinusBtn.setOnClickListener(this);
        pitchSpeedPlusBtn.setOnClickListener(this);
        rollSpeedPlusBtn.setOnClickListener(this);
        yawSpeedPlusBtn.setOnClickListener(this);

        pitchOffsetMinusBtn.setOnClickListener(this);
        rollOffsetMinusBtn.setOnClickListener(this);
        yawOffsetMinusBtn.setOnClickListener(this);
        pitchOffsetPlusBtn.setOnClickListener(this);
        rollOffsetPlusBtn.setOnClickListener(this);
        yawOffsetPlusBtn.setOnClickListener(this);

        pitchTrimMinusBtn.setOnClickListener(this);
        rollTrimMinusBtn.setOnClickListener(this);
        pitchTrimPlusBtn.setOnClickListener(this);
        rollTrimPlusBtn.setOnClickListener(this);

        // The two direction toggles and the motor row share onClick, which tells them apart by id.
        // The plus and minus buttons above also register for clicks, but onClick has no branch for
        // their ids.
        firstDirectionToggle.setOnClickListener(this);
        secondDirectionToggle.setOnClickListener(this);
        motorSettingRow.setOnClickListener(this);

        // init dialogs
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // One builder makes every alert. Each setMessage overwrites the previous message before
        // create(), so each alert carries only its own text.
        AlertDialog pitchForwardAlert = builder
                .setMessage(R.string.pitch_forward_ok).create();
        pitchForwardDialog = new MessageDialog(pitchForwardAlert);

        AlertDialog pitchReverseAlert = builder
                .setMessage(R.string.pitch_reverse_ok).create();
        pitchReverseDialog = new MessageDialog(pitchReverseAlert);

        AlertDialog rollForwardAlert = builder
                .setMessage(R.string.roll_forward_ok).create();
        rollForwardDialog = new MessageDialog(rollForwardAlert);

        AlertDialog rollReverseAlert = builder
                .setMessage(R.string.roll_reverse_ok).create();
        rollReverseDialog = new MessageDialog(rollReverseAlert);

        AlertDialog yawForwardAlert = builder
                .setMessage(R.string.yaw_forward_ok).create();
        yawForwardDialog = new MessageDialog(yawForwardAlert);

        AlertDialog yawReverseAlert = builder
                .setMessage(R.string.yaw_reverse_ok).create();
        yawReverseDialog = new MessageDialog(yawReverseAlert);

        AlertDialog joystickDirectionAlert = builder
                .setMessage(R.string.joystick_direction_ok).create();
        joystickDirectionDialog = new MessageDialog(joystickDirectionAlert);

        AlertDialog saveSuccessAlert = builder
                .setMessage(R.string.save_success).create();
        saveSuccessDialog = new MessageDialog(saveSuccessAlert);

        AlertDialog restoreAlert = builder.setMessage(R.string.restore_ok)
                .create();
        restoreDialog = new MessageDialog(restoreAlert);

        AlertDialog chargingChangeDialogAlert = builder.setMessage(R.string.charging_change_ok)
                .create();
        chargingChangeDialog = new MessageDialog(chargingChangeDialogAlert);
        // setup listeners
        ImageButton exitBtn = (ImageButton) findViewById(R.a.K);
        // The exit button goes through confirmExit, the same path as the back key, so unsaved
        // changes are caught either way.
        exitBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });

        // Listener for mini plus & minus buttons
        pitchMinusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                // setProgress clamps to the bar's range, so a step at either end resends the
                // unchanged value. These step handlers send without checking controlsEnabled.
                pitchSeekBar.setProgress(pitchSeekBar.getProgress() - 1);
                sendPitchValue();
            }
        });
        pitchPlusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                pitchSeekBar.setProgress(pitchSeekBar.getProgress() + 1);
                sendPitchValue();
            }
        });
        rollMinusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                rollSeekBar.setProgress(rollSeekBar.getProgress() - 1);
                sendRollValue();
            }
        });
        rollPlusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                rollSeekBar.setProgress(rollSeekBar.getProgress() + 1);
                sendRollValue();
            }
        });
        yawMinusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                yawSeekBar.setProgress(yawSeekBar.getProgress() - 1);
                sendYawValue();
            }
        });

        yawPlusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                yawSeekBar.setProgress(yawSeekBar.getProgress() + 1);
                sendYawValue();
            }
        });

        pitchSpeedMinusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                pitchSpeedSeekBar.setProgress(pitchSpeedSeekBar.getProgress() - 1);
                sendPitchSpeed();
            }
        });

        pitchSpeedPlusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                pitchSpeedSeekBar.setProgress(pitchSpeedSeekBar.getProgress() + 1);
                sendPitchSpeed();
            }
        });

        rollSpeedMinusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                rollSpeedSeekBar.setProgress(rollSpeedSeekBar.getProgress() - 1);
                sendRollSpeed();
            }
        });

        rollSpeedPlusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                rollSpeedSeekBar.setProgress(rollSpeedSeekBar.getProgress() + 1);
                sendRollSpeed();
            }
        });

        yawSpeedMinusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                yawSpeedSeekBar.setProgress(yawSpeedSeekBar.getProgress() - 1);
                sendYawSpeed();
            }
        });
        yawSpeedPlusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                yawSpeedSeekBar.setProgress(yawSpeedSeekBar.getProgress() + 1);
                sendYawSpeed();
            }
        });
        pitchOffsetMinusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                pitchOffsetSeekBar.setProgress(pitchOffsetSeekBar.getProgress() - 1);
                sendPitchOffset();
            }
        });
        pitchOffsetPlusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                pitchOffsetSeekBar.setProgress(pitchOffsetSeekBar.getProgress() + 1);
                sendPitchOffset();
            }
        });
        rollOffsetMinusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                rollOffsetSeekBar.setProgress(rollOffsetSeekBar.getProgress() - 1);
                sendRollOffset();
            }
        });
        rollOffsetPlusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                rollOffsetSeekBar.setProgress(rollOffsetSeekBar.getProgress() + 1);
                sendRollOffset();
            }
        });
        yawOffsetMinusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                yawOffsetSeekBar.setProgress(yawOffsetSeekBar.getProgress() - 1);
                sendYawOffset();
            }
        });

        yawOffsetPlusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                yawOffsetSeekBar.setProgress(yawOffsetSeekBar.getProgress() + 1);
                sendYawOffset();
            }
        });

        pitchTrimMinusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                pitchTrimSeekBar.setProgress(pitchTrimSeekBar.getProgress() - 1);
                sendPitchTrim();
            }
        });
        pitchTrimPlusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                pitchTrimSeekBar.setProgress(pitchTrimSeekBar.getProgress() + 1);
                sendPitchTrim();
            }
        });
        rollTrimMinusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                rollTrimSeekBar.setProgress(rollTrimSeekBar.getProgress() - 1);
                sendRollTrim();
            }
        });

        rollTrimPlusBtn.setOnStepListener(new OnStepListener() {
            @Override
            public void onStep() {
                rollTrimSeekBar.setProgress(rollTrimSeekBar.getProgress() + 1);
                sendRollTrim();
            }
        });

        // 提前创建一些dialog
        confirmDialog = new Dialog(SettingActivity.this, R.c.a);
        // Touching outside does not close it, so the user has to pick one of its two buttons.
        confirmDialog.setContentView(R.b.b);
        confirmDialog.setCanceledOnTouchOutside(false);

        Window window = confirmDialog.getWindow();
        saveButton = (Button) window.findViewById(R.a.g);
        exitButton = (Button) window.findViewById(R.a.f);
        dialogTitle = (TextView) window.findViewById(R.a.q);
        dialogMessage = (TextView) window.findViewById(R.a.r);
        // Stays on screen over the controls until requestSettings has seen both the axis replies
        // and the trim reply.
        loadingDialog = new LoadingDialog(SettingActivity.this, getResources().getString(R.string.loading), R.drawable.frame);
        loadingDialog.show();
        // Set before the thread starts so its loop runs at once, and so that onResume, which
        // follows onCreate, does not start a second poller.
        pollingActive = true;
        new Thread(new StatusPollTask()).start();
    }

    /**
     * Restarts polling only if no poller is running and loading never finished. Once controls are
     * enabled, a resume does not reload.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!pollingActive && !controlsEnabled) {
            startPolling();
        }
    }

    /**
     * Every call starts a new thread, so callers check pollingActive first to keep to one poller.
     */
    private void startPolling() {
        pollingActive = true;
        new Thread(new StatusPollTask()).start();
    }

    /**
     * Clearing pollingActive ends the poll loop at its next check, after up to one second of
     * sleep. controlsEnabled, allSettingsLoaded and restoreRequested keep their values.
     */
    @Override
    protected void onPause() {
        super.onPause();
        motorSettingChanged = false;
        pollingActive = false;
        trimDataReceived = false;
        saveAcked = false;
        settingsModified = false;
        exitRequested = false;
        pitchDataReceived = false;
        rollDataReceived = false;
        yawDataReceived = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            // The flag changes only when the result is RESULT_OK, and a missing extra reads as
            // false.
            motorSettingChanged = intent.getBooleanExtra("change", false);
        }
    }

    /**
     * When confirmExit shows the dialog, the back key is consumed. Otherwise confirmExit has
     * already called finish and the default back handling also runs.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
        if (!confirmDialog.isShowing()) {
            super.onBackPressed();
        }
    }

    /**
     * Drives requestSettings once a second until pollingActive is cleared.
     */
    final class StatusPollTask implements Runnable {


        /**
         * Created when the task is constructed, which happens on the main thread in onCreate or
         * startPolling. Each tick therefore runs requestSettings on the main thread.
         */
        Handler pollHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                SettingActivity.this.requestSettings();
                super.handleMessage(message);
            }
        };

        @Override
        public void run() {
            // This first call runs on the worker thread itself; every later call comes through
            // pollHandler.
            SettingActivity.this.requestSettings();
            while (true) {
                try {
                    // Sleeping before posting gives each request a second to be answered. After an
                    // exit request, the extra sleep spaces ticks two seconds apart.
                    while (pollingActive) {
                        TimeUnit.MILLISECONDS.sleep(1000);
                        Message m = new Message();
                        m.what = 1;
                        pollHandler.sendMessage(m);
                        if (exitRequested) {
                            TimeUnit.MILLISECONDS.sleep(1000);
                        }
                    }
                    // Reached only once pollingActive is false. An interrupt falls into the catch
                    // below, and the outer loop then resumes the inner loop or returns.
                    return;
                } catch (InterruptedException e) {
                    System.out.println("handler");
                }

            }
        }
    }

    /**
     * Moves the loading sequence forward one step per call. It asks for axis settings until all
     * three replies are in, then for trims until they arrive, then unlocks the controls.
     */
    public void requestSettings() {
        // The one-second pause runs on the calling thread before finish(). exitRequested is
        // cleared afterwards so the activity finishes only once.
        if (exitRequested) {
            try {
                TimeUnit.MILLISECONDS.sleep(1000);
            } catch (InterruptedException e) {

            }
            finish();
            exitRequested = false;
        }
        System.out.println("ll/miniGimbal----"
                + "pitchBoo " + pitchDataReceived
                + " rollBoo " + rollDataReceived
                + " yawBoo =" + yawDataReceived
                + " trimBoo = " + trimDataReceived
        );
        // Counting all three flags together means a reply missed on one tick is asked for again.
        // The same request frame goes out until pitch, roll and yaw have all answered.
        if (pitchDataReceived && rollDataReceived && yawDataReceived) {
            pitchDataReceived = false;
            rollDataReceived = false;
            yawDataReceived = false;
            allSettingsLoaded = true;
            System.out.println("ll/miniGimbal----get all setting data");
        }

        // Example: on the first tick nothing has arrived, so the axis request goes out. When the
        // last axis reply lands, the following call sets allSettingsLoaded and sends the trim
        // request in the same pass.
        if (!allSettingsLoaded) {
            // request the pitch, roll and yaw motor settings
            FrameSender.buildShortFrame(0, (byte) -123);

        } else {
            // Once the trims have arrived, the next call takes the else branch and ends loading.
            if (!trimDataReceived) {
                //request an update of trim terms only
                FrameSender.buildShortFrame(-127, (byte) -111);
                System.out.println("ll/miniGimbal----get all trim data");
            } else {
                //dismiss progress spinner
                controlsEnabled = true;
                // Polling stops here. A restore reloads through direct calls to requestSettings;
                // message 76 and onResume start polling again.
                pollingActive = false;
                loadingDialog.dismiss();
            }

        }
    }

    /**
     * Shows the save-or-exit dialog when anything the device acknowledged, restored or changed
     * might be unsaved. Otherwise it closes the activity immediately.
     */
    final void confirmExit() {
        // After a save acknowledgement has set exitRequested, settingsModified alone no longer
        // triggers the dialog, but the other three conditions still do.
        if (motorSettingChanged
                || (!exitRequested && settingsModified)
                || restoreRequested
                || saveAcked) {
            confirmDialog.show();

            dialogTitle.setText(R.string.setting_no_save_exit);
            dialogMessage.setText(R.string.setting_no_save_exit_txt);

            saveButton.setText(R.string.save);
            exitButton.setText(R.string.exit);

            exitButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                    finish();
                }
            });
            // Sends the save frame and finishes immediately. The device's reply with what -15 may
            // then reach messageHandler after the activity has begun finishing.
            saveButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                    FrameSender.buildShortFrame(0, (byte) -15);
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {

        int viewId = view.getId();

        // Compares against the same id used to look up motorSettingRow. REORDER_TO_FRONT reuses an
        // existing SettingMotorActivity, and request code 0 brings its result back to
        // onActivityResult.
        if (viewId == R.a.aQ) {

            Intent intent = new Intent(SettingActivity.this,
                    SettingMotorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, 0);
        } else if (viewId == R.a.i) {
            // Flips the flag and its image together. The send that follows carries both toggles'
            // states, so the device always receives the full pair.
            if (!firstDirectionOn) {
                firstDirectionOn = true;
                firstDirectionToggle.setImageResource(R.drawable.btn_on);
            } else {
                firstDirectionOn = false;
                firstDirectionToggle.setImageResource(R.drawable.btn_off);
            }
            sendDirection(firstDirectionOn, secondDirectionOn);

        } else if (viewId == R.a.h) {
            if (!secondDirectionOn) {
                secondDirectionOn = true;
                secondDirectionToggle.setImageResource(R.drawable.btn_on);
            } else {
                secondDirectionOn = false;
                secondDirectionToggle.setImageResource(R.drawable.btn_off);
            }
            sendDirection(firstDirectionOn, secondDirectionOn);

        }
    }

    /**
     * Maps the two toggle states to one code sent with command byte 69. The mapping is the reverse
     * of the directionMode decoding in messageHandler, so a reload shows what was sent.
     */
    private static void sendDirection(boolean firstDirectionOn,
                                      boolean secondDirectionOn) {
        if (!firstDirectionOn && !secondDirectionOn) {
            FrameSender.buildFrameWithFlag(3, (byte) 69, 0x15);
        } else if (firstDirectionOn && !secondDirectionOn) {
            FrameSender.buildFrameWithFlag(3, (byte) 69, 0x16);
        } else if (!firstDirectionOn && secondDirectionOn) {
            FrameSender.buildFrameWithFlag(3, (byte) 69, 0x25);
        } else if (firstDirectionOn && secondDirectionOn) {
            FrameSender.buildFrameWithFlag(3, (byte) 69, 0x26);
        }
    }

    /**
     * Handles only the restore button's id. It asks for confirmation in the shared confirmDialog
     * and, when confirmed, restores defaults and reloads.
     */
    public void onBtnClick(View view) {
        if (view.getId() == R.a.j) { // restore to main settings button

            confirmDialog.show();
            dialogTitle.setText(R.string.restore_main);
            dialogMessage.setText(R.string.restore_txt);

            saveButton.setText(R.string.restore);
            exitButton.setText(R.string.cancel);

            // Cancel only dismisses, so the previous values and flags stay as they were.
            exitButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                }
            });
            saveButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Set before the restore is sent so that a later exit prompts even if no other
                    // change was made.
                    restoreRequested = true;
                    DefaultsCommands.restoreDefaults();
                    confirmDialog.dismiss();

                    //force reload
                    pitchDataReceived = false;
                    // Clearing the flags makes the direct call below send the axis request instead
                    // of reporting a finished load.
                    rollDataReceived = false;
                    yawDataReceived = false;
                    trimDataReceived = false;
                    allSettingsLoaded = false;
                    // This is a single request; it repeats only if polling is running or is
                    // restarted through message 76 or onResume.
                    requestSettings();
                }
            });
        }
    }

    /**
     * Only redraws labels, whether the change came from the user or from setProgress. Sending
     * happens on release or on a step.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

        System.out.println("ll/miniGimbal----onProgressChanged progress =  " + progress);
        // When SeekBarGuard reports the bar's id as blocked, the label is left as it was.
        if (SeekBarGuard.isBlocked(seekBar.getId())) return;

        int viewId = seekBar.getId();
        // Value and speed labels add angleBias back, so progress 15 shows as 25 followed by the
        // degrees-per-second string.
        if (viewId == R.a.aD)// pitch
            setOffsetText(pitchLabel, progress);
        if (viewId == R.a.aE)// roll
            setOffsetText(rollLabel, progress);
        if (viewId == R.a.aF)// yaw
            setOffsetText(yawLabel, progress);

        if (viewId == R.a.aG)// pitch s
            setOffsetText(pitchSpeedLabel, progress);
        if (viewId == R.a.aH)// roll s
            setOffsetText(rollSpeedLabel, progress);
        if (viewId == R.a.aI) // yaw s
            setOffsetText(yawSpeedLabel, progress);

        // Offset labels show progress divided by 10, so progress 35 shows as the value string,
        // then 3.5, then the degree string.
        if (viewId == R.a.aA)// O pitch seek
            setValueText(pitchOffsetLabel, progress);
        if (viewId == R.a.aB)// O roll seek

            setValueText(rollOffsetLabel, progress);

        if (viewId == R.a.aC)// O yaw seek
            setValueText(yawOffsetLabel, progress);
        // Trim labels subtract the 40 shift before scaling, so progress 28 shows as -1.2.
        if (viewId == R.a.aM)// pitch trim
            setAngleText(pitchTrimLabel, progress - 40);// angle
        if (viewId == R.a.aN)// roll trim
            setAngleText(rollTrimLabel, progress - 40);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Sends one command when the finger lifts, rather than on every progress change. The icon that
     * the matching acknowledgement will mark is set to waiting first.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();

        int viewId = seekBar.getId();

        System.out.println("ll/miniGimbal----onStopTrackingTouch progress =  " + progress);

        if (viewId == R.a.aD) {
            // The waiting icon is set even while loading. Because nothing is sent then, it stays
            // on waiting until the next load sets it to ok.
            pitchSpeedIcon.setBackgroundResource(R.drawable.state_wait);
            if (controlsEnabled) {
                sendPitchValue();
            }
        } else if (viewId == R.a.aE) {
            rollSpeedIcon.setBackgroundResource(R.drawable.state_wait);
            if (controlsEnabled) sendRollValue();
        } else if (viewId == R.a.aF) {
            yawSpeedIcon.setBackgroundResource(R.drawable.state_wait);
            if (controlsEnabled) {
                sendYawValue();
            }
        } else if (viewId == R.a.aG) {
            pitchOffsetIcon.setBackgroundResource(R.drawable.state_wait);
            if (controlsEnabled) {
                sendPitchSpeed();
            }

        } else if (viewId == R.a.aH) {
            rollOffsetIcon.setBackgroundResource(R.drawable.state_wait);
            if (controlsEnabled) {
                sendRollSpeed();
            }
        } else if (viewId == R.a.aI) {
            yawOffsetIcon.setBackgroundResource(R.drawable.state_wait);
            if (controlsEnabled) {
                sendYawSpeed();
            }

        } else if (viewId == R.a.aA) {// pitch o
            pitchStatusIcon.setBackgroundResource(R.drawable.state_wait);
            if (controlsEnabled) {
                sendPitchOffset();
            }
        } else if (viewId == R.a.aB) {// roll o
            rollStatusIcon.setBackgroundResource(R.drawable.state_wait);
            if (controlsEnabled) {
                sendRollOffset();
            }
        } else if (viewId == R.a.aC) { // yaw o

            yawStatusIcon.setBackgroundResource(R.drawable.state_wait);

            if (controlsEnabled) {
                sendYawOffset();
            }
        } else if (viewId == R.a.aM) {// pitch trim
            pitchTrimIcon.setBackgroundResource(R.drawable.state_wait);
            if (controlsEnabled) {
                sendPitchTrim();
            }
        } else if (viewId == R.a.aN) {// roll trim
            rollTrimIcon.setBackgroundResource(R.drawable.state_wait);
            if (controlsEnabled) {
                sendRollTrim();
            }
        }


    }

    /**
     * Adds angleBias back to the bar's progress before sending, so progress 15 goes out as 25, the
     * same number the bar was loaded from.
     */
    public synchronized void sendPitchValue() {
        sendCommand(1, (byte) 48, pitchSeekBar.getProgress() + angleBias);
    }

    public synchronized void sendRollValue() {
        sendCommand(2, (byte) 48, rollSeekBar.getProgress() + angleBias);

    }

    public synchronized void sendYawValue() {
        sendCommand(3, (byte) 48, yawSeekBar.getProgress() + angleBias);
    }

    /**
     * Speeds use the same angleBias shift as values but command byte -128, which messageHandler's
     * -128 case acknowledges.
     */
    public synchronized void sendPitchSpeed() {
        sendCommand(1, (byte) -128, pitchSpeedSeekBar.getProgress() + angleBias);
    }

    public synchronized void sendRollSpeed() {
        sendCommand(2, (byte) -128, rollSpeedSeekBar.getProgress() + angleBias);

    }

    public synchronized void sendYawSpeed() {
        sendCommand(3, (byte) -128, yawSpeedSeekBar.getProgress() + angleBias);
    }

    /**
     * Offsets are sent as the raw progress with command byte -126.
     */
    public synchronized void sendPitchOffset() {
        sendCommand(1, (byte) -126, pitchOffsetSeekBar.getProgress());
    }

    public synchronized void sendRollOffset() {
        sendCommand(2, (byte) -126, rollOffsetSeekBar.getProgress());
    }

    public synchronized void sendYawOffset() {
        sendCommand(3, (byte) -126, yawOffsetSeekBar.getProgress());
    }

    /**
     * Removes the 40 shift, so progress 28 sends a trim of -12. The first argument, -127 or -126,
     * stands where the axis frames use 1 to 3.
     */
    public synchronized void sendPitchTrim() {
        sendCommand(-127, (byte) -110, pitchTrimSeekBar.getProgress() - 40);
    }

    public synchronized void sendRollTrim() {
        sendCommand(-126, (byte) -110, rollTrimSeekBar.getProgress() - 40);
    }

    /**
     * Packs three bytes and hands them to FrameSender.encodePacket. Each int is cut to its low
     * eight bits, so a param of 200 goes out as -56 and -12 as 0xF4.
     */
    private static void sendCommand(int frameKind, byte commandByte, int param) {
        FrameSender.encodePacket(new byte[]{(byte) frameKind, commandByte, (byte) param});
    }

    /**
     * Shows progress plus angleBias followed by the degrees-per-second string, inverting the shift
     * applied when the bar was loaded.
     */
    private void setOffsetText(TextView textView, int value) {
        String str = getResources().getString(R.string.degree_for_s_str);
        textView.setText((value + angleBias) + str);
    }

    /**
     * Divides by 10 in floating point, so -12 becomes -1.2 and 5 becomes 0.5, followed by the
     * degree string.
     */
    public final void setAngleText(TextView textView, int value) {
        String str = getResources().getString(R.string.degree_str);
        textView.setText((double) value / 10 + str);
    }

    /**
     * Same tenths scaling as setAngleText, with the value string placed before the number.
     */
    private void setValueText(TextView textView, int value) {
        String str = getResources().getString(R.string.degree_str);
        String valueStr = getResources().getString(R.string.value_str);
        textView.setText(valueStr + (double) value / 10 + str);
    }

}
