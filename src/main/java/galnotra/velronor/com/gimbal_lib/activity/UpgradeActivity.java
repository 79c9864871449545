/*
 * Upgrades the gimbal firmware from a file on external storage, which is copied there from the
 * app's assets when absent. readFirmware splits the file into parts, using sizes and a checksum
 * taken from its last 32 bytes. startSending then repeats a ten-byte announcement every two
 * seconds. Gimbal replies arrive through GimbalDataManager and are parsed by FrameParser into
 * messages for the static handler. For each data request, the handler calls sendFrame, which cuts
 * out the requested 1056-byte slice and sends it on a new thread. The activity, the handler and
 * the sender threads share state through static fields, so onCreate must run before any message is
 * handled.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.toolkit.common.util.hex.HexUtil;
import galnotra.velronor.com.gimbal_lib.R;
import galnotra.velronor.com.gimbal_lib.data.GimbalDataManager;
import galnotra.velronor.com.gimbal_lib.protocol.FrameParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 升级云台固件
 */
// The firmware file holds three parts, sent to the gimbal with the IDs 1, 2 and 3.
public class UpgradeActivity extends Activity {
    /**
     * Name looked up on external storage and, when missing there, in the app's assets;
     * loadFirmware uses it on every resume and when a send is started before any header has been
     * parsed.
     */
    private String defaultFileName = "MGS_V1.011_t6_20190110.3vast";
    /**
     * Only shown in versionView; it is never compared with the version the gimbal reports.
     */
    private String version = "1.011";
    private ImageButton backButton;
    private Button upgradeButton;
    private ImageView helpButton;
    private TextView versionView;
    /**
     * Static so the static handler can update them; all are assigned in onCreate.
     */
    private static TextView valueView;
    private static TextView snView;

    /**
     * Static for the same reason: the handler shows and dismisses them by message, so they must
     * have been built in onCreate first.
     */
    public static Dialog warningDialog;
    public static Dialog successDialog;
    public static Dialog progressDialog;
    public static Context appContext;
    private static ProgressBar progressBar;
    private static TextView percentView;
    private static TextView confirmView;
    RelativeLayout panelLayout;
    /**
     * Decides whether a back press hides the panel or closes the activity.
     */
    boolean panelVisible;
    private TextView warningCancelView;
    private TextView warningConfirmView;
    /**
     * Set by a cancel message and cleared again by the next data request, which then carries on
     * with the upgrade.
     */
    private static boolean cancelled;
    /**
     * Announcement built by startSending: three fixed bytes, the checksum at indices 3 to 6, and
     * the three frame counts at 7 to 9.
     */
    byte[] packetHeader = new byte[10];
    private int sendIndex = 0;
    private static GimbalDataManager gimbalManager;
    public String fileName;              // 固件文件名
    public static String filePath = "";      // 固件文件路径《绝对路径》
    public static File firmwareFile;    // 在SDcard上的固件文件
    public static float fileSize;        // 文件大小
    /**
     * Part sizes in bytes, read from header offsets 8, 12 and 16.
     */
    public static int partOneSize;
    public static int partTwoSize;
    public static int partThreeSize;
    public static byte[] partOne;          // 第一部分字节
    public static byte[] partTwo;          // 第二部分字节
    public static byte[] partThree;        // 第三部分字节
    /**
     * Payload of the most recently requested frame; sendFrame replaces it, and the FrameSender
     * thread it starts copies from it.
     */
    public static byte[] framePayload;
    /**
     * Trailing 32 bytes of the firmware file: signature at 0 to 4, part sizes at 8, 12 and 16,
     * checksum at 28 to 31.
     */
    public static byte[] header = new byte[32];//32个字节
    /**
     * Null until readFirmware has parsed a header whose sizes fit the file; startSending uses null
     * to decide between loading and sending.
     */
    public static byte[] checksum = null;
    /**
     * Data frames per part, computed as size / 1056 + 1. Indices 0 to count - 1 carry data, and
     * index count is the empty closing frame.
     */
    public static byte frameCount1 = 0;
    public static byte frameCount2 = 0;
    public static byte frameCount3 = 0;
    /**
     * Drives the repeating announcement; it is cancelled and nulled on completion, on cancel and
     * in onDestroy, and replaced in startSending.
     */
    public static Timer timer = new Timer();
    public String vendor;
    private static TextView caliGuideView;

    /**
     * Builds one data frame and hands it to the protocol encoder: part ID, a fixed 0xE3 byte, the
     * frame index, the payload length (low byte, then high byte), then the payload.
     */
    final static class FrameSender implements Runnable {//升级机制
        /**
         * ID holds the canID from sendFrame (0x81 to 0x83), seq the frame index, and payloadLen
         * the number of bytes to copy.
         */
        int ID;
        int seq;
        int payloadLen;

        FrameSender(int id, int seq, int payloadLen) {
            this.ID = id;
            this.seq = seq;
            this.payloadLen = payloadLen;
        }

        @Override
        public final void run() {
            try {
                byte[] buffer;
                // The payload is copied from the static framePayload at the moment run executes,
                // so that array must still hold this frame's bytes then.
                if (payloadLen > 0) {
                    buffer = new byte[5 + payloadLen];
                    buffer[0] = (byte) ID;
                    buffer[1] = (byte) 0xE3;
                    buffer[2] = (byte) seq;
                    buffer[3] = (byte) (payloadLen & 0xFF);
                    // Example: a length of 1056 is 0x0420, which is written as 0x20 and then 0x04.
                    buffer[4] = (byte) (payloadLen >> 8);
                    System.arraycopy(framePayload, 0, buffer, 5, payloadLen);
                } else {
                    buffer = new byte[5];
                    buffer[0] = (byte) ID;
                    buffer[1] = (byte) 0xE3;
                    buffer[2] = (byte) seq;
                    buffer[3] = (byte) (0 & 0xFF);
                    buffer[4] = (byte) (0 >> 8);
                }
                // Any exception is swallowed, and nothing is reported to the handler.
                galnotra.velronor.com.gimbal_lib.protocol.FrameSender.encodePacket(buffer);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Payload length handed to the next FrameSender; set by sendFrame.
     */
    static int frameLength = 0;
    /**
     * Frames sent so far across all three parts; used to compute the percentage.
     */
    public static long frameProgress = 0;
    /**
     * Receives what FrameParser decodes from gimbal bytes; msg.what selects the kind of reply.
     */
    static Handler handler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -100://设备名
                    // The device name arrives in the message bundle under the key "sn".
                    String broadcastDeviceName = msg.getData().getString("sn");
                    snView.setText(broadcastDeviceName);//获取设备名
                    break;
                case 0x34:
                    // Version reply: arg2 is the whole part and arg1 the thousandths, so arg2 1
                    // with arg1 11 shows 1.011.
                    int versionMinor = msg.arg1;
                    int versionMajor = msg.arg2;
                    double value = versionMajor + versionMinor / 1000.0;
                    valueView.setText(String.valueOf(value));
                    break;
                case -29://请求升级的数据包
                    // The first request closes the warning and opens the progress dialog; later
                    // requests find both already in that state.
                    if (warningDialog.isShowing()) {
                        warningDialog.dismiss();
                    }
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    if (cancelled)//是否在升级过程中取消升级
                        cancelled = false;
                    // Each request names a part and a frame, and answering it is what advances the
                    // upgrade; no loop here walks through the frames.
                    int id = msg.arg1;//升级ID
                    int frame = msg.arg2;//帧序号
                    System.out.println("ll- id= " + id + "frame= " + frame);
                    sendFrame(id, frame);
                    if (frameProgress < (frameCount1 + frameCount2 + frameCount3)) {
                        // Percentage over all parts: with counts 3, 3 and 3 and frameProgress 4, 4
                        // / 9 * 100 truncates to 44.
                        int percent = (int) ((float) frameProgress / (float) (frameCount1 + frameCount2 + frameCount3) * 100);
                        System.out.println("ll--get data " + percent);
                        progressBar.setProgress(percent);
                        percentView.setText(percent + "%");
                        if (percent > 99 && frame == frameCount3) {
                            progressDialog.setTitle(R.string.update_sucess);
                            progressBar.setProgress(100);
                            percentView.setText(percent + "%");
                        }
                    }
                    // Index frameCount3 of part 3 is its empty closing frame, so a request for it
                    // ends the upgrade.
                    if (id == 3 && frame == frameCount3) {
                        try {
                            // This sleep runs on the handler's thread, blocking other messages for
                            // one second before the dialogs switch.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        progressDialog .dismiss();
                        successDialog.show();
                        // the gimbal has the whole firmware: the header goes out no more
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                    }
                    break;
                case -32://取消固件升级
                    // Cancel stops the announcement and closes the warning; a later data request
                    // is still answered.
                    cancelled = true;
                    if (timer != null) {
                        timer.cancel();
                        // A cancelled Timer cannot schedule again; startSending creates a new one
                        timer = null;
                    }
                    if (warningDialog.isShowing()) {
                        warningDialog.dismiss();
                    }
                    break;
                case 0xEF:
                    // Error reply: only logged, with no change to dialogs or timer.
                    System.out.println("update request error ");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Prepares the requested frame of a firmware part and sends it on a background thread.
     *
     * @param id    firmware part (1, 2 or 3)
     * @param frame Packet sequence
     */
    static void sendFrame(int id, int frame) {
        int canID = 0;
        if (id == 1) {
            canID = 0x81;
            // Example for a 2500-byte part with frameCount1 3: frames 0 and 1 copy 1056 bytes from
            // offsets 0 and 1056, frame 2 copies the remaining 388 bytes from 2112, and frame 3
            // sends no payload.
            if (frame < frameCount1 - 1) {
                // An out-of-range request returns before anything is sent or the progress changes.
                if (!isFrameInPart(partOne, frame, 1056))
                    return;
                frameLength = 1056;
                framePayload = new byte[frameLength];
                System.arraycopy(partOne, frame * frameLength, framePayload, 0, frameLength);
            } else if (frame == frameCount1 - 1) {
                // When the part is an exact multiple of 1056, the remainder is 0 and this last
                // data frame goes out empty; for example, 2112 bytes gives an empty frame 2 at
                // offset 2112.
                if (partOne == null || !isFrameInPart(partOne, frame, partOne.length % 1056))
                    return;
                frameLength = partOne.length % 1056;
                framePayload = new byte[frameLength];
                System.arraycopy(partOne, frame * 1056, framePayload, 0, frameLength);
            } else if (frame == frameCount1) {
                // The closing frame needs no payload; length 0 makes FrameSender send only its
                // five leading bytes.
                frameLength = 0;
            }
            // Progress counts part 1 frames directly; parts 2 and 3 add the frame counts of the
            // parts before them.
            frameProgress = frame;
        }

        if (id == 2) {
            // Part 2 and part 3 below slice their own arrays with the same 1056-byte rule and
            // their own counts.
            canID = 0x82;
            if (frame < frameCount2 - 1) {
                if (!isFrameInPart(partTwo, frame, 1056))
                    return;
                frameLength = 1056;
                framePayload = new byte[frameLength];
                System.arraycopy(partTwo, frame * frameLength, framePayload, 0, frameLength);
            } else if (frame == frameCount2 - 1) {
                if (partTwo == null || !isFrameInPart(partTwo, frame, partTwo.length % 1056))
                    return;
                frameLength = partTwo.length % 1056;
                framePayload = new byte[frameLength];
                System.arraycopy(partTwo, frame * 1056, framePayload, 0, frameLength);
            } else if (frame == frameCount2) {
                frameLength = 0;
            }
            frameProgress = frameCount1 + frame;
        }

        if (id == 3) {
            canID = 0x83;
            if (frame < frameCount3 - 1) {
                if (!isFrameInPart(partThree, frame, 1056))
                    return;
                frameLength = 1056;
                framePayload = new byte[frameLength];
                System.arraycopy(partThree, frame * 1056, framePayload, 0, frameLength);
            } else if (frame == frameCount3 - 1) {
                if (partThree == null || !isFrameInPart(partThree, frame, partThree.length % 1056))
                    return;
                frameLength = partThree.length % 1056;
                framePayload = new byte[frameLength];
                System.arraycopy(partThree, frame * 1056, framePayload, 0, frameLength);
            } else if (frame == frameCount3) {
                frameLength = 0;
            }
            frameProgress = frameCount1 + frameCount2 + frame;
        }
        System.out.println("ll/miniGimbal----ID = " + canID + " frame = " + (byte) frame);
        // A new thread per frame keeps the encoder call off the handler's thread.
        new Thread(new FrameSender(canID, frame, frameLength)).start();

    }

    /**
     * True when the slice starting at frame * 1056 with the given length lies inside part; the
     * long product keeps a large index from overflowing int. Example: a 2500-byte part, frame 2
     * and length 388 give 2112 + 388 = 2500, which fits.
     */
    private static boolean isFrameInPart(byte[] part, int frame, int length) {
        return part != null && frame >= 0 && (long) frame * 1056 + length <= part.length;
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        // Keeps the screen on while this activity is shown, for the whole exchange of frames.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // appContext is the activity itself, which serves as the window context for the dialogs
        // below.
        appContext = this;
        snView = (TextView) findViewById(R.id.sn_text);
        valueView = (TextView) findViewById(R.id.value_text);
        versionView = (TextView) findViewById(R.id.version_text);
        versionView.setText(version);//更新版本号
        upgradeButton = (Button) findViewById(R.id.upgrade_button);
        upgradeButton.setOnClickListener(new UpgradeActivityUpgradeClickListener(this));

        panelLayout = (RelativeLayout) findViewById(R.id.panel_layout);
        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new BackClickListener(this));
        helpButton = (ImageView) findViewById(R.id.help_button);
        helpButton.setOnClickListener(new UpgradeActivityHelpClickListener(this));
        warningDialog = new Dialog(appContext, R.style.warning_dialog);//弹出一个刷机对话框
        warningDialog.setContentView(R.layout.dialog_message);
        warningDialog.setCanceledOnTouchOutside(false);
        Window warningWindow = warningDialog.getWindow();
        ((TextView) warningWindow.findViewById(R.id.dialog_title)).setText(R.string.update_warming);
        ((TextView) warningWindow.findViewById(R.id.dialog_message)).setText(R.string.update_warming_str);
        warningConfirmView = (TextView) warningWindow.findViewById(R.id.dialog_confirm);
        warningConfirmView.setOnClickListener(new UpgradeActivityConfirmClickListener(this));
        warningCancelView = (TextView) warningWindow.findViewById(R.id.dialog_cancel);//取消刷机
        warningCancelView.setOnClickListener(new UpgradeActivityCancelClickListener(this));
        progressDialog = new Dialog(appContext, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        // Not cancelable, so the progress dialog closes only when the handler dismisses it at
        // completion.
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.update_now);//刷机中
        Window progressWindow = progressDialog.getWindow();
        progressBar = (ProgressBar) progressWindow.findViewById(R.id.progress_bar);
        percentView = (TextView) progressWindow.findViewById(R.id.progress_text);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        successDialog = new Dialog(appContext, R.style.success_dialog);
        successDialog.setContentView(R.layout.dialog_message);
        successDialog.setCancelable(false);
        Window successWindow = successDialog.getWindow();
        ((TextView) successWindow.findViewById(R.id.dialog_title)).setText(R.string.update_sucess);//刷机成功
        ((TextView) successWindow.findViewById(R.id.dialog_message)).setText(R.string.update_sucess_info);
        // In the success dialog, the cancel slot closes and the confirm slot is relabelled to open
        // the calibration guide.
        confirmView = (TextView) successWindow.findViewById(R.id.dialog_cancel);
        confirmView.setOnClickListener(new UpgradeActivityCloseClickListener(this));
        caliGuideView = (TextView) successWindow.findViewById(R.id.dialog_confirm);
        caliGuideView.setText(R.string.offline_cali_guide);
        caliGuideView.setOnClickListener(new UpgradeActivityGuideClickListener(this));
        gimbalManager = GimbalDataManager.getInstance(this);
        // Gimbal replies are passed with the static handler to FrameParser, which turns them into
        // the messages handled above.
        GimbalDataManager.setReceiveListener(new GimbalDataManager.ReceiveListener() {
            @Override
            public final void onDataReceived(byte[] responseBytes) {
                FrameParser.onBytesReceived(responseBytes, handler);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the firmware on each resume; readFirmware enables the upgrade button only after a
        // valid signature, and the version query then runs on its own thread.
        loadFirmware(defaultFileName);//加载升级的文件
        new Thread(new UpgradeActivityVersionQueryTask(this)).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes the copy on external storage, so the next loadFirmware copies it from assets
        // again.
        if (firmwareFile.exists())
            firmwareFile.delete();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    void startSending() {
        // Without a parsed header there is nothing to announce: the file is loaded and the method
        // returns, so sending needs a second call.
        if (checksum == null)
            loadFirmware(defaultFileName);
        else {
            sendIndex = 0;
            packetHeader[0] = (byte) 0x80;
            packetHeader[1] = (byte) 0xE0;
            packetHeader[2] = (byte) 0x93;
            // The checksum bytes from the header's last four bytes fill indices 3 to 6.
            System.arraycopy(checksum, 0, packetHeader, 3, checksum.length);//拷贝
            packetHeader[7] = frameCount1;
            packetHeader[8] = frameCount2;
            packetHeader[9] = frameCount3;
            System.out.println("ll/miniGimbal----" + HexUtil.bytesToHex(packetHeader));
            // a second confirm replaces the header task instead of adding one
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // Fires at once and then every 2000 ms on the timer's own thread, until it is
            // cancelled at completion, on cancel or by a later call here.
            timer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    galnotra.velronor.com.gimbal_lib.protocol.FrameSender.encodePacket(packetHeader);//数据编码
                }
            }, 0, 2000);
            return;
        }
    }


    /**
     * Load firmware file, from SD card or APP assets.
     *
     * @param fileName from SD card.
     */
    private void loadFirmware(String fileName) {
        // The path is rebuilt from the name on each call.
        filePath = Environment.getExternalStorageDirectory().getPath() + "/" + fileName;//SD卡上去寻找文件的地址
        firmwareFile = new File(filePath);//文件地址
        // Only a missing file is copied from assets; an existing file of that name on external
        // storage is used as found.
        if (!firmwareFile.exists()) {
            copyAsset(getApplicationContext(), fileName, filePath);//文件读取从assets下面获取
        }
        filePath = firmwareFile.getAbsolutePath();
        this.fileName = firmwareFile.getName();//文件名
        // If the copy failed, File.length gives 0, and opening the file in readFirmware fails with
        // the error only printed.
        fileSize = firmwareFile.length();//文件大小
        readFirmware(filePath);//读取升级文件
    }

    /**
     * Copy file from APP asset to target path.
     *
     * @param context Context
     * @param path    File directory on assets
     * @param oldPath File path for output
     */
    private static void copyAsset(Context context, String path, String oldPath) {
        try {
            InputStream inputStream;
            FileOutputStream fileOutputStream;
            // An asset path that lists children is treated as a directory and copied recursively;
            // a plain file lists none and is streamed in 1024-byte chunks.
            String[] files = context.getAssets().list(path);
            if (files.length > 0) {
                System.out.println("ll/miniGimbal---- file 1  = " + path);
                File newFile = new File(oldPath);
                newFile.mkdirs();
                for (String file : files) {
                    copyAsset(context, path + "/" + file, oldPath + "/" + file);
                }
            } else {
                System.out.println("ll/miniGimbal---- file 2  = " + path);
                inputStream = context.getAssets().open(path);
                fileOutputStream = new FileOutputStream(new File(oldPath));
                byte[] bytes = new byte[1024];
                int length;
                while ((length = inputStream.read(bytes)) != -1) {
                    fileOutputStream.write(bytes, 0, length);
                }
                fileOutputStream.flush();
                inputStream.close();
                fileOutputStream.close();
            }
        } catch (Exception e) {
            // Any failure is only printed, so the caller later finds the file missing or short.
            e.printStackTrace();
        }
    }

    /**
     * Read binary file from abstractPath.
     *
     * @param abstractPath file path
     */
    private void readFirmware(String abstractPath) {
        try {
            System.out.println("ll/miniGimbal---- file = " + abstractPath);
            RandomAccessFile randomFile = new RandomAccessFile(abstractPath, "r");//用于获取从文件中读取和向文件中写入存储基本数据
            System.out.println("ll/miniGimbal---- filesize = " + randomFile.length());
            // The header is the file's last 32 bytes; a file shorter than that gives a negative
            // seek, which throws and is printed by the catch below.
            randomFile.seek(randomFile.length() - 32);
            for (int i = 0; i < header.length; i++) {
                header[i] = randomFile.readByte();
            }
            System.out.println("ll/miniGimbal----bytesLen:" + header.length + "  bytes:" + HexUtil.bytesToHex(header));
            partOneSize = readInt(8, header);
            partTwoSize = readInt(12, header);
            partThreeSize = readInt(16, header);
            // Rejects negative sizes and sizes whose sum exceeds the file length, adding in long
            // so the sum cannot overflow.
            if (partOneSize < 0 || partTwoSize < 0 || partThreeSize < 0
                    || (long) partOneSize + partTwoSize + partThreeSize > randomFile.length()) {
                randomFile.close();
                throw new IOException("Invalid firmware header");
            }
            // Integer division already drops the remainder, so the count is size / 1056 + 1: 2500
            // gives 2 + 1 = 3, and 2112 also gives 3, with an empty last data frame.
            frameCount1 = (byte) (Math.ceil((double) (partOneSize / 1056)) + 1);
            frameCount2 = (byte) (Math.ceil((double) (partTwoSize / 1056)) + 1);
            frameCount3 = (byte) (Math.ceil((double) (partThreeSize / 1056)) + 1);
            // The checksum is set here, before the signature check, so it stays set even when that
            // check rejects the file.
            String checksumStr = HexUtil.rangeToHex(header, 28, 4);
            checksum = hexToBytes(checksumStr);
            // The first five header bytes must match a fixed signature; only then is the upgrade
            // button enabled and the part arrays allocated.
            if (HexUtil.rangeToHex(header, 0, 5).equals("686F68656D")) {
                vendor = "examplevendor";
                upgradeButton.setEnabled(true);
                partOne = new byte[partOneSize];
                partTwo = new byte[partTwoSize];
                partThree = new byte[partThreeSize];
            } else {
                randomFile.close();
                throw new IOException("Invalid firmware header");
            }
            System.out.println("ll/miniGimbal----==" + HexUtil.rangeToHex(header, 0, 5));
            // Parts lie back to back from the start of the file: part 1 at 0, part 2 at
            // partOneSize, and part 3 at partOneSize + partTwoSize.
            randomFile.seek(0);
            for (int i = 0; i < partOne.length; i++) {
                partOne[i] = randomFile.readByte();
            }
            System.out.println("ll/miniGimbal----bytesLen:" + partOne.length + "  bytes:" + HexUtil.bytesToHex(partOne));
            randomFile.seek(partOneSize);
            for (int i = 0; i < partTwo.length; i++) {
                partTwo[i] = randomFile.readByte();
            }
            System.out.println("ll/miniGimbal----bytesLen:" + partTwo.length + "  bytes:" + HexUtil.bytesToHex(partTwo));
            randomFile.seek(partOneSize + partTwoSize);
            for (int i = 0; i < partThree.length; i++) {
                partThree[i] = randomFile.readByte();
            }
            System.out.println("ll/miniGimbal----bytesLen:" + partThree.length + "  bytes:" + HexUtil.bytesToHex(partThree));
            randomFile.close();
        } catch (FileNotFoundException e) {
            // A failed read leaves whatever fields were already assigned and only prints the
            // error.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取byte[]中的int数据
     *
     * @param offset 偏移量
     * @param buffer buffer数组
     * @return 取出的int数值
     */
    private static int readInt(int offset, byte[] buffer) {
        // Bytes are read lowest first; hex bytes 10 27 00 00 give 16 + 39 * 256 = 10000.
        int value = Integer.parseInt(HexUtil.byteToHex(buffer[offset]), 16)
                + Integer.parseInt(HexUtil.byteToHex(buffer[offset + 1]), 16) * 256
                + Integer.parseInt(HexUtil.byteToHex(buffer[offset + 2]), 16) * 65536 + Integer.parseInt(HexUtil.byteToHex(buffer[offset + 3]), 16) * 16777215;
        return value;
    }

    /**
     * Translate hex-string to byte[]
     *
     * @param str input hex value
     * @return byte buffer
     */
    private static byte[] hexToBytes(String str) {
        // Two hex digits per byte, so "0A1B" gives 0x0A and 0x1B; an odd final digit is ignored.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.valueOf(str.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return bytes;
    }
}
