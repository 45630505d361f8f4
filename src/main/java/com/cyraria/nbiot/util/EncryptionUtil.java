/*
 * Encrypts and decrypts strings through AesCipher, using a key read from the native library keylib
 * and a fixed third string argument. The static block loads the library and reads the key once,
 * when the class is first initialized, so the native method exists before it is called. Instances
 * hold no state, and encrypt and decrypt share the static key and AesCipher.instance.
 */
package com.cyraria.nbiot.util;

import app.crypto.AesCipher;

public class EncryptionUtil {

    public static EncryptionUtil instance;
    public static String aesKey;
    static {
        // Loading must come before getAESKey, since that method is native and has no body until
        // the library is loaded.
        System.loadLibrary("keylib");
        // only the first 16 characters of the native key are used
        aesKey = getAESKey().substring(0,16);
    }

    public synchronized static EncryptionUtil getInstance(){
        if (instance==null){
            instance=new EncryptionUtil();
        }
        return instance;
    }

    public native static String getAESKey();

    public String encrypt(String content){
        // Creates the shared AesCipher.instance on first use. decrypt does the same check, so
        // either method may be called first.
        if (AesCipher.instance == null) {
            AesCipher.instance = new AesCipher();
        }
        return AesCipher.instance.encrypt(content,aesKey,"KmStkiZfPOnQWRbI");
    }

    public String decrypt(String content){
        if (AesCipher.instance == null) {
            AesCipher.instance = new AesCipher();
        }
        return AesCipher.instance.decrypt(content,aesKey,"KmStkiZfPOnQWRbI");
    }
}
