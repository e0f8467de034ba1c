/*
 * Stand-in for the native DRM library ixtara_drm, which can't be had here (see README).
 * createSampleFile copies a downloaded sample book to its place in the books folder and returns
 * the key samples are written with (BookManager.HEADER_KEY, sixteen zero bytes).
 * createIxtaraFile is the purchase DRM: it always refuses, so no key is stored for a bought book.
 */
#include <jni.h>
#include <stdio.h>

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) (*env)->ThrowNew(env, c, msg);
}

static int copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb");
    if (in == NULL) return -1;
    FILE *out = fopen(to, "wb");
    if (out == NULL) { fclose(in); return -1; }
    char buf[8192];
    size_t n;
    int rc = 0;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
        if (fwrite(buf, 1, n, out) != n) { rc = -1; break; }
    }
    if (ferror(in)) rc = -1;
    fclose(in);
    if (fclose(out) != 0) rc = -1;
    return rc;
}

JNIEXPORT jbyteArray JNICALL Java_co_ixtara_reader_Drm2_createSampleFile(
        JNIEnv *env, jclass cls, jstring originalPath, jstring keyPath) {
    if (originalPath == NULL || keyPath == NULL) {
        throw_new(env, "java/lang/NullPointerException", "path is null");
        return NULL;
    }
    const char *from = (*env)->GetStringUTFChars(env, originalPath, NULL);
    const char *to = (*env)->GetStringUTFChars(env, keyPath, NULL);
    int rc = copy_file(from, to);
    (*env)->ReleaseStringUTFChars(env, originalPath, from);
    (*env)->ReleaseStringUTFChars(env, keyPath, to);
    if (rc != 0) {
        throw_new(env, "java/io/IOException", "could not copy the sample book");
        return NULL;
    }
    jbyteArray key = (*env)->NewByteArray(env, 16); /* zero-filled */
    return key;
}

JNIEXPORT jbyteArray JNICALL Java_co_ixtara_reader_Drm2_createIxtaraFile(
        JNIEnv *env, jclass cls, jstring original_path, jstring yk_path, jstring ixtaraFilePath, jstring kAcsId) {
    throw_new(env, "java/lang/SecurityException", "purchase DRM refused: not available in this build");
    return NULL;
}
