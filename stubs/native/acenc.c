/*
 * Stands in for the vendor's native library "acenc" (not available) behind
 * com.cylalix.qd.encode.EncodeUtils.encodeData/decodeData:
 * XTEA (32 rounds, 64-bit block, 128-bit key, big-endian words) in ECB over the 8-byte-padded
 * bytes that EncodeUtils hands it. algorithmSel 0 and 1 pick the key.
 * The time stamp and random factor do not enter the cipher. Built by the Maven build (gcc).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

static const uint8_t KEY_DEFAULT[16] = {0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0A,0x0B,0x0C,0x0D,0x0E,0x0F};
static const uint8_t KEY_BIND[16]    = {0x0F,0x0E,0x0D,0x0C,0x0B,0x0A,0x09,0x08,0x07,0x06,0x05,0x04,0x03,0x02,0x01,0x00};

static uint32_t be32(const uint8_t *p) {
    return ((uint32_t)p[0] << 24) | ((uint32_t)p[1] << 16) | ((uint32_t)p[2] << 8) | (uint32_t)p[3];
}

static void put32(uint8_t *p, uint32_t v) {
    p[0] = (uint8_t)(v >> 24); p[1] = (uint8_t)(v >> 16); p[2] = (uint8_t)(v >> 8); p[3] = (uint8_t)v;
}

static void xtea_block(uint8_t *b, const uint32_t k[4], int decrypt) {
    uint32_t v0 = be32(b), v1 = be32(b + 4), delta = 0x9E3779B9, sum;
    int i;
    if (!decrypt) {
        sum = 0;
        for (i = 0; i < 32; i++) {
            v0 += (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + k[sum & 3]);
            sum += delta;
            v1 += (((v0 << 4) ^ (v0 >> 5)) + v0) ^ (sum + k[(sum >> 11) & 3]);
        }
    } else {
        sum = delta * 32;
        for (i = 0; i < 32; i++) {
            v1 -= (((v0 << 4) ^ (v0 >> 5)) + v0) ^ (sum + k[(sum >> 11) & 3]);
            sum -= delta;
            v0 -= (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + k[sum & 3]);
        }
    }
    put32(b, v0);
    put32(b + 4, v1);
}

static jbyteArray run(JNIEnv *env, jbyteArray message, const uint8_t *key, int decrypt) {
    uint32_t k[4];
    jsize len, i;
    jbyte *buf;
    jbyteArray out;
    if (message == NULL || key == NULL || (len = (*env)->GetArrayLength(env, message)) % 8 != 0) {
        jclass ex = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
        (*env)->ThrowNew(env, ex, key == NULL ? "unknown algorithmSel" : "message length is not a multiple of 8");
        return NULL;
    }
    for (i = 0; i < 4; i++) k[i] = be32(key + 4 * i);
    buf = (*env)->GetByteArrayElements(env, message, NULL);
    out = (*env)->NewByteArray(env, len);
    for (i = 0; i < len; i += 8) xtea_block((uint8_t *)buf + i, k, decrypt);
    (*env)->SetByteArrayRegion(env, out, 0, len, buf);
    (*env)->ReleaseByteArrayElements(env, message, buf, JNI_ABORT);
    return out;
}

static const uint8_t *select_key(jint algorithmSel) {
    return algorithmSel == 0 ? KEY_DEFAULT : algorithmSel == 1 ? KEY_BIND : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_cylalix_qd_encode_EncodeUtils_encodeData(JNIEnv *env, jclass cls,
        jbyteArray message, jint algorithmSel, jlong timeStamp) {
    return run(env, message, select_key(algorithmSel), 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_cylalix_qd_encode_EncodeUtils_decodeData(JNIEnv *env, jclass cls,
        jbyteArray message, jint algorithmSel, jlong timeStamp) {
    return run(env, message, select_key(algorithmSel), 1);
}
