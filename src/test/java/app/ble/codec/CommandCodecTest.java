/*
 * Checks the frame codec and the checksum. An encoded frame ends with the checksum of every byte
 * before it, and it decodes back to its command byte followed by the payload. A frame whose length
 * byte claims more than it holds decodes to null, and unwrapping copes with payloads longer than
 * 127 bytes.
 */
package app.ble.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CommandCodecTest {

    @Test
    public void frameDecodesToCommandAndPayloadAndEndsWithItsChecksum() {
        byte[] payload = {1, '1', '1', '2', '9', (byte) 0xff};
        byte[] frame = CommandCodec.encodeFrame((byte) 0x05, payload, (byte) 0x42);

        // Seven bytes of framing surround the payload, so this six-byte payload gives a 13-byte
        // frame.
        assertEquals(payload.length + 7, frame.length);
        assertEquals(Checksum.compute(Arrays.copyOf(frame, frame.length - 1)), frame[frame.length - 1]);
        assertArrayEquals(new byte[]{0x05, 1, '1', '1', '2', '9', (byte) 0xff}, CommandCodec.decodeFrame(frame));
    }

    @Test
    public void checksumIsTheLowByteOfTheSum() {
        // 0xa3 + 0xa4 + 0xba is 163 + 164 + 186 = 513 = 0x201, whose low byte is 0x01.
        assertEquals((byte) 0x01, Checksum.compute(new byte[]{(byte) 0xa3, (byte) 0xa4, (byte) 0xba}));
    }

    @Test
    public void frameShorterThanItsLengthByteDecodesToNull() {
        byte[] frame = CommandCodec.encodeFrame((byte) 0x15, new byte[]{1}, (byte) 7);
        // Byte 2 is the payload length, and claiming 5 for a one-byte payload makes the frame too
        // short.
        frame[2] = 5;
        assertNull(CommandCodec.decodeFrame(frame));
    }

    @Test
    public void unwrapDecodesAPayloadLongerThan127Bytes() {
        byte[] payload = new byte[200];
        Arrays.fill(payload, (byte) 7);
        byte[] frame = CommandCodec.unwrapFrame(CommandCodec.encodeFrame((byte) 0x60, payload, (byte) 3));
        // A length of 200 is negative as a signed byte, so this only passes if the length is read
        // unsigned; the payload starts at offset 6 of the unwrapped frame.
        assertArrayEquals(payload, Arrays.copyOfRange(frame, 6, 206));
    }
}
