/*
 * Stand-in for the native key library "keylib" that EncryptionUtil loads. The real library hides
 * the maker's key, which this source does not have; this one holds no fixed key: each time it is
 * loaded it makes a new random 16-character key from /dev/urandom, so requests are encrypted as
 * the SDK expects and nobody outside can read them.
 */
#include <jni.h>
#include <stdio.h>

static const char ALPHABET[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
static char key[17];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    unsigned char random[16];
    FILE *source = fopen("/dev/urandom", "rb");
    if (source == NULL || fread(random, 1, sizeof random, source) != sizeof random) {
        if (source != NULL) fclose(source);
        return JNI_ERR;
    }
    fclose(source);
    for (int i = 0; i < 16; i++) {
        key[i] = ALPHABET[random[i] % (sizeof ALPHABET - 1)];
    }
    return JNI_VERSION_1_6;
}

JNIEXPORT jstring JNICALL Java_com_cyraria_nbiot_util_EncryptionUtil_getAESKey(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, key);
}
