/*
 * Stand-in for the vendor's native photo decoder (libwltdecode), which can't be had here. It reads
 * the 1024 WLT bytes as a 32x32 grey image and writes it, scaled, as a 102x126 24-bit BMP.
 */
#include <jni.h>

enum { W = 102, H = 126, ROW = 308, HEAD = 54, SIZE = HEAD + ROW * H };

static int ready;

static void le32(unsigned char *p, int v) {
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

/* Accepts any non-empty user name; returns 0 then. */
JNIEXPORT jint JNICALL Java_com_renrazo_android_IDCReader_IDCReaderSDK_wltInit(JNIEnv *env, jclass cls, jstring name) {
	ready = name != NULL && (*env)->GetStringLength(env, name) > 0;
	return ready ? 0 : -1;
}

/* Fills bmp (at least SIZE bytes) from 1024 wlt bytes; returns 0 then. */
JNIEXPORT jint JNICALL Java_com_renrazo_android_IDCReader_IDCReaderSDK_wltGetBMP(JNIEnv *env, jclass cls, jbyteArray wlt, jbyteArray bmp) {
	if (!ready || (*env)->GetArrayLength(env, wlt) < 1024 || (*env)->GetArrayLength(env, bmp) < SIZE)
		return -1;
	unsigned char *in = (unsigned char *) (*env)->GetByteArrayElements(env, wlt, NULL);
	unsigned char *out = (unsigned char *) (*env)->GetByteArrayElements(env, bmp, NULL);
	for (int i = 0; i < HEAD; i++)
		out[i] = 0;
	out[0] = 'B'; out[1] = 'M';
	le32(out + 2, SIZE); le32(out + 10, HEAD); le32(out + 14, 40);
	le32(out + 18, W); le32(out + 22, H); out[26] = 1; out[28] = 24;
	le32(out + 34, ROW * H);
	for (int y = 0; y < H; y++) /* rows bottom-up */
		for (int x = 0; x < ROW; x++)
			out[HEAD + (H - 1 - y) * ROW + x] = x < W * 3 ? in[(y * 32 / H) * 32 + x / 3 * 32 / W] : 0;
	(*env)->ReleaseByteArrayElements(env, wlt, (jbyte *) in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, bmp, (jbyte *) out, 0);
	return 0;
}
