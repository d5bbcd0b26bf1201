/*
 * Stand-in for libsoftphone.so, the app's native SIP/media engine, which is not rebuilt.
 * Each JNI function below only forwards its native method (with this and the arguments) to a
 * static method of the Java stand-in cz.dorvezo.libsoftphone.Engine (stubs/java), where the
 * stand-in's logic lives. FindClass runs with the class loader of the native method's class.
 */
#include <jni.h>
#include <stdarg.h>

#define ENGINE "cz/dorvezo/libsoftphone/Engine"
#define O "Ljava/lang/Object;"
#define S "Ljava/lang/String;"

static jmethodID engine(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
	*cls = (*env)->FindClass(env, ENGINE);
	return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

#define FORWARD(fn, type, call) \
	static type fn(JNIEnv *env, const char *name, const char *sig, ...) \
	{ \
		jclass cls; \
		jmethodID m = engine(env, &cls, name, sig); \
		type r = 0; \
		if (m) { \
			va_list args; \
			va_start(args, sig); \
			r = (*env)->call(env, cls, m, args); \
			va_end(args); \
		} \
		return r; \
	}

FORWARD(object, jobject, CallStaticObjectMethodV)
FORWARD(integer, jint, CallStaticIntMethodV)
FORWARD(boolean, jboolean, CallStaticBooleanMethodV)

static void run(JNIEnv *env, const char *name, const char *sig, ...)
{
	jclass cls;
	jmethodID m = engine(env, &cls, name, sig);
	if (m) {
		va_list args;
		va_start(args, sig);
		(*env)->CallStaticVoidMethodV(env, cls, m, args);
		va_end(args);
	}
}

#define JNI(cls, name) JNIEXPORT Java_cz_dorvezo_##cls##_##name

/* cz.dorvezo.app.Application.Path */
jobject JNI(app_Application_00024Path, cache)(JNIEnv *env, jclass c) { return object(env, "cache", "()Ljava/io/File;"); }
jobject JNI(app_Application_00024Path, data)(JNIEnv *env, jclass c) { return object(env, "data", "()Ljava/io/File;"); }
jobject JNI(app_Application_00024Path, temp)(JNIEnv *env, jclass c) { return object(env, "cache", "()Ljava/io/File;"); }

/* cz.dorvezo.cloudsoftphone.app.CloudphoneApplication */
void JNI(cloudsoftphone_app_CloudphoneApplication, createContext)(JNIEnv *env, jobject this, jobject xml) { run(env, "createContext", "(" O O ")V", this, xml); }
void JNI(cloudsoftphone_app_CloudphoneApplication, requestReset)(JNIEnv *env, jobject this) { run(env, "requestReset", "(" O ")V", this); }
void JNI(cloudsoftphone_app_CloudphoneApplication, resetIfRequested)(JNIEnv *env, jobject this) { run(env, "resetIfRequested", "(" O ")V", this); }
void JNI(cloudsoftphone_app_CloudphoneApplication, reprovision)(JNIEnv *env, jobject this) { run(env, "reprovision", "(" O ")V", this); }
void JNI(cloudsoftphone_app_CloudphoneApplication, propagateInitialScreenStrings)(JNIEnv *env, jobject this, jobject screen) { run(env, "propagateInitialScreenStrings", "(" O O ")V", this, screen); }

/* cz.dorvezo.libsoftphone.internal.voiceunit audio managers */
void JNI(libsoftphone_internal_voiceunit_AudioFocusManager, native_1onAudioFocusGranted)(JNIEnv *env, jobject this) { run(env, "audioFocusChanged", "(" O "Z)V", this, JNI_TRUE); }
void JNI(libsoftphone_internal_voiceunit_AudioFocusManager, native_1onAudioFocusLost)(JNIEnv *env, jobject this) { run(env, "audioFocusChanged", "(" O "Z)V", this, JNI_FALSE); }
void JNI(libsoftphone_internal_voiceunit_AudioModeManager, onModeSwitchFailed)(JNIEnv *env, jobject this, jint mode) { run(env, "audioModeSwitched", "(" O "IZ)V", this, mode, JNI_FALSE); }
void JNI(libsoftphone_internal_voiceunit_AudioModeManager, onModeSwitchSuccess)(JNIEnv *env, jobject this, jint mode) { run(env, "audioModeSwitched", "(" O "IZ)V", this, mode, JNI_TRUE); }
void JNI(libsoftphone_internal_voiceunit_AudioRouteManager, onAvailableRoutesChanged)(JNIEnv *env, jobject this) { run(env, "audioRouteChanged", "(" O "Z)V", this, JNI_FALSE); }
void JNI(libsoftphone_internal_voiceunit_AudioRouteManager, onRouteChanged)(JNIEnv *env, jobject this) { run(env, "audioRouteChanged", "(" O "Z)V", this, JNI_TRUE); }

/* cz.dorvezo.softphone.quickdial.QuickDialItem: string getters read the attribute named like the getter */
#define QD_STRING(name, attribute) \
	jstring JNI(softphone_quickdial_QuickDialItem, name)(JNIEnv *env, jobject this) \
	{ return object(env, "quickDialString", "(" O S ")" S, this, (*env)->NewStringUTF(env, attribute)); }

jobject JNI(softphone_quickdial_QuickDialItem, clone)(JNIEnv *env, jobject this) { return object(env, "quickDialClone", "(" O ")" O, this); }
void JNI(softphone_quickdial_QuickDialItem, construct)(JNIEnv *env, jobject this, jobject attributes) { run(env, "quickDialConstruct", "(" O O ")V", this, attributes); }
jint JNI(softphone_quickdial_QuickDialItem, getItemPriority)(JNIEnv *env, jobject this) { return integer(env, "quickDialPriority", "(" O ")I", this); }
QD_STRING(getBusyLampFieldAccountNative, "busyLampFieldAccount")
QD_STRING(getDisplayName, "displayName")
QD_STRING(getLabel, "label")
QD_STRING(getDownloadedPortrait, "downloadedPortrait")
QD_STRING(getDownloadedPortraitExt, "downloadedPortraitExt")
QD_STRING(getFileId, "fileId")
QD_STRING(getFileExt, "fileExt")
QD_STRING(getUri, "uri")

/* cz.dorvezo.softphone.tracking */
void JNI(softphone_tracking_TrackingNative, submit)(JNIEnv *env, jobject this, jobject type, jobject data) { run(env, "track", "(" O O O ")V", this, type, data); }
void JNI(softphone_tracking_firebase_FirebaseTracking, recordException)(JNIEnv *env, jobject this, jobject throwable) { run(env, "recordException", "(" O O ")V", this, throwable); }
void JNI(softphone_tracking_firebase_FirebaseTracking, raiseTestingEvent)(JNIEnv *env, jobject this) { run(env, "raiseTestingEvent", "(" O ")V", this); }
jboolean JNI(softphone_tracking_firebase_FirebaseTracking, isFirebaseEnabled)(JNIEnv *env, jobject this) { return boolean(env, "isFirebaseEnabled", "(" O ")Z", this); }
