/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. The key and IV strings
 * are used as raw bytes, ciphertext travels as Base64 text and plaintext as UTF-8.
 */
package app.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    public static AesCipher instance;

    /**
     * The key string's bytes must be 16, 24 or 32 long and the IV's 16, or init throws.
     * Base64.DEFAULT adds line breaks to the returned text.
     */
    public String encrypt(String content, String password, String iv) {

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] raw = password.getBytes();
            SecretKeySpec key = new SecretKeySpec(raw, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            byte[] result = cipher.doFinal(content.getBytes("utf-8"));
            return new String(Base64.encode(result, Base64.DEFAULT));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }


    /**
     * Reverses encrypt by Base64-decoding the content before decryption. A wrong key or IV, or
     * damaged text, can make doFinal throw, and that exception reaches the caller unchanged
     * through sneakyThrow.
     */
    public String decrypt(String content, String password, String iv) {

        try {
            byte[] raw = password.getBytes("ASCII");
            SecretKeySpec key = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            byte[] result = cipher.doFinal(Base64.decode(content, Base64.DEFAULT));
            return new String(result, "utf-8");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception, checked or not,
        // propagates as is. The declared RuntimeException return only lets callers write throw.
        throw (T) thrown;
    }

}
