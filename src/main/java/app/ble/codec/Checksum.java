package app.ble.codec;

/**
 * 校验和
 */
public class Checksum {

    /**
     * The low byte of the sum of the bytes.
     */
    public static byte compute(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            // Signed addition keeps the low byte: a3+a4+ba = 0x201 gives 01.
            sum += b;
        }
        return (byte) sum;
    }
}
