/*
 * Holds the key byte used to mask command frames, and logs an error when a command is attempted
 * before the key is set.
 */
package app.ble.codec;

import app.log.LoggerApi;
import app.log.SdkLogger;

public class CommandSession {

    /**
     * Stays null until setKey runs; callers check hasKey before unboxing it.
     */
    public Byte key;

    public LoggerApi logger = SdkLogger.getInstance();

    public void setKey(byte key) {
        this.key = key;
    }

    public byte[] encodeText(String txt) {
        return CommandCodec.encodeFrame((byte) 1, txt.getBytes(), (byte) 0);
    }

    public final boolean hasKey() {
        if (key == null) {
            logger.error("","BleData::Communicate key is null,create command fail!");
            return false;
        }
        return true;
    }
}
