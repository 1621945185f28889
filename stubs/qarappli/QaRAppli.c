/*
 * Stand-in for the native AR engine libQaRAppli (not rebuilt here). It keeps the engine's state as
 * Java system properties named qarappli.<Name>, where Name is the JNI method's name without JNI and
 * without its get/set; per-dialog values add .<dlgNo>. A run or test presets what the engine asks
 * for with System.setProperty (or -D) and reads back what Java handed it. Getters parse their
 * property (bool: true or 1; missing: false, 0, 0.0 or ""); setters write it; calls that hand data
 * in record it under the call's own name; calls without values count themselves. Each manager's
 * initJNI puts the manager into System.getProperties() under qarappli.<ClassSimpleName>, so that a
 * run playing the engine can call its N2J methods by reflection, as JNI would.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jclass sSystem = NULL;

static jclass sys(JNIEnv *e)
{
	if (sSystem == NULL) {
		jclass c = (*e)->FindClass(e, "java/lang/System");
		sSystem = (*e)->NewGlobalRef(e, c);
		(*e)->DeleteLocalRef(e, c);
	}
	return sSystem;
}

static jstring key(JNIEnv *e, const char *name, int idx)
{
	char buf[256];
	if (idx < 0) {
		snprintf(buf, sizeof buf, "qarappli.%s", name);
	} else {
		snprintf(buf, sizeof buf, "qarappli.%s.%d", name, idx);
	}
	return (*e)->NewStringUTF(e, buf);
}

/* The property as a Java string, or NULL where it is unset. */
static jstring getJ(JNIEnv *e, const char *name, int idx)
{
	jmethodID m = (*e)->GetStaticMethodID(e, sys(e), "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	return (jstring)(*e)->CallStaticObjectMethod(e, sys(e), m, key(e, name, idx));
}

/* Sets the property to v; a NULL v clears it. */
static void setJ(JNIEnv *e, const char *name, int idx, jstring v)
{
	if (v == NULL) {
		jmethodID m = (*e)->GetStaticMethodID(e, sys(e), "clearProperty", "(Ljava/lang/String;)Ljava/lang/String;");
		(*e)->CallStaticObjectMethod(e, sys(e), m, key(e, name, idx));
	} else {
		jmethodID m = (*e)->GetStaticMethodID(e, sys(e), "setProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
		(*e)->CallStaticObjectMethod(e, sys(e), m, key(e, name, idx), v);
	}
}

static void setC(JNIEnv *e, const char *name, int idx, const char *v)
{
	setJ(e, name, idx, (*e)->NewStringUTF(e, v));
}

/* The property as a Java string, "" where it is unset. */
static jstring getS(JNIEnv *e, const char *name, int idx)
{
	jstring s = getJ(e, name, idx);
	return s != NULL ? s : (*e)->NewStringUTF(e, "");
}

/* The property's text copied into buf; "" where it is unset. */
static char *getC(JNIEnv *e, const char *name, int idx, char *buf, size_t size)
{
	jstring s = getJ(e, name, idx);
	buf[0] = '\0';
	if (s != NULL) {
		const char *c = (*e)->GetStringUTFChars(e, s, NULL);
		snprintf(buf, size, "%s", c);
		(*e)->ReleaseStringUTFChars(e, s, c);
	}
	return buf;
}

static double getD(JNIEnv *e, const char *name, int idx)
{
	char buf[64];
	return atof(getC(e, name, idx, buf, sizeof buf));
}

static jboolean getB(JNIEnv *e, const char *name, int idx)
{
	char buf[16];
	getC(e, name, idx, buf, sizeof buf);
	return (strcmp(buf, "true") == 0 || strcmp(buf, "1") == 0) ? JNI_TRUE : JNI_FALSE;
}

static void setI(JNIEnv *e, const char *name, int idx, long v)
{
	char buf[32];
	snprintf(buf, sizeof buf, "%ld", v);
	setC(e, name, idx, buf);
}

/* Adds n to a number property under the System class's lock, as calls come from several threads. */
static void add(JNIEnv *e, const char *name, int idx, long n)
{
	(*e)->MonitorEnter(e, sys(e));
	setI(e, name, idx, (long)getD(e, name, idx) + n);
	(*e)->MonitorExit(e, sys(e));
}

/* The property's text as Shift_JIS or UTF-8 bytes. */
static jbyteArray bytesOf(JNIEnv *e, const char *name, int idx, jboolean sjis)
{
	jstring s = getJ(e, name, idx);
	jclass str = (*e)->FindClass(e, "java/lang/String");
	jmethodID m = (*e)->GetMethodID(e, str, "getBytes", "(Ljava/lang/String;)[B");
	if (s == NULL) {
		s = (*e)->NewStringUTF(e, "");
	}
	return (jbyteArray)(*e)->CallObjectMethod(e, s, m, (*e)->NewStringUTF(e, sjis ? "Shift_JIS" : "UTF-8"));
}

/* Puts obj into System.getProperties() under qarappli.<its class's simple name>. */
static void registerManager(JNIEnv *e, jobject obj)
{
	jclass objClass = (*e)->GetObjectClass(e, obj);
	jclass classClass = (*e)->FindClass(e, "java/lang/Class");
	jstring simple = (jstring)(*e)->CallObjectMethod(e, objClass,
			(*e)->GetMethodID(e, classClass, "getSimpleName", "()Ljava/lang/String;"));
	const char *c = (*e)->GetStringUTFChars(e, simple, NULL);
	jobject props = (*e)->CallStaticObjectMethod(e, sys(e),
			(*e)->GetStaticMethodID(e, sys(e), "getProperties", "()Ljava/util/Properties;"));
	jclass propsClass = (*e)->GetObjectClass(e, props);
	(*e)->CallObjectMethod(e, props,
			(*e)->GetMethodID(e, propsClass, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"),
			key(e, c, -1), obj);
	(*e)->ReleaseStringUTFChars(e, simple, c);
}

/* ------------------------------------------------------------------ QaRManagerJNI */

#define QAR(type, fn) JNIEXPORT type JNICALL Java_com_tallario_qarappli_QaRManagerJNI_##fn
#define GET_INT(fn, p) QAR(jint, fn)(JNIEnv *e, jclass c) { return (jint)getD(e, p, -1); }
#define GET_BOOL(fn, p) QAR(jboolean, fn)(JNIEnv *e, jclass c) { return getB(e, p, -1); }
#define GET_DOUBLE(fn, p) QAR(jdouble, fn)(JNIEnv *e, jclass c) { return getD(e, p, -1); }
#define GET_STR(fn, p) QAR(jstring, fn)(JNIEnv *e, jclass c) { return getS(e, p, -1); }
#define SET_INT(fn, p) QAR(void, fn)(JNIEnv *e, jclass c, jint v) { setI(e, p, -1, v); }
#define SET_BOOL(fn, p) QAR(void, fn)(JNIEnv *e, jclass c, jboolean v) { setC(e, p, -1, v ? "true" : "false"); }
#define SET_STR(fn, p) QAR(void, fn)(JNIEnv *e, jclass c, jstring v) { setJ(e, p, -1, v); }
#define COUNT(fn, p) QAR(void, fn)(JNIEnv *e, jclass c) { add(e, p, -1, 1); }

QAR(void, initJNI)(JNIEnv *e, jclass c, jcharArray locale, jfloat osVersion)
{
	jsize n = (*e)->GetArrayLength(e, locale);
	jchar *chars = (*e)->GetCharArrayElements(e, locale, NULL);
	char buf[128];
	jsize i;
	for (i = 0; i < n && i < 64; i++) {
		buf[i] = (char)chars[i];
	}
	snprintf(buf + i, sizeof buf - i, " %g", osVersion);
	(*e)->ReleaseCharArrayElements(e, locale, chars, JNI_ABORT);
	setC(e, "initJNI", -1, buf);
}

QAR(jboolean, setRealScreenSizeAndInitJNI)(JNIEnv *e, jclass c, jint type, jint w, jint h, jfloat dpi)
{
	char buf[96];
	snprintf(buf, sizeof buf, "%d %d %d %g", type, w, h, dpi);
	setC(e, "setRealScreenSizeAndInit", -1, buf);
	return JNI_TRUE;
}

COUNT(releaseJNI, "release")
COUNT(onPauseJNI, "onPause")
COUNT(onResumeJNI, "onResume")
COUNT(drawJNI, "draw")
COUNT(touchesBeganBackJNI, "touchesBeganBack")
COUNT(touchesEndedBackJNI, "touchesEndedBack")
COUNT(retryHttpConnectJNI, "retryHttpConnect")

QAR(jboolean, updateJNI)(JNIEnv *e, jclass c)
{
	add(e, "update", -1, 1);
	return JNI_TRUE;
}

/* "frames bytes": how many frames came in and the size of the last one. */
QAR(void, updateCameraBufJNI)(JNIEnv *e, jclass c, jbyteArray buf)
{
	char prev[64], now[64];
	long frames = atol(getC(e, "updateCameraBuf", -1, prev, sizeof prev)) + 1;
	snprintf(now, sizeof now, "%ld %d", frames, (int)(*e)->GetArrayLength(e, buf));
	setC(e, "updateCameraBuf", -1, now);
}

/* The camera size scaled, keeping its aspect, to cover the target. */
QAR(void, calcCameraScaleSizeJNI)(JNIEnv *e, jclass c, jint tw, jint th, jint cw, jint ch)
{
	double sw = (double)tw / cw, sh = (double)th / ch;
	double s = sw > sh ? sw : sh;
	setI(e, "CameraSizeW", -1, (long)(cw * s + 0.5));
	setI(e, "CameraSizeH", -1, (long)(ch * s + 0.5));
}

static void touch(JNIEnv *e, const char *name, jdouble x, jdouble y)
{
	char buf[64];
	snprintf(buf, sizeof buf, "%g %g", x, y);
	setC(e, name, -1, buf);
}

QAR(void, touchesBeganJNI)(JNIEnv *e, jclass c, jdouble x, jdouble y) { touch(e, "touchesBegan", x, y); }
QAR(void, touchesMovedJNI)(JNIEnv *e, jclass c, jdouble x, jdouble y) { touch(e, "touchesMoved", x, y); }
QAR(void, touchesEndedJNI)(JNIEnv *e, jclass c, jdouble x, jdouble y) { touch(e, "touchesEnded", x, y); }

GET_INT(getARSizeWJNI, "ARSizeW")
GET_INT(getARSizeHJNI, "ARSizeH")
GET_INT(getPreviewTypeJNI, "PreviewType")
GET_BOOL(getInitQaRConfigJNI, "InitQaRConfig")
GET_INT(getCameraFormatJNI, "CameraFormat")
GET_INT(getCameraSizeWJNI, "CameraSizeW")
GET_INT(getCameraSizeHJNI, "CameraSizeH")
GET_INT(getImageFolderSizeWJNI, "ImageFolderSizeW")
GET_INT(getAREngineTypeJNI, "AREngineType")
GET_DOUBLE(getFontScaleJNI, "FontScale")
GET_DOUBLE(getImageGroupScaleJNI, "ImageGroupScale")
GET_DOUBLE(getCameraFovJNI, "CameraFov")
SET_BOOL(setYUYVJNI, "YUYV")
GET_INT(getCESStateJNI, "CESState")
SET_INT(setCESStateJNI, "CESState")
GET_BOOL(getRemoveStartUpViewJNI, "RemoveStartUpView")
GET_BOOL(getLoadContentsJNI, "LoadContents")
GET_BOOL(getExitAppliEnableJNI, "ExitAppliEnable")
GET_BOOL(getAbortAppliJNI, "AbortAppli")
GET_BOOL(getDebugSettingsSupportedJNI, "DebugSettingsSupported")
GET_BOOL(getImageMovieSupportedJNI, "ImageMovieSupported")
GET_BOOL(getDESIGN100OperateJNI, "DESIGN100Operate")
GET_STR(getWebURLJNI, "WebURL")
GET_BOOL(getWebBrowserEnableJNI, "WebBrowserEnable")
SET_BOOL(setWebBrowserEnableJNI, "WebBrowserEnable")
GET_INT(getAlertNoJNI, "AlertNo")
SET_INT(setAlertNoJNI, "AlertNo")
GET_INT(getLocalDialogRequestJNI, "LocalDialogRequest")
GET_BOOL(getCameraRollRequestJNI, "CameraRollRequest")
SET_BOOL(setCameraRollRequestJNI, "CameraRollRequest")
SET_BOOL(setCameraRollResultJNI, "CameraRollResult")
GET_STR(getInputTextStringJNI, "InputTextString")
SET_STR(setInputTextStringJNI, "InputTextString")
GET_INT(getInputTextRequestJNI, "InputTextRequest")
SET_INT(setInputTextRequestJNI, "InputTextRequest")
SET_BOOL(setInputTextResultJNI, "InputTextResult")
SET_STR(setAudioTempPathJNI, "AudioTempPath")
GET_STR(getMALErrorCodeJNI, "MALErrorCode")

/* The localized text of a key, or the key itself where none is set. */
QAR(jstring, getLoaclizationStringJNI)(JNIEnv *e, jclass c, jcharArray szKey)
{
	jsize n = (*e)->GetArrayLength(e, szKey);
	jchar *chars = (*e)->GetCharArrayElements(e, szKey, NULL);
	jstring k = (*e)->NewString(e, chars, n);
	char name[192], buf[160];
	const char *u;
	jstring s;
	(*e)->ReleaseCharArrayElements(e, szKey, chars, JNI_ABORT);
	u = (*e)->GetStringUTFChars(e, k, NULL);
	snprintf(buf, sizeof buf, "%s", u);
	(*e)->ReleaseStringUTFChars(e, k, u);
	snprintf(name, sizeof name, "Localization.%s", buf);
	s = getJ(e, name, -1);
	return s != NULL ? s : k;
}

QAR(jint, getLocalDialogTypeJNI)(JNIEnv *e, jclass c, jint n) { return (jint)getD(e, "LocalDialogType", n); }
QAR(jboolean, getLocalDialogSJISJNI)(JNIEnv *e, jclass c, jint n) { return getB(e, "LocalDialogSJIS", n); }

QAR(jstring, getLocalDialogSubjectJNI)(JNIEnv *e, jclass c, jint n) { return getS(e, "LocalDialogSubject", n); }
QAR(jstring, getLocalDialogBodyJNI)(JNIEnv *e, jclass c, jint n) { return getS(e, "LocalDialogBody", n); }

QAR(jbyteArray, getLocalDialogSubjectBytesJNI)(JNIEnv *e, jclass c, jint n)
{
	return bytesOf(e, "LocalDialogSubject", n, getB(e, "LocalDialogSJIS", n));
}

QAR(jbyteArray, getLocalDialogBodyBytesJNI)(JNIEnv *e, jclass c, jint n)
{
	return bytesOf(e, "LocalDialogBody", n, getB(e, "LocalDialogSJIS", n));
}

QAR(void, setLocalDialogResultJNI)(JNIEnv *e, jclass c, jint n, jint btn)
{
	setI(e, "LocalDialogResult", n, btn);
	setJ(e, "LocalDialogRequest", -1, NULL);
}

/* "WxH" and the first pixel as ARGB hex. */
QAR(void, setCameraRollBmpJNI)(JNIEnv *e, jclass c, jintArray bmp, jint w, jint h)
{
	char buf[64];
	jint first = 0;
	if ((*e)->GetArrayLength(e, bmp) > 0) {
		(*e)->GetIntArrayRegion(e, bmp, 0, 1, &first);
	}
	snprintf(buf, sizeof buf, "%dx%d %08x", w, h, (unsigned int)first);
	setC(e, "setCameraRollBmp", -1, buf);
}

SET_BOOL(IAPsetCanMakePurchaseJNI, "IAPCanMakePurchase")
GET_BOOL(IAPgetStartUpJNI, "IAPStartUp")
SET_BOOL(IAPsetStartUpJNI, "IAPStartUp")
GET_BOOL(IAPgetPaymentFinishJNI, "IAPPaymentFinish")
SET_BOOL(IAPsetPaymentFinishJNI, "IAPPaymentFinish")
GET_BOOL(IAPresetPaymentFlagsJNI, "IAPPaymentFlags")
SET_BOOL(IAPsetPaymentFlagsJNI, "IAPPaymentFlags")
GET_STR(IAPgetReceiptJNI, "IAPReceipt")
SET_STR(IAPsetReceiptJNI, "IAPReceipt")
GET_STR(IAPgetPurchaseDateJNI, "IAPPurchaseDate")
SET_STR(IAPsetPurchaseDateJNI, "IAPPurchaseDate")
GET_BOOL(IAPgetPaymentErrorJNI, "IAPPaymentError")
SET_BOOL(IAPsetPaymentErrorJNI, "IAPPaymentError")
GET_BOOL(IAPgetUserCancelJNI, "IAPUserCancel")
SET_BOOL(IAPsetUserCancelJNI, "IAPUserCancel")
GET_BOOL(IAPgetProductFinishJNI, "IAPProductFinish")
SET_BOOL(IAPsetProductFinishJNI, "IAPProductFinish")
GET_BOOL(IAPgetProductErrorJNI, "IAPProductError")
SET_BOOL(IAPsetProductErrorJNI, "IAPProductError")
GET_STR(IAPgetPurchasePriceJNI, "IAPPurchasePrice")
SET_STR(IAPsetPurchasePriceJNI, "IAPPurchasePrice")
GET_STR(IAPgetSignatureJNI, "IAPSignature")
SET_STR(IAPsetSignatureJNI, "IAPSignature")
GET_STR(IAPgetChecksumJNI, "IAPChecksum")
SET_STR(IAPsetChecksumJNI, "IAPChecksum")
GET_STR(IAPgetProductIDJNI, "IAPProductID")
SET_STR(IAPsetProductIDJNI, "IAPProductID")
GET_BOOL(IAPgetRequestProductJNI, "IAPRequestProduct")
SET_BOOL(IAPsetRequestProductJNI, "IAPRequestProduct")
GET_BOOL(IAPgetRequestPurchaseJNI, "IAPRequestPurchase")
SET_BOOL(IAPsetRequestPurchaseJNI, "IAPRequestPurchase")
GET_BOOL(IAPgetReservedPurchaseJNI, "IAPReservedPurchase")
SET_BOOL(IAPreservePurchaseJNI, "IAPReservedPurchase")
GET_BOOL(IAPgetReceivingPurchaseJNI, "IAPReceivingPurchase")

QAR(void, PMonRequestPermissionsResultJNI)(JNIEnv *e, jclass c, jint code, jboolean granted)
{
	char buf[48];
	snprintf(buf, sizeof buf, "%d %s", code, granted ? "true" : "false");
	setC(e, "PMonRequestPermissionsResult", -1, buf);
}

/* ------------------------------------------------------------------ the N2J managers */

#define INIT(cls) JNIEXPORT void JNICALL Java_com_tallario_util_##cls##_initJNI(JNIEnv *e, jobject thiz, jobject obj) { registerManager(e, obj); }

INIT(D100UtilN2JManager)
INIT(audio_D100AudioPlayerN2JManager)
INIT(net_D100HttpConnectN2JManager)
INIT(device_D100DeviceInfoN2JManager)
INIT(sensor_D100DeviceOrientationN2JManager)
INIT(location_D100LocationN2JManager)

/* Adds the bytes handed in to copyDataToCpp.<cppObj>; 0 is success. */
JNIEXPORT jint JNICALL Java_com_tallario_util_net_D100HttpConnect_copyDataToCppJNI(JNIEnv *e, jobject thiz, jint cppObj, jbyteArray data, jlong total, jint status)
{
	add(e, "copyDataToCpp", cppObj, (*e)->GetArrayLength(e, data));
	return 0;
}

/* ------------------------------------------------------------------ D100WebViewManagerN2J */

#define WEB(type, fn) JNIEXPORT type JNICALL Java_com_BelvaRex_fw_1module_web_D100WebViewManagerN2J_##fn

WEB(void, initJNI)(JNIEnv *e, jobject thiz) { registerManager(e, thiz); }
WEB(void, webViewOnCloseJNI)(JNIEnv *e, jobject thiz) { add(e, "webViewOnClose", -1, 1); }
WEB(void, webViewOnActionMailURLJNI)(JNIEnv *e, jobject thiz) { add(e, "webViewOnActionMailURL", -1, 1); }
WEB(void, webViewOnActionOpenBrowserJNI)(JNIEnv *e, jobject thiz) { add(e, "webViewOnActionOpenBrowser", -1, 1); }

WEB(jboolean, webViewOnLoadingURLDetectionJNI)(JNIEnv *e, jobject thiz, jstring url)
{
	setJ(e, "webViewOnLoadingURLDetection", -1, url);
	return JNI_TRUE;
}
