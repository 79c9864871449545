/*
 * Streams a bundled asset to a Bluetooth LE peer in 20-byte chunks, releasing each chunk only
 * after the previous one is acknowledged. The constructor opens the asset and records its length.
 * start notifies the listener, registers a BatteryReceiver and launches a thread that polls every
 * 100 ms. While sending is true, that thread reads one chunk, stamps a counter and an XOR checksum
 * into header, clears sending and hands the chunk to GattClient.writeCommandPrefix. onHandshake is
 * fed each reply and compares it with header; it then re-arms sending, ends the transfer, or
 * aborts it by interrupting the thread.
 */
package com.torrodor.ble;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.torrodor.lib.PrefsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class AssetFeedReader {

    private Activity activity;

    private GattClient dataCallback;

    private String successKey;

    private String statusKey;

    private InputStream input;

    /**
     * Byte count returned by the latest read; onHandshake reports it to onProgress once that chunk
     * is acknowledged.
     */
    private int lastRead = 0;

    /**
     * Running sum of lastRead; the reader loop runs while it is below totalLength, and onHandshake
     * treats equality as the end of the transfer.
     */
    private int totalRead = 0;

    private int totalLength;

    /**
     * Volatile because the reader thread and whichever thread calls onHandshake both read and
     * write it; it is the only gate between them.
     */
    private volatile boolean sending = false;

    private byte[] buffer;

    /**
     * Packet counter whose low byte is stamped into header; the wrap test below keeps the stamped
     * values within 0..255.
     */
    private int counter = 0;

    /**
     * Reply expected for the chunk in flight: the reader thread rewrites two of its bytes before
     * each write, and onHandshake compares whole replies against it.
     */
    private byte[] header = {(byte) 5, (byte) -81, (byte) -111, (byte) 0, (byte) 0, (byte) 0};

    private Thread readerThread;

    private FeedListener listener;

    public AssetFeedReader(Activity activity, GattClient callback, String assetName) {
        this.activity = activity;
        this.dataCallback = callback;
        AssetManager assetManager = this.activity.getAssets();
        try {
            this.input = assetManager.open(assetName);
            // The length comes from available() right after opening. If open throws, input stays
            // null and totalLength stays 0, so the reader loop in start never runs and nothing is
            // sent.
            this.totalLength = this.input.available();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("totalIspFileLen:");
            stringBuilder.append(this.totalLength);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void setKeys(String successKey, String statusKey) {
        this.successKey = successKey;
        this.statusKey = statusKey;
    }

    public final void setListener(FeedListener listener) {
        this.listener = listener;
    }

    // A response equal to the last sent header acknowledges the chunk; anything else aborts the transfer.
    public final void onHandshake(byte[] response) {
        // Only six-byte replies are handled; null, empty or differently sized replies return
        // without touching sending, so the transfer simply stays paused.
        if (response != null && response.length > 0 && response.length == 6) {
            if (!Arrays.equals(response, this.header)) {
                this.sending = false;
                if (this.readerThread != null && !this.readerThread.isInterrupted()) {
                    // Interrupting wakes the reader from Thread.sleep with InterruptedException,
                    // which ends its loop and lets its finally block close the stream.
                    this.readerThread.interrupt();
                    this.readerThread = null;
                }
                PrefsHelper.putPreference(this.activity, "TorroDor", this.successKey, Boolean.TRUE);
                PrefsHelper.putPreference(this.activity, "TorroDor", this.statusKey, "");
                if (this.listener != null) {
                    this.listener.onFailure();
                }
            } else if (this.totalRead == this.totalLength) {
                this.sending = false;
                PrefsHelper.putPreference(this.activity, "TorroDor", this.successKey, Boolean.FALSE);
            } else {
                // Re-arming sending lets the reader's next 100 ms poll read the next chunk;
                // onProgress gets the size of the chunk just acknowledged, not the running total.
                this.sending = true;
                if (this.listener != null) {
                    this.listener.onProgress(this.lastRead);
                }
            }
        }
    }

    /**
     * Only notifies the listener; it neither clears sending nor interrupts the reader thread.
     */
    public final void stop() {
        if (this.listener != null) {
            this.listener.onStop();
        }
    }

    public final void start() {
        if (this.listener != null) {
            this.listener.onStart(this.totalLength);
        }
        this.sending = true;
        // The BatteryReceiver is built with this reader and registered for ACTION_BATTERY_CHANGED
        // broadcasts on the activity.
        BatteryReceiver mReceiver = new BatteryReceiver(this);
        this.activity.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        this.readerThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    while (AssetFeedReader.this.totalRead < AssetFeedReader.this.totalLength) {
                        // The loop polls every 100 ms, so an acknowledgement is acted on within
                        // about one sleep, and an interrupt from onHandshake most often lands
                        // here.
                        Thread.sleep(100);
                        if (AssetFeedReader.this.sending) {
                            // A fresh zeroed array per chunk means a short final read leaves zeros
                            // in the unused slots, which do not change the XOR. Example: a last
                            // read of 0x0F, 0xF0, 0x01 gives 0x0F^0xF0 = 0xFF, then ^0x01 = 0xFE,
                            // and the 17 zeros keep it at 0xFE.
                            AssetFeedReader.this.buffer = new byte[20];
                            try {
                                AssetFeedReader.this.lastRead = AssetFeedReader.this.input.read(AssetFeedReader.this.buffer, 0, 20);
                                AssetFeedReader.this.totalRead += AssetFeedReader.this.lastRead;
                                // XOR checksum over the 20-byte chunk
                                byte xorValue = 0;
                                if (AssetFeedReader.this.buffer.length > 0 && AssetFeedReader.this.buffer.length == 20) {
                                    xorValue = AssetFeedReader.this.buffer[0];
                                    for (int k = 1; k < AssetFeedReader.this.buffer.length; k++) {
                                        xorValue ^= AssetFeedReader.this.buffer[k];
                                    }
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("xorValue:");
                                    sb.append(String.format("%02X", new Object[]{Byte.valueOf(xorValue)}));
                                }
                                // header[3] holds the rolling packet counter, header[5] the checksum
                                if (AssetFeedReader.this.counter + 1 > 256) {
                                    AssetFeedReader.this.counter = 0;
                                    AssetFeedReader.this.header[3] = (byte) AssetFeedReader.this.counter;
                                    AssetFeedReader.this.counter++;
                                } else {
                                    AssetFeedReader.this.header[3] = (byte) AssetFeedReader.this.counter;
                                    AssetFeedReader.this.counter++;
                                }
                                AssetFeedReader.this.header[5] = (byte) xorValue;
                                // Cleared before the write so that a reply arriving during or
                                // right after writeCommandPrefix can set sending back to true
                                // without this line overwriting it.
                                AssetFeedReader.this.sending = false;
                                // Only the chunk and its real byte count are passed here; header
                                // is never sent from this class, it is only the value replies are
                                // checked against.
                                AssetFeedReader.this.dataCallback.writeCommandPrefix(AssetFeedReader.this.buffer, AssetFeedReader.this.lastRead);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                catch (InterruptedException e2) {
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("Exception:");
                    sb2.append(e2);
                }
                finally {
                    // Closes the asset stream whether the loop ended by reaching totalLength or by
                    // interruption.
                    try {
                        if (AssetFeedReader.this.input != null) {
                            AssetFeedReader.this.input.close();
                        }
                    }
                    catch (IOException e3) {
                        e3.printStackTrace();
                    }
                }
            }
        });
        this.readerThread.start();
    }

    /**
     * onStart and onStop run on the threads that call start and stop; onProgress and onFailure run
     * on whichever thread delivers the reply to onHandshake.
     */
    public interface FeedListener {
        void onFailure();

        void onStart(int totalLength);

        void onStop();

        void onProgress(int chunkLength);
    }
}
