/*
 * Stand-in for the native library sm4-jni that com.renletro.sm4.SM4Util loads (the vendor's library
 * can't be had): SM4 block cipher (GB/T 32907-2016) in ECB mode with PKCS#7 padding. The key is not
 * built in: it is read from the Java system property "sm4.key" (32 hex digits). A ciphertext that is
 * not a whole number of blocks or has bad padding decrypts to an empty array.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static const uint8_t SBOX[256] = {
    0xd6, 0x90, 0xe9, 0xfe, 0xcc, 0xe1, 0x3d, 0xb7, 0x16, 0xb6, 0x14, 0xc2, 0x28, 0xfb, 0x2c, 0x05,
    0x2b, 0x67, 0x9a, 0x76, 0x2a, 0xbe, 0x04, 0xc3, 0xaa, 0x44, 0x13, 0x26, 0x49, 0x86, 0x06, 0x99,
    0x9c, 0x42, 0x50, 0xf4, 0x91, 0xef, 0x98, 0x7a, 0x33, 0x54, 0x0b, 0x43, 0xed, 0xcf, 0xac, 0x62,
    0xe4, 0xb3, 0x1c, 0xa9, 0xc9, 0x08, 0xe8, 0x95, 0x80, 0xdf, 0x94, 0xfa, 0x75, 0x8f, 0x3f, 0xa6,
    0x47, 0x07, 0xa7, 0xfc, 0xf3, 0x73, 0x17, 0xba, 0x83, 0x59, 0x3c, 0x19, 0xe6, 0x85, 0x4f, 0xa8,
    0x68, 0x6b, 0x81, 0xb2, 0x71, 0x64, 0xda, 0x8b, 0xf8, 0xeb, 0x0f, 0x4b, 0x70, 0x56, 0x9d, 0x35,
    0x1e, 0x24, 0x0e, 0x5e, 0x63, 0x58, 0xd1, 0xa2, 0x25, 0x22, 0x7c, 0x3b, 0x01, 0x21, 0x78, 0x87,
    0xd4, 0x00, 0x46, 0x57, 0x9f, 0xd3, 0x27, 0x52, 0x4c, 0x36, 0x02, 0xe7, 0xa0, 0xc4, 0xc8, 0x9e,
    0xea, 0xbf, 0x8a, 0xd2, 0x40, 0xc7, 0x38, 0xb5, 0xa3, 0xf7, 0xf2, 0xce, 0xf9, 0x61, 0x15, 0xa1,
    0xe0, 0xae, 0x5d, 0xa4, 0x9b, 0x34, 0x1a, 0x55, 0xad, 0x93, 0x32, 0x30, 0xf5, 0x8c, 0xb1, 0xe3,
    0x1d, 0xf6, 0xe2, 0x2e, 0x82, 0x66, 0xca, 0x60, 0xc0, 0x29, 0x23, 0xab, 0x0d, 0x53, 0x4e, 0x6f,
    0xd5, 0xdb, 0x37, 0x45, 0xde, 0xfd, 0x8e, 0x2f, 0x03, 0xff, 0x6a, 0x72, 0x6d, 0x6c, 0x5b, 0x51,
    0x8d, 0x1b, 0xaf, 0x92, 0xbb, 0xdd, 0xbc, 0x7f, 0x11, 0xd9, 0x5c, 0x41, 0x1f, 0x10, 0x5a, 0xd8,
    0x0a, 0xc1, 0x31, 0x88, 0xa5, 0xcd, 0x7b, 0xbd, 0x2d, 0x74, 0xd0, 0x12, 0xb8, 0xe5, 0xb4, 0xb0,
    0x89, 0x69, 0x97, 0x4a, 0x0c, 0x96, 0x77, 0x7e, 0x65, 0xb9, 0xf1, 0x09, 0xc5, 0x6e, 0xc6, 0x84,
    0x18, 0xf0, 0x7d, 0xec, 0x3a, 0xdc, 0x4d, 0x20, 0x79, 0xee, 0x5f, 0x3e, 0xd7, 0xcb, 0x39, 0x48
};

static const uint32_t FK[4] = {0xa3b1bac6, 0x56aa3350, 0x677d9197, 0xb27022dc};

static uint32_t rotl(uint32_t x, int n) {
    return (x << n) | (x >> (32 - n));
}

static uint32_t tau(uint32_t a) {
    return ((uint32_t) SBOX[a >> 24] << 24) | ((uint32_t) SBOX[(a >> 16) & 0xff] << 16)
        | ((uint32_t) SBOX[(a >> 8) & 0xff] << 8) | SBOX[a & 0xff];
}

static uint32_t load32(const uint8_t *p) {
    return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

static void store32(uint8_t *p, uint32_t v) {
    p[0] = v >> 24;
    p[1] = v >> 16;
    p[2] = v >> 8;
    p[3] = v;
}

/* Round keys; CK[i] has the bytes (4i + j) * 7 mod 256, j = 0..3. */
static void expand_key(const uint8_t key[16], uint32_t rk[32]) {
    uint32_t k[36];
    for (int i = 0; i < 4; i++) {
        k[i] = load32(key + 4 * i) ^ FK[i];
    }
    for (int i = 0; i < 32; i++) {
        uint32_t ck = 0;
        for (int j = 0; j < 4; j++) {
            ck = (ck << 8) | (uint8_t) ((4 * i + j) * 7);
        }
        uint32_t b = tau(k[i + 1] ^ k[i + 2] ^ k[i + 3] ^ ck);
        k[i + 4] = k[i] ^ b ^ rotl(b, 13) ^ rotl(b, 23);
        rk[i] = k[i + 4];
    }
}

static void crypt_block(const uint32_t rk[32], int decrypt, const uint8_t in[16], uint8_t out[16]) {
    uint32_t x[36];
    for (int i = 0; i < 4; i++) {
        x[i] = load32(in + 4 * i);
    }
    for (int i = 0; i < 32; i++) {
        uint32_t b = tau(x[i + 1] ^ x[i + 2] ^ x[i + 3] ^ rk[decrypt ? 31 - i : i]);
        x[i + 4] = x[i] ^ b ^ rotl(b, 2) ^ rotl(b, 10) ^ rotl(b, 18) ^ rotl(b, 24);
    }
    for (int i = 0; i < 4; i++) {
        store32(out + 4 * i, x[35 - i]);
    }
}

static int hex(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* Reads the key from System.getProperty("sm4.key"); on failure throws IllegalStateException. */
static int read_key(JNIEnv *env, uint8_t key[16]) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "sm4.key"));
    int ok = 0;
    if (value != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, value, NULL);
        ok = strlen(s) == 32;
        for (int i = 0; ok && i < 16; i++) {
            int hi = hex(s[2 * i]), lo = hex(s[2 * i + 1]);
            ok = hi >= 0 && lo >= 0;
            key[i] = (uint8_t) (hi << 4 | lo);
        }
        (*env)->ReleaseStringUTFChars(env, value, s);
    }
    if (!ok) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                         "sm4.key is not set to 32 hex digits");
    }
    return ok;
}

static jbyteArray run(JNIEnv *env, jbyteArray src, int decrypt) {
    uint8_t key[16];
    uint32_t rk[32];
    if (!read_key(env, key)) {
        return NULL;
    }
    expand_key(key, rk);
    jsize len = (*env)->GetArrayLength(env, src);
    if (decrypt && (len == 0 || len % 16 != 0)) {
        return (*env)->NewByteArray(env, 0);
    }
    jsize outLen = decrypt ? len : (len / 16 + 1) * 16;
    uint8_t *buf = malloc(outLen);
    (*env)->GetByteArrayRegion(env, src, 0, len, (jbyte *) buf);
    if (!decrypt) {
        memset(buf + len, outLen - len, outLen - len);
    }
    for (jsize at = 0; at < outLen; at += 16) {
        crypt_block(rk, decrypt, buf + at, buf + at);
    }
    if (decrypt) {
        int pad = buf[outLen - 1];
        int ok = pad >= 1 && pad <= 16;
        for (int i = 1; ok && i <= pad; i++) {
            ok = buf[outLen - i] == pad;
        }
        outLen = ok ? outLen - pad : 0;
    }
    jbyteArray out = (*env)->NewByteArray(env, outLen);
    (*env)->SetByteArrayRegion(env, out, 0, outLen, (jbyte *) buf);
    free(buf);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_renletro_sm4_SM4Util_sm4Encrypt(JNIEnv *env, jobject self, jbyteArray src) {
    return run(env, src, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_renletro_sm4_SM4Util_sm4Decrypt(JNIEnv *env, jobject self, jbyteArray src) {
    return run(env, src, 1);
}
