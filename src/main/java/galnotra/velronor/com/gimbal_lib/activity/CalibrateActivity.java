/*
 * Steps the user through six poses, one ViewPager image each, exchanging frames with the device
 * through FrameSender and FrameParser. Received bytes go to FrameParser together with
 * messageHandler, which turns message codes into static flags and pose checks. A StatusPoller
 * thread posts ticks to a Handler that, depending on those flags, sends the frames for each open
 * stage. After the last pose a one-shot save timer and then a repeating power-off timer run, and
 * their outcome posts code 100, 101 or 102 to show the result dialog. All state is static, so
 * onCreate and onResume reset it before each run.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import galnotra.velronor.com.gimbal_lib.R;
import galnotra.velronor.com.gimbal_lib.data.GimbalDataManager;
import galnotra.velronor.com.gimbal_lib.protocol.FrameParser;
import galnotra.velronor.com.gimbal_lib.protocol.FrameSender;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class CalibrateActivity extends Activity implements OnPageChangeListener {
    private static String logTag = "ll/CalibrateActivity";
    private static ViewPager viewPager;
    private static int currentPage;
    /**
     * saveTimer is non-null while a save attempt is scheduled or running; the tick handler starts
     * a new attempt only when it is null.
     */
    static Timer saveTimer;
    static Timer powerOffTimer;
    /**
     * Save attempts left; the attempt that finds 1 without calibOk reports failure, so 5 allows
     * five attempts. onCreate resets it.
     */
    static int saveRetries = 5;
    /**
     * Power-off attempts left; with 2, the second run that still sees no powerOff posts code 100.
     */
    static int powerOffRetries = 2;
    static Dialog exitDialog;
    static ImageView dialogImage;
    static Button confirmButton;
    static Button cancelButton;
    static TextView titleText;
    static TextView messageText;
    static TextView headerText;
    static Dialog saveDialog;
    static TextView saveText;
    private ImageView[] stepIndicators;
    private int[] pageResIds;
    private ImageView[] pageImages;
    /**
     * Drift values are checked on code 64 and axis values on code 65 in messageHandler; nothing in
     * this class writes them.
     */
    public static int driftX, driftY, driftZ, axisX, axisY, axisZ;
    /**
     * Index of the pose being checked, 0 to 5; it also picks the page and indicator that start
     * highlighted.
     */
    public static int calibStep;
    /**
     * dataReceived slows the poll from 100 ms to 3 s and ends the repeated flag-1 frame;
     * levelStable, stepDone and calibOk mark the later stages the tick handler moves through;
     * running keeps the StatusPoller loop alive; powerOff is set by message code 2.
     */
    static boolean dataReceived;
    static boolean levelStable;
    static boolean stepDone;
    static boolean calibOk;
    static boolean running;
    static boolean powerOff;
    static int sensorMode = 1;
    public static Context activityContext;
    static GimbalDataManager dataManager;

    /**
     * Resets the static progress and retry counters because they outlive the activity instance,
     * and routes every received byte array to FrameParser along with messageHandler.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibrate);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activityContext = this;
        calibStep = 0;
        currentPage = 0;
        dataReceived = false;
        saveRetries = 5;
        powerOffRetries = 2;
        powerOff = false;

        this.dataManager = GimbalDataManager.getInstance(this);
        GimbalDataManager.setReceiveListener(new GimbalDataManager.ReceiveListener() {
            @Override
            public void onDataReceived(byte[] data) {
                FrameParser.onBytesReceived(data, CalibrateActivity.messageHandler);
            }
        });
    }

    /**
     * Rebuilds both dialogs and the pages each time, clears the stage flags and sends the first
     * frame. The poller thread starts only when running is false, so returning to the screen while
     * one is active does not start a second.
     */
    protected void onResume() {
        super.onResume();
        exitDialog = new Dialog(this, R.style.exit_dialog_style);
        exitDialog.setContentView(R.layout.dialog_exit);
        exitDialog.setCanceledOnTouchOutside(false);
        Window exitWindow = exitDialog.getWindow();
        dialogImage = (ImageView) exitWindow.findViewById(R.id.dialog_image);
        confirmButton = (Button) exitWindow.findViewById(R.id.confirm_button);
        cancelButton = (Button) exitWindow.findViewById(R.id.cancel_button);
        titleText = (TextView) exitWindow.findViewById(R.id.dialog_title);
        messageText = (TextView) exitWindow.findViewById(R.id.dialog_message);
        titleText.setText(R.string.calib_att_exit);
        messageText.setText(R.string.calib_att_exit_txt);
        confirmButton.setText(R.string.sure);
        cancelButton.setText(R.string.cancel);

        saveDialog = new Dialog(this, R.style.save_dialog_style);
        saveDialog.setContentView(R.layout.dialog_save);
        // The save dialog cannot be cancelled; its OK text, wired below, is the only way out and
        // finishes the activity.
        saveDialog.setCancelable(false);
        Window saveWindow = saveDialog.getWindow();
        saveText = (TextView) saveWindow.findViewById(R.id.save_text);
        saveText.setText(R.string.calib_att_save);
        saveText.setTextColor(Color.GREEN);
        TextView lb_back = (TextView) saveWindow.findViewById(R.id.save_ok);
        lb_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CalibrateActivity.this.finish();
            }
        });
        setupViews();

        levelStable = false;
        stepDone = false;
        calibOk = false;
        FrameSender.buildFrameWithFlag(1, (byte) 1, 1);
        if (!running) {
            running = true;
            Thread handlerThread = new Thread(new StatusPoller());
            handlerThread.start();

        }
    }

    /**
     * Clearing saveDialog makes codes 100 to 102 skip the dialog until onResume builds a new one.
     */
    protected void onPause() {
        super.onPause();
        if (saveDialog != null) {
            saveDialog.dismiss();
            saveDialog = null;
        }
    }

    /**
     * Back shows the exit dialog instead of leaving; confirming clears running so the StatusPoller
     * loop ends, resets calibOk and stepDone, and finishes.
     */
    public void onBackPressed() {
        exitDialog.show();
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View Clickview) {
                exitDialog.dismiss();
            }
        });

        confirmButton.setOnClickListener(new OnClickListener() {
            public void onClick(View Clickview) {
                exitDialog.dismiss();
                running = false;
                calibOk = false;
                stepDone = false;
                CalibrateActivity.this.finish();
            }
        });


    }

    /**
     * Builds one indicator and one full image per drawable in pageResIds, six of each, then opens
     * the pager on the page for calibStep.
     */
    private void setupViews() {
        headerText = (TextView) findViewById(R.id.header_text);
        ViewGroup group = (ViewGroup) findViewById(R.id.indicator_group);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pageResIds = (new int[]{R.drawable.calibtate00_mgs_velronor, R.drawable.calibtate01_mgs_velronor, R.drawable.calibtate02_mgs_velronor, R.drawable.calibtate03_mgs_velronor, R.drawable.calibtate04_mgs_velronor, R.drawable.calibtate05_mgs_velronor});
        stepIndicators = new ImageView[pageResIds.length];
        group.removeAllViews();
        for (int i = 0; i < stepIndicators.length; i++) {
            ImageView indicator = new ImageView(this);
            // Indicators are 30 by 30 pixels; only the one at calibStep gets state_ok.
            indicator.setLayoutParams(new ViewGroup.LayoutParams(30, 30));
            stepIndicators[i] = indicator;
            if (i == calibStep) {
                stepIndicators[i].setBackgroundResource(R.drawable.state_ok);
            } else {
                stepIndicators[i].setBackgroundResource(R.drawable.state_fail);
            }
            group.addView(indicator);
        }

        pageImages = new ImageView[pageResIds.length];

        for (int i = 0; i < pageImages.length; i++) {
            ImageView pageImage = new ImageView(this);
            pageImages[i] = pageImage;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Each page drawable is decoded as RGB_565 from its raw resource stream, which is
            // closed after decoding.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            InputStream is = this.getResources().openRawResource(pageResIds[i]);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            pageImage.setBackgroundDrawable(drawable);
        }
        viewPager.setAdapter(new MyAdapter());
        viewPager.setOnPageChangeListener(this);
        // currentPage is set alongside setCurrentItem because pose checks advance to currentPage +
        // 1.
        currentPage = calibStep;
        viewPager.setCurrentItem(calibStep);
        // The header back button repeats the onBackPressed dialog flow.
        ImageButton lb_back = (ImageButton) findViewById(R.id.back_button);
        lb_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.show();

                cancelButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View Clickview) {
                        exitDialog.dismiss();
                    }
                });

                confirmButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View Clickview) {
                        exitDialog.dismiss();
                        running = false;
                        calibOk = false;
                        stepDone = false;
                        CalibrateActivity.this.finish();
                    }
                });
            }
        });
    }

    /**
     * currentPage keeps the raw adapter position while the indicator index wraps; for example
     * position 8 with six pages lights indicator 2.
     */
    public void onPageSelected(int position) {
        currentPage = position;
        position %= pageImages.length;
        for (int i = 0; i < stepIndicators.length; i++) {
            if (i == position) {
                stepIndicators[i].setBackgroundResource(R.drawable.state_ok);
            } else {
                stepIndicators[i].setBackgroundResource(R.drawable.state_fail);
            }
        }
    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * Reports Integer.MAX_VALUE items and maps each position onto the six images by modulo, so
     * position 7 shows image 1; the same ImageView is removed and re-added as positions with the
     * same remainder come and go.
     */
    public class MyAdapter extends PagerAdapter {

        public int getCount() {
            return Integer.MAX_VALUE;
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pageImages[position % pageImages.length]);
        }

        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageImages[position % pageImages.length], 0);
            return pageImages[position % pageImages.length];
        }
    }

    /**
     * Posts what=1 to its handler on every loop pass until running is false, sleeping 100 ms until
     * dataReceived is set and 3000 ms after. The handler is created when the poller is constructed
     * in onResume, so handleMessage runs on that thread's looper, not on the polling thread.
     */
    static final class StatusPoller implements Runnable {

        @Override
        public void run() {
            while (true) {
                try {
                    if (!running)
                        break;

                    if (dataReceived) {
                        TimeUnit.MILLISECONDS.sleep(3000);
                    } else {
                        TimeUnit.MILLISECONDS.sleep(100);
                    }
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);

                } catch (InterruptedException e) {
                    System.out.println("handler");
                }
            }

        }

        Handler handler = new Handler() {

            @SuppressWarnings("static-access")
            public void handleMessage(Message msg) {
                if (!CalibrateActivity.dataReceived) {
                    FrameSender.buildFrameWithFlag(1, (byte) 1, 1);
                }
                if (!CalibrateActivity.levelStable) {
                    FrameSender.buildShortFrame(1, (byte) 64);
                }
                if (CalibrateActivity.levelStable && !CalibrateActivity.stepDone) {
                    FrameSender.buildFrameWithFlag(1, (byte) 65, (byte) CalibrateActivity.calibStep + 1);

                }
                if (CalibrateActivity.stepDone && !CalibrateActivity.calibOk && saveTimer == null) {
                    // A new Timer is created on a tick while this stage holds and no save task is
                    // pending, and saveTimer refers to it. Each timer task runs once, so retries
                    // come from later ticks.
                    saveTimer = new Timer();
                    // The save task runs 500 ms after scheduling: it sends short frame -13, waits
                    // 3 s for calibOk, then starts the power-off timer, posts 101 on the last
                    // attempt, or uses up one attempt and clears saveTimer.
                    saveTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {//0xF3
                            FrameSender.buildShortFrame(1, (byte) -13);
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }

                            System.out.println("isCalibOk :" + calibOk + "  SaveDatatime =" + saveRetries);
                            // With saveRetries at 5 and calibOk never set, attempts see 5, 4, 3, 2
                            // and then 1, so the fifth posts 101.
                            if (calibOk || saveRetries == 1) {
                                if (calibOk) {
                                    powerOffTimer = new Timer();
                                    // The power-off task repeats every 500 ms from 500 ms: it
                                    // sends short frame 2 with first argument -128, waits 500 ms,
                                    // then posts 102 if powerOff was set, or 100 once
                                    // powerOffRetries reaches 1, ending the poller and cancelling
                                    // itself either way.
                                    powerOffTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {//0x02
                                            FrameSender.buildShortFrame(-128, (byte) 2);
                                            try {
                                                Thread.sleep(500);
                                            } catch (InterruptedException e1) {
                                                e1.printStackTrace();
                                            }
                                            if (powerOff) {
                                                running = false;
                                                Message message = new Message();
                                                message.what = 102;
                                                CalibrateActivity.messageHandler.sendMessage(message);
                                                powerOffTimer.cancel();
                                                powerOffTimer = null;
                                            } else {
                                                System.out.println("isPowerOff :" + powerOff + "  PowerOfftime =" + powerOffRetries);
                                                if (powerOffRetries == 1) {
                                                    running = false;
                                                    Message message = new Message();
                                                    message.what = 100;
                                                    CalibrateActivity.messageHandler.sendMessage(message);
                                                    powerOffTimer.cancel();
                                                    powerOffTimer = null;
                                                } else {
                                                    powerOffRetries--;
                                                }
                                            }
                                        }
                                    }, 500, 500);
                                    // With calibOk now true, later ticks schedule no new save task
                                    // even though saveTimer is cleared here.
                                    saveTimer.cancel();
                                    saveTimer = null;

                                } else {
                                    Message message = new Message();
                                    message.what = 101;
                                    CalibrateActivity.messageHandler.sendMessage(message);
                                    saveTimer.cancel();
                                    saveTimer = null;
                                }
                            } else {
                                saveRetries--;
                                saveTimer.cancel();
                                saveTimer = null;
                            }
                        }
                    }, 500);
                }

                super.handleMessage(msg);
            }
        };
    }


    /**
     * Turns message codes into state: -13 sets calibOk, 1 sets dataReceived, 2 sets powerOff, 64
     * may set levelStable, 65 checks the current pose, and 100 to 102 from the timers end the
     * poller and show the result dialog. calibStep is read once before the checks, so one message
     * moves at most one step.
     */
    static Handler messageHandler = new Handler() {

        public void handleMessage(Message message) {
            int what = message.what;
            @SuppressWarnings("static-access")
            int currentStep = CalibrateActivity.calibStep;
            if (what != -13) {

                if (what != 1) {
                    if (what != 2) {
                        if (what == 64) {

                            // Level counts as stable only at step 0 and with all three drift
                            // values within ±6, so a drift of 7 on any axis keeps level frames
                            // going.
                            if ((CalibrateActivity.calibStep == 0) && (Math.abs(CalibrateActivity.driftX) <= 6) && (Math.abs(CalibrateActivity.driftY) <= 6) && (Math.abs(CalibrateActivity.driftZ) <= 6)) {
                                CalibrateActivity.levelStable = true;
                            }
                        } else if (what == 65) {

                            // Each pose needs one axis within 2 of ±1000 and the other two within
                            // ±200; steps 0 to 5 check X negative, X positive, Y negative, Y
                            // positive, Z negative, Z positive. For example, at step 2, axisY
                            // -1000, axisX 50 and axisZ -120 pass and move to step 3 and the next
                            // page.
                            if (currentStep == 0) {
                                if ((CalibrateActivity.axisX >= -1002) && (CalibrateActivity.axisX <= -998) && (Math.abs(CalibrateActivity.axisY) <= 200) && (Math.abs(CalibrateActivity.axisZ) <= 200)) {
                                    CalibrateActivity.calibStep = 1;
                                    CalibrateActivity.viewPager.setCurrentItem(CalibrateActivity.currentPage + 1);
                                }
                            } else if (currentStep == 1) {
                                if ((CalibrateActivity.axisX >= 998) && (CalibrateActivity.axisX <= 1002) && (Math.abs(CalibrateActivity.axisY) <= 200) && (Math.abs(CalibrateActivity.axisZ) <= 200)) {
                                    CalibrateActivity.calibStep = 2;
                                    CalibrateActivity.viewPager.setCurrentItem(CalibrateActivity.currentPage + 1);
                                }
                            } else if (currentStep == 2) {
                                if ((CalibrateActivity.axisY >= -1002) && (CalibrateActivity.axisY <= -998) && (Math.abs(CalibrateActivity.axisX) <= 200) && (Math.abs(CalibrateActivity.axisZ) <= 200)) {
                                    CalibrateActivity.calibStep = 3;
                                    CalibrateActivity.viewPager.setCurrentItem(CalibrateActivity.currentPage + 1);
                                }
                            } else if (currentStep == 3) {
                                if ((CalibrateActivity.axisY >= 998) && (CalibrateActivity.axisY <= 1002) && (Math.abs(CalibrateActivity.axisX) <= 200) && (Math.abs(CalibrateActivity.axisZ) <= 200)) {
                                    CalibrateActivity.calibStep = 4;
                                    CalibrateActivity.viewPager.setCurrentItem(CalibrateActivity.currentPage + 1);
                                }
                            } else if (currentStep == 4) {
                                if ((CalibrateActivity.axisZ >= -1002) && (CalibrateActivity.axisZ <= -998) && (Math.abs(CalibrateActivity.axisX) <= 200) && (Math.abs(CalibrateActivity.axisY) <= 200)) {
                                    CalibrateActivity.calibStep = 5;
                                    CalibrateActivity.viewPager.setCurrentItem(CalibrateActivity.currentPage + 1);
                                }
                            } else if (currentStep == 5) {
                                // The last pose sets stepDone instead of a step number and does
                                // not turn the page, which lets the tick handler start saving.
                                if ((CalibrateActivity.axisZ >= 998) && (CalibrateActivity.axisZ <= 1002) && (Math.abs(CalibrateActivity.axisX) <= 200) && (Math.abs(CalibrateActivity.axisY) <= 200)) {
                                    CalibrateActivity.stepDone = true;
                                }
                            }
                        } else if (what == 100) {
                            CalibrateActivity.running = false;
                            if (CalibrateActivity.saveDialog != null) {
                                CalibrateActivity.saveDialog.show();
                                CalibrateActivity.saveText.setText(R.string.calib_att_sucess);
                            }
                        } else if (what == 101) {
                            CalibrateActivity.running = false;
                            if (CalibrateActivity.saveDialog != null) {
                                CalibrateActivity.saveDialog.show();
                                CalibrateActivity.saveText.setText(R.string.calib_att_failed);
                            }
                        } else if (what == 102) {
                            CalibrateActivity.running = false;
                            if (CalibrateActivity.saveDialog != null) {
                                CalibrateActivity.saveDialog.show();
                                CalibrateActivity.saveText.setText(R.string.calib_att_sucess);
                            }
                        }
                    } else {
                        CalibrateActivity.powerOff = true;
                    }
                } else {
                    CalibrateActivity.dataReceived = true;
                }

            } else {
                CalibrateActivity.calibOk = true;
            }
        }

    };

}
