/*
 * Stand-in for the reader vendor's native library libSenterEncryption.so, which can't be had. It
 * serves the native methods of com.ralvivan.encryptjni.AESUtils and RSAUtils as those classes load
 * them, and hands the cryptography on to the JDK's javax.crypto:
 *   AESUtils.encrypt(key, data, length) / decrypt(key, data, length): AES/ECB/PKCS5Padding with the
 *     session key (the callers pass the key first, then the bytes and their length);
 *   RSAUtils.genKeyPair(): a new 1024-bit RSA key pair; the private key is kept here and the public
 *     key is returned X.509-encoded;
 *   RSAUtils.decryptByPrivateKey(data, length): RSA/ECB/PKCS1Padding with that private key.
 * A Java exception from the JDK is left pending, so it reaches the Java caller.
 */
#include <jni.h>

static jobject privateKey;

static jobject cipherFor(JNIEnv *env, const char *transformation, int mode, jobject key) {
    jclass cipherClass = (*env)->FindClass(env, "javax/crypto/Cipher");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, cipherClass, "getInstance",
            "(Ljava/lang/String;)Ljavax/crypto/Cipher;");
    jobject cipher = (*env)->CallStaticObjectMethod(env, cipherClass, getInstance,
            (*env)->NewStringUTF(env, transformation));
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, cipherClass, "init", "(ILjava/security/Key;)V");
    (*env)->CallVoidMethod(env, cipher, init, mode, key);
    return (*env)->ExceptionCheck(env) ? NULL : cipher;
}

static jbyteArray finish(JNIEnv *env, jobject cipher, jbyteArray data, jint length) {
    if (cipher == NULL) {
        return NULL;
    }
    jclass cipherClass = (*env)->GetObjectClass(env, cipher);
    jmethodID doFinal = (*env)->GetMethodID(env, cipherClass, "doFinal", "([BII)[B");
    return (jbyteArray) (*env)->CallObjectMethod(env, cipher, doFinal, data, 0, length);
}

static jbyteArray aes(JNIEnv *env, int mode, jbyteArray key, jbyteArray data, jint length) {
    jclass specClass = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    jmethodID newSpec = (*env)->GetMethodID(env, specClass, "<init>", "([BLjava/lang/String;)V");
    jobject spec = (*env)->NewObject(env, specClass, newSpec, key, (*env)->NewStringUTF(env, "AES"));
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    return finish(env, cipherFor(env, "AES/ECB/PKCS5Padding", mode, spec), data, length);
}

JNIEXPORT jbyteArray JNICALL Java_com_ralvivan_encryptjni_AESUtils_encrypt(JNIEnv *env, jobject self,
        jbyteArray key, jbyteArray data, jint length) {
    return aes(env, 1, key, data, length);
}

JNIEXPORT jbyteArray JNICALL Java_com_ralvivan_encryptjni_AESUtils_decrypt(JNIEnv *env, jobject self,
        jbyteArray key, jbyteArray data, jint length) {
    return aes(env, 2, key, data, length);
}

JNIEXPORT jbyteArray JNICALL Java_com_ralvivan_encryptjni_RSAUtils_genKeyPair(JNIEnv *env, jobject self) {
    jclass generatorClass = (*env)->FindClass(env, "java/security/KeyPairGenerator");
    jobject generator = (*env)->CallStaticObjectMethod(env, generatorClass,
            (*env)->GetStaticMethodID(env, generatorClass, "getInstance",
                    "(Ljava/lang/String;)Ljava/security/KeyPairGenerator;"),
            (*env)->NewStringUTF(env, "RSA"));
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    (*env)->CallVoidMethod(env, generator,
            (*env)->GetMethodID(env, generatorClass, "initialize", "(I)V"), 1024);
    jobject pair = (*env)->CallObjectMethod(env, generator,
            (*env)->GetMethodID(env, generatorClass, "generateKeyPair", "()Ljava/security/KeyPair;"));
    jclass pairClass = (*env)->GetObjectClass(env, pair);
    jobject newPrivate = (*env)->CallObjectMethod(env, pair,
            (*env)->GetMethodID(env, pairClass, "getPrivate", "()Ljava/security/PrivateKey;"));
    jobject publicKey = (*env)->CallObjectMethod(env, pair,
            (*env)->GetMethodID(env, pairClass, "getPublic", "()Ljava/security/PublicKey;"));
    if (privateKey != NULL) {
        (*env)->DeleteGlobalRef(env, privateKey);
    }
    privateKey = (*env)->NewGlobalRef(env, newPrivate);
    jclass keyClass = (*env)->FindClass(env, "java/security/Key");
    return (jbyteArray) (*env)->CallObjectMethod(env, publicKey,
            (*env)->GetMethodID(env, keyClass, "getEncoded", "()[B"));
}

JNIEXPORT jbyteArray JNICALL Java_com_ralvivan_encryptjni_RSAUtils_decryptByPrivateKey(JNIEnv *env,
        jobject self, jbyteArray data, jint length) {
    if (privateKey == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                "genKeyPair was not called");
        return NULL;
    }
    return finish(env, cipherFor(env, "RSA/ECB/PKCS1Padding", 2, privateKey), data, length);
}
