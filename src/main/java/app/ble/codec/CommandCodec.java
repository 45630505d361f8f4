/*
 * Builds and parses the XOR-masked command frames exchanged with the device. It also has two
 * helpers: one reads a two-byte integer and one wraps request parameters as encrypted JSON.
 * encodeFrame masks the key, command and payload bytes with one random byte and appends a checksum
 * from Checksum.compute. decodeFrame and unwrapFrame undo the mask using the byte stored at index
 * 3. decodeFrame overwrites the array it is given, while unwrapFrame leaves its input untouched
 * and returns a full-length copy.
 */
package app.ble.codec;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.cyraria.nbiot.util.EncryptionUtil;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

/**
 * 编码/解码
 */
public class CommandCodec {

    /**
     * Builds a frame:
     * 0xa3 + 0xa4 + payload length + (random + 0x32) + (key ^ random) + (cmd ^ random) + (payload ^ random) + checksum
     */
    public static byte[] encodeFrame(byte cmd, byte[] payload, byte key) {
        int len = payload.length;
        byte[] data = new byte[len + 7];
        data[0] = (byte) 0xa3;
        data[1] = (byte) 0xa4;
        // Only the low 8 bits of len are stored, so the length field matches the payload only for
        // payloads of at most 255 bytes.
        data[2] = (byte) len;
        // nextInt(255) gives 0..254, and sending rand + 0x32 lets the receiver get rand back by
        // subtracting 0x32. For example, rand 0x10 is sent as 0x42, and command 0x05 is masked to
        // 0x15.
        int rand = (new Random()).nextInt(255);
        data[3] = (byte) (rand + 0x32);
        data[5] = (byte) (cmd ^ rand);
        data[4] = (byte) (key ^ rand);
        if (len > 0) {
            for (int idx = 0; idx < len; idx++) {
                data[idx + 6] = (byte) (payload[idx] ^ rand);
            }
        }
        // The checksum covers every byte before it, including the header and the masked bytes.
        byte[] noCheckSum = new byte[data.length - 1];
        System.arraycopy(data, 0, noCheckSum, 0, noCheckSum.length);
        data[data.length - 1] = Checksum.compute(noCheckSum);
        return data;
    }

    /**
     * Decodes a received frame in place and returns the command byte followed by the payload.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static byte[] decodeFrame(byte[] data) {
        // Frames of six bytes or fewer give null, and so do frames whose length byte claims more
        // payload than follows index 5.
        if (data != null && data.length > 5) {
            int length = Byte.toUnsignedInt(data[2]);
            if (length > data.length - 6) {
                return null;
            }
            // Index 3 must be turned back into the mask first, because every XOR below reads it
            // from the array.
            data[3] = (byte) (data[3] - 0x32);
            data[4] = (byte) (data[4] ^ data[3]);
            data[5] = (byte) (data[5] ^ data[3]);
            for (int idx = 0; idx < length; idx++) {
                data[idx + 6] = (byte) (data[idx + 6] ^ data[3]);
            }

            // The key byte at index 4 is unmasked but left out, since the copy starts at the
            // command byte; its size is the payload length plus one.
            byte[] dataByte = new byte[length + 1];
            System.arraycopy(data, 5, dataByte, 0, dataByte.length);
            return dataByte;
        } else {
            return null;
        }

    }

    /**
     * Returns a decoded copy of a received frame; its last byte is the checksum of the received bytes.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static byte[] unwrapFrame(byte[] data) {
        // Uses the same bounds rules as decodeFrame, but writes into a new array of the same
        // length as data.
        if (data == null || data.length <= 5) return null;
        int length = Byte.toUnsignedInt(data[2]);
        if (length > data.length - 6) return null;
        byte[] result = new byte[data.length];
        result[0] = data[0];
        result[1] = data[1];
        result[2] = data[2];
        result[3] = (byte) (data[3] - 0x32);
        result[4] = (byte) (data[4] ^ result[3]);
        result[5] = (byte) (data[5] ^ result[3]);
        for (int index = 0; index < length; ++index) {
            result[6 + index] = (byte) (data[6 + index] ^ result[3]);
        }
        // The checksum is recomputed over the received, still-masked bytes except the last, so it
        // can be compared with the last byte of data.
        byte[] noCheckSum = new byte[data.length - 1];
        System.arraycopy(data, 0, noCheckSum, 0, noCheckSum.length);
        result[result.length - 1] = Checksum.compute(noCheckSum);
        return result;
    }

    /**
     * Reads the two bytes at start and start + 1 as an unsigned value in 0..65535, so start + 1
     * must lie inside buf. With bytes 0x12, 0x34, big-endian gives 0x1234 and little-endian gives
     * 0x3412.
     */
    public static int readShort(byte[] buf, int start, boolean littleEndian) {
        int result = 0;
        for (int idx = 0; idx < 2; idx += 1) {
            int mov;
            if (littleEndian) {
                mov = (idx) << 3;
            } else {
                mov = (1 - idx) << 3;
            }
            // The mask drops the sign extension of the byte, so 0xff adds 255 rather than setting
            // every upper bit.
            long mask = 0xffL << mov;
            long byteValue = ((long) buf[idx + start] << mov) & mask;
            result |= (int) byteValue;
        }
        return result;
    }

    /**
     * Serializes params as JSON, encrypts that string with EncryptionUtil and returns {"param":
     * cipher text}. If serializing or encrypting throws, the map stays empty and "{}" is returned.
     */
    public static String encryptParams(HashMap<String, Object> params) {
        HashMap<String, Object> hashMap = new HashMap<>();
        try {
            String paramStr = new JSONObject(params).toString();
            String paramData = EncryptionUtil.getInstance().encrypt(paramStr);
            hashMap.put("param", paramData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject jsonObject = new JSONObject(hashMap);
        return jsonObject.toString();
    }
}
