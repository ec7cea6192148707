/*
 * Stand-in for the game's native engine, which is not in this repository. It gives one JNI
 * function for every native method that the Java code calls. Each call appends one line to the
 * file named by the environment variable ENGINE_TRACE, when it is set: the class and method name,
 * then the arguments as text ("TextInput.jniChangeCharacter abc 0 3"); line breaks inside an
 * argument are written as \n. Nothing is written to stdout.
 *
 * Every function returns nothing, false, 0 or null, except: TextInput.jniChangeCharacter returns
 * true (the engine accepts each edit), NetUtils.fuck returns this stand-in's own AES key and
 * CommonUtils.backKeyPressed returns true.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define ENGINE_AES_KEY "engine-stand-in!"

struct line {
    char *text;
    size_t len;
    size_t cap;
};

static void append(struct line *l, const char *text, size_t n) {
    for (size_t i = 0; i < n; i++) {
        if (l->len + 3 > l->cap) {
            l->cap = l->cap * 2 + 64;
            l->text = realloc(l->text, l->cap);
        }
        if (text[i] == '\n' || text[i] == '\r') {
            l->text[l->len++] = '\\';
            l->text[l->len++] = text[i] == '\n' ? 'n' : 'r';
        } else {
            l->text[l->len++] = text[i];
        }
    }
}

static void append_str(struct line *l, const char *text) {
    append(l, text, strlen(text));
}

/*
 * types holds one letter an argument: I int, Z boolean, F float, S String, B byte[].
 */
static void trace(JNIEnv *env, const char *name, const char *types, ...) {
    const char *path = getenv("ENGINE_TRACE");
    if (path == NULL || *path == '\0') {
        return;
    }
    struct line l = { NULL, 0, 0 };
    char number[64];
    va_list ap;

    append_str(&l, name);
    va_start(ap, types);
    for (const char *t = types; *t; t++) {
        append_str(&l, " ");
        switch (*t) {
        case 'I':
            snprintf(number, sizeof number, "%d", va_arg(ap, int));
            append_str(&l, number);
            break;
        case 'Z':
            append_str(&l, va_arg(ap, int) ? "true" : "false");
            break;
        case 'F':
            snprintf(number, sizeof number, "%g", va_arg(ap, double));
            append_str(&l, number);
            break;
        case 'S': {
            jstring s = va_arg(ap, jstring);
            if (s == NULL) {
                append_str(&l, "null");
            } else {
                const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
                append_str(&l, chars);
                (*env)->ReleaseStringUTFChars(env, s, chars);
            }
            break;
        }
        case 'B': {
            jbyteArray a = va_arg(ap, jbyteArray);
            if (a == NULL) {
                append_str(&l, "null");
            } else {
                jsize n = (*env)->GetArrayLength(env, a);
                jbyte *bytes = (*env)->GetByteArrayElements(env, a, NULL);
                append(&l, (const char *) bytes, (size_t) n);
                (*env)->ReleaseByteArrayElements(env, a, bytes, JNI_ABORT);
            }
            break;
        }
        }
    }
    va_end(ap);
    append_str(&l, " "); /* makes room for the line's end */
    l.text[l.len - 1] = '\n';

    int fd = open(path, O_WRONLY | O_APPEND | O_CREAT, 0644);
    if (fd >= 0) {
        /* one write a line, so lines from several threads do not mix */
        ssize_t written = write(fd, l.text, l.len);
        (void) written;
        close(fd);
    }
    free(l.text);
}

#define FN(pkg, cls, m) Java_com_minelor_spartanwar_##pkg##_##cls##_##m
#define ARGS JNIEnv *env, jobject self

/* void methods: V0 takes no arguments, V gives the argument types and the parameter list */
#define V0(pkg, cls, m) \
    JNIEXPORT void JNICALL FN(pkg, cls, m)(ARGS) { trace(env, #cls "." #m, ""); }
#define V(pkg, cls, m, types, params, ...) \
    JNIEXPORT void JNICALL FN(pkg, cls, m)(ARGS, params) { trace(env, #cls "." #m, types, __VA_ARGS__); }
#define P(...) __VA_ARGS__

V(utils_gl, GL2JNILib, setPaths, "SSSS", P(jstring appPath, jstring docPath, jstring docPathSub, jstring obbPath),
  appPath, docPath, docPathSub, obbPath)
V0(utils_gl, GL2JNILib, step)
V(utils_gl, GL2JNILib, resize, "II", P(jint w, jint h), w, h)
V(utils_gl, GL2JNILib, touchEvent, "IIII", P(jint action, jint id, jint x, jint y), action, id, x, y)
V(utils_gl, GL2JNILib, accelerometerEvent, "FFF", P(jfloat x, jfloat y, jfloat z), x, y, z)
V(utils_gl, GL2JNILib, stateChanged, "Z", P(jboolean enabled), enabled)
V0(utils_gl, GL2JNILib, initGL)
V0(utils_gl, GL2JNILib, getViewSettings)
V(utils_gl, GL2JNILib, setNumExtraContext, "I", P(jint n), n)

JNIEXPORT jint JNICALL FN(utils_gl, GL2JNILib, getNumExtraContext)(ARGS) {
    trace(env, "GL2JNILib.getNumExtraContext", "");
    return 0;
}

V0(utils_common, CommonUtils, initJNI)
V0(utils_common, CommonUtils, releaseJNI)
V(utils_common, CommonUtils, callLuaOnAlertViewCanceled, "I", P(jint tag), tag)
V(utils_common, CommonUtils, callRegisterGcmId, "S", P(jstring id), id)
V0(utils_common, CommonUtils, callLuaOnResume)
V0(utils_common, CommonUtils, callLuaOnPause)
V(utils_common, CommonUtils, callLuaHandleWebViewURL, "S", P(jstring uri), uri)

JNIEXPORT jboolean JNICALL FN(utils_common, CommonUtils, backKeyPressed)(ARGS) {
    trace(env, "CommonUtils.backKeyPressed", "");
    return JNI_TRUE;
}

V0(utils_audio, AudioEngine, initJNI)
V0(utils_audio, AudioEngine, releaseJNI)

V0(utils_network, NetUtils, initJNI)
V0(utils_network, NetUtils, releaseJNI)

JNIEXPORT jstring JNICALL FN(utils_network, NetUtils, fuck)(ARGS) {
    trace(env, "NetUtils.fuck", "");
    return (*env)->NewStringUTF(env, ENGINE_AES_KEY);
}

V0(utils_network, ExtHttpConnection, initJNI)
V0(utils_network, ExtHttpConnection, releaseJNI)
V(utils_network, ExtHttpConnection, jniCallLuaTextCallback, "IS", P(jint status, jstring text), status, text)
V(utils_network, ExtHttpConnection, jniCallLuaJsonCallback, "IB", P(jint status, jbyteArray text), status, text)
V0(utils_network, ExtHttpConnection, jniCallLuaAuthCallback)
V(utils_network, ExtHttpConnection, jniCallLuaDownloadCallback, "IS", P(jint status, jstring path), status, path)
V(utils_network, ExtHttpConnection, jniCallLuaErrorCallback, "IS", P(jint status, jstring msg), status, msg)
V(utils_network, ExtHttpConnection, jniLuaLError, "S", P(jstring msg), msg)
V(utils_network, ExtHttpConnection, jniCallLuaProgressCallback, "FB", P(jfloat percent, jbyteArray content), percent, content)
V(utils_network, ExtHttpConnection, jniCallLuaBinaryCallback, "IB", P(jint status, jbyteArray data), status, data)

V0(utils_input, TextInput, initJNI)
V0(utils_input, TextInput, releaseJNI)
V0(utils_input, TextInput, jniBeginEditing)
V0(utils_input, TextInput, jniDidChange)
V0(utils_input, TextInput, jniEndEditing)
V0(utils_input, TextInput, jniNotifyKeyboardHidden)
V(utils_input, TextInput, jniNotifyKeyboardShown, "II", P(jint width, jint height), width, height)

JNIEXPORT jboolean JNICALL FN(utils_input, TextInput, jniChangeCharacter)(ARGS, jstring s, jint position, jint range) {
    trace(env, "TextInput.jniChangeCharacter", "SII", s, position, range);
    return JNI_TRUE;
}

V0(utils_store, StoreUtils, initJNI)
V0(utils_video, VideoEngine, initJNI)
V0(utils_video, VideoEngine, releaseJNI)
V0(utils_notification, NotificationUtils, initJNI)
V0(utils_notification, NotificationUtils, releaseJNI)
V0(utils_socail, SoCailUtils, initJNI)
V(thirdparty_alipay, AlipayUtils, startPollingServerForPayingResult, "S", P(jstring orderId), orderId)
