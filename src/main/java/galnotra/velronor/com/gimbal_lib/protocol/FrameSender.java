/*
 * Builds outgoing command packets, wraps them in a frame of 0xAA 0x55, a 16-bit length, the
 * packet, an 8-bit checksum and 0xFF, then hands the frame to GimbalDataManager.sendData in
 * pieces. The three builders differ only in packet layout, and all of them return encodePacket's
 * full frame.
 */
package galnotra.velronor.com.gimbal_lib.protocol;

import galnotra.velronor.com.gimbal_lib.data.GimbalDataManager;

public final class FrameSender {

    public static String logPrefix = "ll/send DataSendBase======";

    static int senderFlag = 1;

    /**
     * Decides only whether lastHeader gets its top bit set. The frame bytes do not depend on it.
     */
    static int checksumMode = 0xFFFFFF80;

    /**
     * Command byte of the last packet, ORed with 0x80 unless checksumMode is 0. It is not written
     * into the frame.
     */
    static byte lastHeader;

    private static int frameLength = 18;

    public static byte[] buildFrameWithParams(int command, int value1, int value2) {

        byte[] bytes = new byte[4];
        bytes[0] = ((byte) command);
        // The second packet byte is fixed at 0x81. Values are cut to their low 8 bits, so 300
        // becomes 0x2C.
        bytes[1] = -127;
        bytes[2] = ((byte) value1);
        bytes[3] = ((byte) value2);

       return encodePacket(bytes);
    }

    public static byte[] buildFrameWithFlag(int command, byte flag, int value) {

        byte[] bytes = new byte[3];
        bytes[0] = ((byte) command);
        bytes[1] = flag;
        bytes[2] = ((byte) value);

       return encodePacket(bytes);
    }

    public static byte[] buildShortFrame(int command, byte value) {

        byte[] bytes = new byte[2];
        bytes[0] = ((byte) command);
        bytes[1] = value;

       return encodePacket(bytes);
    }

    // wraps the packet as 0xAA 0x55, length, packet, checksum, 0xFF and sends it in chunks of frameLength bytes
    public static byte[] encodePacket(byte[] packet) {

        byte[] frame = new byte[6 + packet.length];
        lastHeader = packet[0];

        if (checksumMode == 0){
            lastHeader |= 0;
        }else{
            lastHeader |= 0xFFFFFF80;
        }

        frame[0] = -86;
        frame[1] = 85;
        // The length counts the frame minus the two header bytes. A 4-byte packet gives a 10-byte
        // frame and length 8, sent as 0x08 0x00.
        frame[2] = ((byte)((frame.length -2) & 0xFF));
        frame[3] = ((byte)((frame.length -2) >>8));

        System.arraycopy(packet, 0, frame, 4, packet.length);

        byte checksum = 0;
        for (int i = 2;; i++) {
            if (i > frame.length - 3) {
                frame[(-2 + frame.length)] = checksum;
                frame[(frame.length - 1)] = -1;
                break;
            }
            checksum = (byte)(checksum + frame[i]);
        }

        // E.g. 40 bytes go out as 18, 18 and 4. When the length is an exact multiple of 18, no
        // final empty chunk is sent.
        int fullChunks = frame.length / frameLength;

        // Sleeps 65 ms after every chunk, the last one included, because the exit test runs at the
        // top of the next pass. A 10-byte frame has no full chunk and goes out whole in one pass.
        for (int chunk = 0;; chunk++) {
            if (chunk >= fullChunks + 1 || (chunk == fullChunks && frame.length % frameLength == 0)){
                return  frame;
            }
            if (chunk < fullChunks){
                byte[] bytes = new byte[frameLength];
                System.arraycopy(frame, chunk * frameLength, bytes, 0, frameLength);
                GimbalDataManager.sendData(bytes);
            }else{
                byte[] bytes = new byte[(frame.length % frameLength)];
                System.arraycopy(frame, fullChunks * frameLength, bytes, 0, bytes.length);
                GimbalDataManager.sendData(bytes);
            }

            try {
                Thread.sleep(65L);
            } catch (InterruptedException e) {
                // An interrupt only prints its trace, and sending continues.
                e.printStackTrace();
            }
        }
    }
}
