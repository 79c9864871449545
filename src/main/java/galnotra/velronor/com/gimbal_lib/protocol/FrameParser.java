/*
 * Reassembles frames from incoming byte chunks, checks each frame's 8-bit checksum, and turns the
 * frame's command byte into a Handler message, writing decoded values into static fields of the
 * calibration and settings activities first. onBytesReceived does the buffering, scanning and
 * dispatch, then calls itself with an empty array while more than 7 bytes remain. The read helpers
 * all decode from frameBytes, the copy of the frame taken in that same call. Mode sits at frame
 * index 4, the command at 5 and parameters from 6 on, after two header bytes and two length bytes.
 */
package galnotra.velronor.com.gimbal_lib.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.toolkit.common.util.hex.HexUtil;

import galnotra.velronor.com.gimbal_lib.activity.CalibrateActivity;
import galnotra.velronor.com.gimbal_lib.activity.SettingActivity;
import galnotra.velronor.com.gimbal_lib.activity.SettingMotorActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses gimbal frames out of a byte stream and posts one Handler message per recognised command.
 * All state is static and carries over between calls. Activity fields such as
 * CalibrateActivity.driftX are written before sendMessage, so the handler sees the new values.
 */
public final class FrameParser {

    static int spareCounter;

    static int spareStep = 1;

    public static String logPrefix = "ll/DataCheckBase====";

    /**
     * Kept across calls. When a call finds no frame it returns before the switch. If the try block
     * throws, the switch still runs on the previous value with the previous frameBytes.
     */
    public static byte lastCommand;

    /**
     * Shared by the 0x83, 0x92, 0x85 and 0x81 cases, and each of them sets it from frame index 4
     * before testing it.
     */
    private static int mode;

    /**
     * Offsets inside a frame: 0 and 1 hold 0xAA 0x55, 2 and 3 the little-endian length, then the
     * mode at 4, the command at 5 and parameters from 6 to 11.
     */
    private  static  int modeIndex = 4;
    /**
     * Not final. The clamp in onBytesReceived writes this field, so after one frame of fewer than
     * six bytes it stays lowered for every later frame.
     */
    private  static  int commandIndex = 5;
    private  static  int firstParamIndex = 6;
    private  static  int secondParamIndex = 7;
    private  static  int thirdParamIndex = 8;
    private  static  int fourthParamIndex = 9;
    private  static  int fifthParamIndex = 10;
    private  static  int sixthParamIndex = 11;

    private static int frameLength = 18;

    /**
     * Pending bytes carried between calls. It is replaced with a new list rather than cleared,
     * both after a frame is taken and after a checksum mismatch.
     */
    static List<Byte> receiveBuffer = new ArrayList<>();

    static boolean frameFound = false;

    static int bufferOffset = 0;

    static int frameStart = 0;

    /**
     * The last frame taken, from header to end marker. The four read helpers index into it, so it
     * must hold the current frame before the switch decodes.
     */
    static List<Byte> frameBytes = new ArrayList<>();

    /**
     * Running 8-bit sum that must be 0 when summing starts, so both outcomes of the check set it
     * back to 0.
     */
    static byte checksum = 0;

    /**
     * Buffer size after appending. Both the scan and the leftover subList use this snapshot.
     */
    static int bufferLength = 0;

    static byte[] scratchBuffer = null;

    /**
     * Appends data to the pending buffer, then tries to take one complete frame from it. Bytes
     * stay buffered until the frame's length bytes say it is whole, so a frame split across
     * several calls is reassembled. Bytes after the frame stay buffered, and a further frame among
     * them is dispatched at the end of the same call.
     */
    public static void onBytesReceived(byte[] data, Handler handler){

        List<Byte> list = null;

        try {

            int dataLength = data.length;
            // Every byte is appended first. The index >= dataLength branch runs once, after the
            // last byte.
            for (int index = 0;; index++) {
                if (index >= dataLength) {
                    bufferLength = receiveBuffer.size();

                    // a frame starts with 0xAA 0x55, ends with 0xFF and carries its checksum just before the end
                    if (bufferLength > 7) {
                        int start = 0;
                        // end is where the frame at start ends by its length bytes (all after the
                        // header, little-endian). If no whole frame ending in 0xFF is found, the
                        // scan runs to the end and the bytes are kept for the next call.
                        // start + 5 < bufferLength leaves at least 6 bytes from the header on.
                        int end = bufferLength;
                        // Example: buffer 0x11, 0xAA, 0x55, 0x07, 0x00, then four bytes and 0xFF
                        // (10 bytes). Start 0 fails the 0xAA test. At start 1, end = 1 + 2 + 7 =
                        // 10, which fits, and byte 9 is 0xFF, so the scan stops at 1. end is
                        // computed only after both header bytes match.
                        while ((start + 5 < bufferLength) && ((!HexUtil.toHex(receiveBuffer.get(start).byteValue()).equals(HexUtil.toHex((byte) 170))) || (!HexUtil.toHex(receiveBuffer.get(start + 1).byteValue()).equals(HexUtil.toHex((byte) 85))) || ((end = start + 2 + (receiveBuffer.get(start + 2) & 0xFF) + ((receiveBuffer.get(start + 3) & 0xFF) << 8)) > bufferLength) || (!HexUtil.toHex(receiveBuffer.get(-1 + end).byteValue()).equals(HexUtil.toHex((byte) -1))))) {
                            start++;

                        }

                        if (start + 5 < bufferLength) {
                            // The sum runs from the length bytes to the byte before the checksum,
                            // wrapping at 8 bits. This is the same range FrameSender.encodePacket
                            // sums. Bytes before the header at start are left out.
                            for (int p = start+ 2; p <= end - 3; p++) {
                                // For the frame found at 1 in that example, bytes 3 to 7 are
                                // summed and compared with byte 8, which is end - 2.
                                checksum = ((byte)(checksum + receiveBuffer.get(p).byteValue()));
                            }

                            // judge checksum
                            if (receiveBuffer.get(-2 + end).byteValue() == checksum) {
                                frameStart = start;
                                frameFound = true;
                            } else {
                                // On a mismatch the whole buffer is dropped, including any bytes
                                // after the bad frame, and this call sends nothing.
                                checksum = 0;
                                receiveBuffer = new ArrayList<>();
                            }
                        }


                        if (frameFound) {
                            frameBytes = new ArrayList<>();
                            // The frame runs to end, so its last byte is always the 0xFF end
                            // marker.
                            for(int n =frameStart ;n<end; ++n){
                                frameBytes.add(receiveBuffer.get(n));
                            }
                            list = frameBytes;
                            frameFound = false;
                            checksum = 0;
                            // Keeps only the bytes after the frame, so anything before frameStart
                            // is discarded as well.
                            receiveBuffer = new ArrayList<>(receiveBuffer.subList(end, bufferLength));
                            System.out.println(logPrefix +" GET getData = " + frameBytes+" size = "+frameBytes.size());
                            break;
                        }
                    }
                break;
                }

                receiveBuffer.add(data[index]);
            }

            // Reached when no whole, valid frame is found. The call returns without a message and
            // keeps the buffered bytes for the next call.
            if (list == null) {
                return;
            }

            byte by = 0;
            if (list != null){
                if(commandIndex > list.size() -1){
                    commandIndex = list.size() -1;
                }
                by = list.get(commandIndex);
            }

            System.out.println(logPrefix+"CMD "+by);

            lastCommand = by;

        } catch (Exception e) {
            // Execution continues to the switch after an exception. No new frame was set, so the
            // stored command and frame are decoded again.
            e.printStackTrace();
        }

        // new Message() leaves arg1 and arg2 at 0, and the handler receives those zeros wherever
        // no branch below sets them.
        Message message = new Message();

        int[] datasAcc;
        int[] datasGyro;
        String sn;

        // For command bytes from 0x80 up, message.what is the byte read as signed. For example,
        // 0xE3 is 227 - 256 = -29. 0xE0 can also send -17.
        switch (lastCommand){
            case (byte)0x40:
                // Three signed 16-bit values come from index pairs 6-7, 8-9 and 10-11. A frame
                // shorter than 12 bytes throws out of this method, because the switch is outside
                // the try.
                datasGyro = new int[]{ (int) readSignedShort(firstParamIndex, secondParamIndex),
                        (int) readSignedShort(thirdParamIndex,fourthParamIndex),
                        (int) readSignedShort(fifthParamIndex, sixthParamIndex) };
                CalibrateActivity.driftX = datasGyro[0];
                CalibrateActivity.driftY = datasGyro[1];
                CalibrateActivity.driftZ = datasGyro[2];
                message.what = 0x40;
                handler.sendMessage(message);
                break;
            case (byte)0x41:
                datasAcc = new int[]{ (int) readSignedShort(firstParamIndex, secondParamIndex),
                        (int) readSignedShort(thirdParamIndex, fourthParamIndex),
                        (int) readSignedShort(fifthParamIndex, sixthParamIndex) };

                CalibrateActivity.axisX = datasAcc[0];
                CalibrateActivity.axisY = datasAcc[1];
                CalibrateActivity.axisZ = datasAcc[2];

                message.what = 0x41;
                handler.sendMessage(message);

                break;
            case (byte)0x01:
                message.what = 1;
                handler.sendMessage(message);
                break;
            case (byte)0x02:
                message.what = 2;
                handler.sendMessage(message);
                break;
            case (byte)0xE3:
                message.what = -29;
                // Modes 1 to 3 copy the mode to arg1 and the progress byte at index 6 to arg2. Any
                // other mode sends with both left at 0.
                int calibrateMode = readUnsignedByte(modeIndex);
                int calibrateProcess = readUnsignedByte(firstParamIndex);

                if(calibrateMode == 0x01){
                    message.arg1 = 0x01;
                    message.arg2 = calibrateProcess;
                }

                if(calibrateMode  == 0x02){
                    message.arg1 = 0x02;
                    message.arg2 = calibrateProcess;
                }

                if(calibrateMode == 0x03){
                    message.arg1 = 0x03;
                    message.arg2 = calibrateProcess;
                }

                handler.sendMessage(message);
                break;
            case (byte)0x96:
                message.what = -106;
                handler.sendMessage(message);
                break;
            case (byte)0xF1:
                message.what = -15;
                handler.sendMessage(message);
                break;
            case (byte)0xF3:
                message.what = -13;
                handler.sendMessage(message);
                break;
            case (byte)0xE0:
                // A parameter byte of 0xFF sends -32 (0xE0 as signed), and any other value sends
                // -17.
                if(readUnsignedByte(firstParamIndex) == 0xFF){
                    message.what = -32;
                }else{
                    message.what = -17;
                }
                handler.sendMessage(message);
                break;
            case (byte)0x4C:
                message.what = 76;
                handler.sendMessage(message);
                break;
            case (byte)0x83:
                message.what = -125;
                mode = readUnsignedByte(modeIndex);
                // Bit 0x80 of the mode is ignored, so 0x01 and 0x81 both select pitch. The three
                // mode sets do not overlap, so at most one message goes out, and a mode outside
                // them sends none.
                if( mode == 0x01 || mode == 0x81){
                    message.arg1 = 831;
                    SettingMotorActivity.pitchTarget = readUnsignedByte(firstParamIndex);

                    // Index 7 is read only when isDualModel is set. Otherwise the mode field keeps
                    // its previous value.
                    if(SettingMotorActivity.isDualModel){
                        SettingMotorActivity.pitchMode = readUnsignedByte(secondParamIndex);
                    }

                    handler.sendMessage(message);
                }

                if( mode == 0x02 || mode == 0x82){
                    message.arg1 = 832;
                    SettingMotorActivity.rollTarget = readUnsignedByte(firstParamIndex);
                    if(SettingMotorActivity.isDualModel){
                        SettingMotorActivity.rollMode = readUnsignedByte(secondParamIndex);
                    }
                    handler.sendMessage(message);
                }

                if( mode == 0x03 || mode == 0x83){
                    message.arg1 = 833;
                    SettingMotorActivity.yawTarget = readUnsignedByte(firstParamIndex);
                    if(SettingMotorActivity.isDualModel){
                        SettingMotorActivity.yawMode = readUnsignedByte(secondParamIndex);
                    }
                    handler.sendMessage(message);
                }

                break;
            case (byte)0x92:
                message.what = -110;
                mode = readUnsignedByte(modeIndex);
                // A mode outside both pairs still sends, with arg1 left at 0.
                if( mode == 0x01 || mode == 0x81){
                    message.arg1 = 921;
                }

                if( mode == 0x02 || mode == 0x82){
                    message.arg1 = 922;
                }

                handler.sendMessage(message);
                break;
            case (byte)0x85:
                message.what = -123;
                mode = readUnsignedByte(modeIndex);

                // Each branch writes its axis fields before its own sendMessage. A mode outside
                // every set writes nothing and sends nothing.
                if( mode == 0x01 || mode == 0x81){
                    SettingActivity.pitchValue = readUnsignedByte(firstParamIndex);
                    SettingActivity.pitchSpeed = readUnsignedByte(secondParamIndex);
                    SettingActivity.pitchOffset = readUnsignedByte(thirdParamIndex);
                    message.arg1 = 851;
                    handler.sendMessage(message);
                }

                if( mode == 0x02 || mode == 0x82 ){
                    message.arg1 = 852;
                    SettingActivity.rollValue = readUnsignedByte(firstParamIndex);
                    SettingActivity.rollSpeed = readUnsignedByte(secondParamIndex);
                    SettingActivity.rollOffset = readUnsignedByte(thirdParamIndex);
                    handler.sendMessage(message);
                }

                // 0x80 also selects yaw. Only this branch reads the direction mode at index 9.
                if( mode == 0x80 || mode == 0x03 || mode == 0x83){
                    message.arg1 = 853;
                    SettingActivity.yawValue = readUnsignedByte(firstParamIndex);
                    SettingActivity.yawSpeed = readUnsignedByte(secondParamIndex);
                    SettingActivity.yawOffset = readUnsignedByte(thirdParamIndex);
                    SettingActivity.directionMode = readUnsignedByte(fourthParamIndex);
                    handler.sendMessage(message);
                }

                break;
            case (byte)0x34:
                message.what = 0x34;
                // Reads indexes 8 and 9, skipping the first two parameter bytes.
                int first = readUnsignedByte(thirdParamIndex);
                int second = readUnsignedByte(fourthParamIndex);
                message.arg1 = first;
                message.arg2 = second;
                handler.sendMessage(message);
                break;
            case (byte)0x49:
                message.what = 0x49;
                 // Masking with 0x7F drops the top mode bit, so mode 0x82 gives 2 + 490 = 492. The
                 // 0x80, 0x82 and 0x30 cases use the same pattern.
                 message.arg1 = (readUnsignedByte(modeIndex) & 0x7F) + 490;
                 handler.sendMessage(message);
                 break;
            case (byte)0x80:
                message.what = -128;
                message.arg1 = (readUnsignedByte(modeIndex) & 0x7F) + 800;
                handler.sendMessage(message);
                break;
            case (byte)0x81:
                message.what = -127;
                mode = readUnsignedByte(modeIndex);
                if( mode == 0x01 || mode == 0x81){
                    message.arg1 = 811;
                }

                if( mode == 0x02 || mode == 0x82){
                    message.arg1 = 812;
                }

                if( mode == 0x03 || mode == 0x83){
                    message.arg1 = 813;
                }

                handler.sendMessage(message);
                break;
            case (byte)0x82:
                message.what = -126;
                message.arg1 = (readUnsignedByte(modeIndex) & 0x7F) + 820;
                handler.sendMessage(message);
                break;
            case (byte)0x30:
                message.what = 0x30;
                message.arg1 = (readUnsignedByte(modeIndex) & 0x7F) + 300;
                handler.sendMessage(message);
                break;
            case (byte)0x45:
                message.what = 0x45;
                int gimbalMode = readUnsignedByte(firstParamIndex);
                // Single-bit values map to 451, 452, 454, 458, 4510 and 4520. Zero, combined bits
                // or any other value give 4500.
                if(gimbalMode == 1){
                    message.arg1 =  451;
                }else if(gimbalMode == 2){
                    message.arg1 =  452;

                }else if(gimbalMode == 4){
                    message.arg1 =  454;

                }else if(gimbalMode == 8){
                    message.arg1 =  458;
                }else if(gimbalMode == 16){
                    message.arg1 =  4510;

                }else if(gimbalMode == 32){
                    message.arg1 =  4520;
                } else{
                    message.arg1 =  4500;
                }

                handler.sendMessage(message);
                break;
            case (byte)0x84:
                message.what = -124;
                Bundle bundle1 = new Bundle();
                // Three angles in degrees come from index pairs 6-7, 8-9 and 10-11, then the bytes
                // at 12 and 13 as plain numbers. Both helpers clamp the index, so a short frame
                // repeats its last byte instead of throwing.
                double[] noticeAngleData = new double[]{readAngle(firstParamIndex,secondParamIndex),
                                readAngle(thirdParamIndex,fourthParamIndex),
                                readAngle(fifthParamIndex,sixthParamIndex),
                                readUnsignedByte(sixthParamIndex + 1),
                                readUnsignedByte(sixthParamIndex + 2)
                        };
                bundle1.putDoubleArray("noticeAngleData", noticeAngleData);
                message.setData(bundle1);
                handler.sendMessage(message);
                break;
            case (byte)0x91:
                message.what = -111;
                message.arg1 = 911;
                // Trims are read signed, so 0xFE gives -2. Unlike the unsigned reads, these
                // indexes are not clamped.
                SettingActivity.pitchTrim = getByteAt(firstParamIndex);
                SettingActivity.rollTrim = getByteAt(secondParamIndex);
                handler.sendMessage(message);
                break;
            case (byte)0x9C:
                message.what = -100;
                byte[] bytes = new byte[16];
                if (list == null)
                    return;
                // Copies sixteen bytes from index 6 to 21. The frame needs at least 22 bytes, or
                // get throws out of this method.
                for (int j = 0; j < 16; j++) {
                    bytes[j] = list.get(firstParamIndex + j).byteValue();
                }
                sn = toAsciiString(bytes);
                Bundle bundle2 = new Bundle();
                bundle2.putString("sn", sn);
                message.setData(bundle2);
                handler.sendMessage(message);
                break;
            default:
                break;
        }
        // A further frame that came with this one is taken now.
        if (receiveBuffer.size() > 7) {
            // If the buffer holds more than 7 bytes but no whole frame, the nested call returns at
            // the null check and the chain ends. Each nesting level takes one frame, so the depth
            // grows with the number of frames buffered.
            onBytesReceived(new byte[0], handler);
        }
    }

    /**
     * Decodes exactly the first 16 bytes as ISO-8859-1, one character per byte, so zero bytes stay
     * in the string as U+0000. It returns null only if the charset is unsupported.
     */
    private static String toAsciiString(byte[] bytes) {
        byte[] strBytes = new byte[16];
        System.arraycopy(bytes, 0, strBytes, 0, 16);
        String string = null;
        try {
            string = new String(strBytes, "ISO8859-1");
            return string;
        } catch (UnsupportedEncodingException e) {
            return string;
        }
    }

    /**
     * Widens the byte with its sign, giving -128 to 127, and reads the index without clamping.
     */
    private static int getByteAt(int index) {
        return frameBytes.get(index).byteValue();
    }

    /**
     * Parses the byte's hex text back in base 16. An index past the frame is clamped to the last
     * byte, the 0xFF end marker, so a missing parameter reads as that marker.
     */
    private static int readUnsignedByte(int index) {

        if(index >  frameBytes.size() - 1){
            index = frameBytes.size() - 1;
        }
        return Integer.parseInt(HexUtil.toHex(frameBytes.get(index).byteValue()), 16);
    }

    /**
     * Divides the unsigned little-endian 16-bit value by 182 and folds it into about -180 to 180.
     * 16380 (low 0xFC, high 0x3F) gives 90.0, while 32768 gives 180.04, which becomes -179.96.
     */
    private static float readAngle(int lowIndex, int highIndex) {

        if(lowIndex >  frameBytes.size() - 1){
            lowIndex = frameBytes.size() - 1;
        }

        if(highIndex >  frameBytes.size() - 1){
            highIndex = frameBytes.size() - 1;
        }

        float f = (float)( Integer.parseInt(HexUtil.toHex(frameBytes.get(lowIndex).byteValue()), 16)  |
                (Integer.parseInt(HexUtil.toHex(frameBytes.get(highIndex).byteValue()), 16) << 8));
        f = (float)(f/ 182d);
        if (f > 180.0F)
            return f - 360.0F;
        return f;
    }

    /**
     * Turns a little-endian 16-bit pair into a signed value: low 0xFE, high 0xFF gives 65534 -
     * 65536 = -2. Exactly 32768 gives -32768. Indexes are not clamped, so one past the frame
     * throws.
     */
    private static float readSignedShort(int lowIndex, int highIndex) {
        float f = Integer.parseInt(HexUtil.toHex(frameBytes.get(lowIndex).byteValue()), 16) + Integer.parseInt(HexUtil.toHex(frameBytes.get(highIndex).byteValue()), 16) * 256;
        if (f >= 32768.0F)
            f -= 65536.0F;
        System.out.println(logPrefix+"result "+f);
        return f;
    }
}
