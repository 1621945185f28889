/*
 * Bridges an Android activity to the native QaRAppli library. Loading the class loads the library,
 * the constructor creates and initialises six helper managers with the activity, and init passes
 * the locale and OS version to native code. Each public method then forwards to a static native
 * method, so the state it reads or writes lives on the native side rather than in this instance.
 * The calls cover lifecycle, the per-frame camera buffer, update and draw, touch input, and paired
 * getters and setters for dialogs, camera-roll images, text input and in-app purchase flags.
 */
package com.tallario.qarappli;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tallario.util.D100UtilN2JManager;
import com.tallario.util.audio.D100AudioPlayerN2JManager;
import com.tallario.util.device.D100DeviceInfoN2JManager;
import com.tallario.util.location.D100LocationN2JManager;
import com.tallario.util.net.D100HttpConnectN2JManager;
import com.tallario.util.sensor.D100DeviceOrientationN2JManager;

import java.util.Locale;

public class QaRManagerJNI
{
	// Used to load the 'QaRAppli' library on application startup.
	static
	{
		System.loadLibrary("QaRAppli");
	}
	
	/**
	 * The six helper managers are created once in the constructor and kept referenced for this
	 * object's lifetime; no other method of this class reads them.
	 */
	private D100UtilN2JManager				mD100UtilN2JManager = null;
	private D100AudioPlayerN2JManager		mD100AudioPlayerN2JManager = null;
	private D100HttpConnectN2JManager		mD100HttpConnectN2JManager = null;
	private D100LocationN2JManager			mD100LocationN2JManager = null;
	private D100DeviceOrientationN2JManager	mD100DeviceOrientationN2JManager = null;
	private D100DeviceInfoN2JManager		mD100DeviceInfoN2JManager = null;
	/**
	 * Becomes true only after release has returned from releaseJNI; getReleaseOK exposes it.
	 */
	private boolean m_bReleaseOK = false;

	/**
	 * Initialises each manager with the activity right after creating it, in a fixed order. Native
	 * initialisation is separate and happens in init.
	 */
	public QaRManagerJNI(Activity pC)
	{
		m_bReleaseOK = false;

    	mD100UtilN2JManager = new D100UtilN2JManager();
    	mD100UtilN2JManager.init(pC);
    	
    	mD100AudioPlayerN2JManager = new D100AudioPlayerN2JManager();
    	mD100AudioPlayerN2JManager.init(pC);
    	
    	mD100HttpConnectN2JManager = new D100HttpConnectN2JManager();
    	mD100HttpConnectN2JManager.init(pC);
    	
    	mD100LocationN2JManager = new D100LocationN2JManager();
    	mD100LocationN2JManager.init(pC);

    	mD100DeviceOrientationN2JManager = new D100DeviceOrientationN2JManager();
    	mD100DeviceOrientationN2JManager.init(pC);
		
		mD100DeviceInfoN2JManager = new D100DeviceInfoN2JManager();
    	mD100DeviceInfoN2JManager.init(pC);

	}

	/**
	 * Maps the default locale to a language tag for native code. ja_JP or ja gives "ja", zh_CN or
	 * zh gives "zh-Hans", and anything else, such as zh_TW or fr_FR, gives "en".
	 */
	public void init(Activity pC) 
	{
		if( Locale.JAPAN.equals(Locale.getDefault()) ||
		    Locale.JAPANESE.equals(Locale.getDefault()) )
		{
			m_strLocale = "ja";
		}
		else
		if( Locale.CHINA.equals(Locale.getDefault()) ||
		    Locale.CHINESE.equals(Locale.getDefault()) )
		{
			m_strLocale = "zh-Hans";
		}
		else
		{
			m_strLocale = "en";
		}
		
		// Takes the major version plus one character after the dot. For "4.1.2", idx is 1, the
		// substring is "4.1" and os_version is 4.1. For "10" there is no dot, and the whole string
		// gives 10.0.
		int idx = Build.VERSION.RELEASE.indexOf("."); // "4.1.2" の場合
		
		// "10" のように "." が無い場合は全体を使用
		float os_version = Float.valueOf(idx < 0 ? Build.VERSION.RELEASE : Build.VERSION.RELEASE.substring(0, (idx+1)+1));

		// Passes the tag as a char array, not a String, alongside the parsed version.
		initJNI(m_strLocale.toCharArray(),os_version);
	}

	/**
	 * Holds the tag chosen by init; stays null until init runs.
	 */
	String m_strLocale;

	/**
	 * Forwards the engine type, screen width and height and display density to native code, and
	 * returns its boolean unchanged.
	 */
	public boolean setRealScreenSizeAndInit( int eEngineType
											,int ScreenW
											,int ScreenH
											,float iDisplayDPI	)
	{
		return setRealScreenSizeAndInitJNI( eEngineType
											,ScreenW
											,ScreenH
											,iDisplayDPI	);
	}
	
	/**
	 * The flag is set after releaseJNI returns, so if native release throws, the flag stays false.
	 */
	public void release()
	{
		releaseJNI();

		m_bReleaseOK = true;
	}
	
	/**
	 * Pause and resume are forwarded to native code; neither changes any Java-side state.
	 */
	public void onPause()
	{
		onPauseJNI();
	}
	
	public void onResume()
	{
		onResumeJNI();
	}
	
	public boolean getReleaseOK()
	{
		return m_bReleaseOK;
	}

	//メイン処理
	public void updateCameraBuf(byte[] imgbuf)
	{
		// Hands the camera frame bytes to native code as they are; this wrapper does no copying or
		// conversion.
		updateCameraBufJNI(imgbuf);
	}
	
	public boolean update()
	{
		// Returns the boolean from the native update step unchanged.
		return updateJNI();
	}
	
	//描画処理
	public void draw()
	{
		drawJNI();
	}

	//機能チェック
	public int getARSizeW()
	{
		return getARSizeWJNI();
	}

	public int getARSizeH()
	{
		return getARSizeHJNI();
	}
	
	/**
	 * getPreviewType and getCameraFormat return native ints whose meaning is defined in native
	 * code.
	 */
	public int getPreviewType()
	{
		return getPreviewTypeJNI();
	}
	
	public boolean getInitQaRConfig()
	{
		return getInitQaRConfigJNI();
	}
	
	public int getCameraFormat()
	{
		return getCameraFormatJNI();
	}

	//カメラサイズ
	public void calcCameraScaleSize(int target_w,int target_h, int camera_w,int camera_h)
	{
		// Passes the target area and camera frame sizes to native code. It returns nothing, so
		// callers read sizes back through getCameraSizeW and getCameraSizeH.
		calcCameraScaleSizeJNI(target_w,target_h ,camera_w,camera_h);
	}
	public int getCameraSizeW()
	{
		return getCameraSizeWJNI();
	}	
	public int getCameraSizeH()
	{
		return getCameraSizeHJNI();
	}
	
	public int getImageFolderSizeW()
	{
		return getImageFolderSizeWJNI();
	}
	
	public int getAREngineType()
	{
		return getAREngineTypeJNI();
	}

	/**
	 * Scale and field-of-view values come back as doubles, exactly as native code reports them.
	 */
	public double getFontScale()
	{
		return getFontScaleJNI();
	}
	public double getImageGroupScale()
	{
		return getImageGroupScaleJNI();
	}
	public double getCameraFov()
	{
		return getCameraFovJNI();
	}

	public void setYUYV(boolean value)
	{
		setYUYVJNI(value);
	}
	
	/**
	 * Getter and setter pairs like this one read and write a single value held in native code.
	 */
	public int getCESState()
	{
		return getCESStateJNI();
	}
	
	public void setCESState(int value)
	{
		setCESStateJNI(value);
	}

	
	/**
	 * getRemoveStartUpView and getLoadContents wrap private natives, so these wrappers are the
	 * only way to reach them.
	 */
	public boolean getRemoveStartUpView()
	{
		return getRemoveStartUpViewJNI();
	}
	
	public boolean getLoadContents()
	{
		return getLoadContentsJNI();
	}
	
	/**
	 * Touch coordinates go to native code as doubles in whatever units the caller passes; this
	 * class does no conversion.
	 */
	public void touchesBegan(double x,double y)
	{
		touchesBeganJNI(x,y);
	}
	public void touchesMoved(double x,double y)
	{
		touchesMovedJNI(x,y);
	}
	public void touchesEnded(double x,double y)
	{
		touchesEndedJNI(x,y);
	}

	/**
	 * The Back variants forward a begin and an end event without coordinates.
	 */
	public void touchesBeganBack()
	{
		touchesBeganBackJNI();
	}
	public void touchesEndedBack()
	{
		touchesEndedBackJNI();
	}

	/**
	 * Exit and abort flags are read fresh from native code on each call.
	 */
	public boolean getExitAppliEnable()
	{
		return getExitAppliEnableJNI();
	}

	public boolean getAbortAppli()
	{
		return getAbortAppliJNI();
	}

	public boolean getDebugSettingsSupported()
	{
		return getDebugSettingsSupportedJNI();
	}

	public boolean getImageMovieSupported()
	{
		return getImageMovieSupportedJNI();
	}
	
	public boolean getDESIGN100Operate()
	{
		return getDESIGN100OperateJNI();
	}

	/**
	 * Passes the lookup key as a char array and returns the native String as is.
	 */
	public String getLoaclizationString(char[] szKey)
	{
		return getLoaclizationStringJNI(szKey);
	}

	public String getWebURL()
	{
		return getWebURLJNI();
	}

	public boolean getWebBrowserEnable()
	{
		return getWebBrowserEnableJNI();
	}
	
	public void setWebBrowserEnable(boolean value)
	{
		setWebBrowserEnableJNI(value);
	}
	
	public int getAlertNo()
	{
		return getAlertNoJNI();
	}
	
	public void setAlertNo(int alertNo)
	{
		setAlertNoJNI(alertNo);
	}
	
	public void retryHttpConnect()
	{
		retryHttpConnectJNI();
	}
	
	public int getLocalDialogRequest()
	{
		return getLocalDialogRequestJNI();
	}

	/**
	 * Each dialog call below takes a dialog number, dlgNo, and passes it straight to native code.
	 */
	public int getLocalDialogType(int dlgNo)
	{
		return getLocalDialogTypeJNI(dlgNo);
	}

	public String getLocalDialogSubject(int dlgNo)
	{
		return getLocalDialogSubjectJNI(dlgNo);
	}

	
	public String getLocalDialogBody(int dlgNo)
	{
		return getLocalDialogBodyJNI(dlgNo);
	}

	/**
	 * Return the same dialog fields as raw byte arrays, leaving decoding to the caller.
	 */
	public byte[] getLocalDialogSubjectBytes(int dlgNo)
	{
		return getLocalDialogSubjectBytesJNI(dlgNo);
	}

	public byte[] getLocalDialogBodyBytes(int dlgNo)
	{
		return getLocalDialogBodyBytesJNI(dlgNo);
	}

	public void setLocalDialogResult(int dlgNo, int btnNo)
	{
		// Reports which button, btnNo, was chosen for dialog dlgNo.
		setLocalDialogResultJNI(dlgNo, btnNo);
	}

	public boolean getLocalDialogSJIS(int dlgNo)
	{
		return getLocalDialogSJISJNI(dlgNo);
	}


	public void setCameraRollBmp(int[] bmpData, int W, int H)
	{
		// Passes pixel data as an int array with its width W and height H.
		setCameraRollBmpJNI(bmpData, W, H);
	}

	public boolean getCameraRollRequest()
	{
		return getCameraRollRequestJNI();
	}
	
	public void setCameraRollRequest(boolean value)
	{
		setCameraRollRequestJNI(value);
	}
	
	public void setCameraRollResult(boolean value)
	{
		setCameraRollResultJNI(value);
	}
	
	public String getInputTextString()
	{
		// The input-text calls read and write a request code, the text and a result flag, each
		// stored on the native side.
		return getInputTextStringJNI();
	}

	public void setInputTextString(String text)
	{
		setInputTextStringJNI(text);
	}

	public int getInputTextRequest()
	{
		return getInputTextRequestJNI();
	}

	public void setInputTextRequest(int request)
	{
		setInputTextRequestJNI(request);
	}
	
	public void setInputTextResult(boolean value)
	{
		setInputTextResultJNI(value);
	}
	
	public String getMALErrorCode()
	{
		return getMALErrorCodeJNI();
	}
	
	//MAL
	public void IAPsetCanMakePurchase(boolean value)
	{
		IAPsetCanMakePurchaseJNI(value);
	}
	
	//====================================================

	//スタートアップ
	public boolean IAPgetStartUp()
	{
		return IAPgetStartUpJNI();
	}
	public void IAPsetStartUp(boolean value)
	{
		IAPsetStartUpJNI(value);
	}


	//====================================================

	//トランザクション
	public boolean IAPgetPaymentFinish()
	{
		return IAPgetPaymentFinishJNI();
	}
	public void IAPsetPaymentFinish(boolean value)
	{
		IAPsetPaymentFinishJNI(value);
	}
	public boolean IAPresetPaymentFlags()
	{
		// Calls the native reset and returns its boolean result.
		return IAPresetPaymentFlagsJNI();
	}
	public void IAPsetPaymentFlags(boolean value)
	{
		IAPsetPaymentFlagsJNI(value);
	}
	public String IAPgetReceipt()
	{
		// Receipt, purchase date, price, signature, checksum and product ID are passed as Java
		// Strings, with no checking on the Java side.
		return IAPgetReceiptJNI();
	}
	public void IAPsetReceipt(java.lang.String value)
	{
		IAPsetReceiptJNI(value);
	}
	public String IAPgetPurchaseDate()
	{
		return IAPgetPurchaseDateJNI();
	}
	public void IAPsetPurchaseDate(java.lang.String value)
	{
		IAPsetPurchaseDateJNI(value);
	}
	public boolean IAPgetPaymentError()
	{
		return IAPgetPaymentErrorJNI();
	}
	public void IAPsetPaymentError(boolean value)
	{
		IAPsetPaymentErrorJNI(value);
	}
	public boolean IAPgetUserCancel()
	{
		return IAPgetUserCancelJNI();
	}
	public void IAPsetUserCancel(boolean value)
	{
		IAPsetUserCancelJNI(value);
	}

	
	//====================================================
	//プロダクト
	public boolean IAPgetProductFinish()
	{
		return IAPgetProductFinishJNI();
	}
	public void IAPsetProductFinish(boolean value)
	{
		IAPsetProductFinishJNI(value);
	}
	public boolean IAPgetProductError()
	{
		return IAPgetProductErrorJNI();
	}
	public void IAPsetProductError(boolean value)
	{
		IAPsetProductErrorJNI(value);
	}
	public String IAPgetPurchasePrice()
	{
		return IAPgetPurchasePriceJNI();
	}
	public void IAPsetPurchasePrice(java.lang.String value)
	{
		IAPsetPurchasePriceJNI(value);
	}
	
	public String IAPgetSignature()
	{
		return IAPgetSignatureJNI();
	}

	public void IAPsetSignature(java.lang.String value)
	{
		IAPsetSignatureJNI(value);
	}

	public String IAPgetChecksum()
	{
		return IAPgetChecksumJNI();
	}
	public void IAPsetChecksum(java.lang.String value)
	{
		IAPsetChecksumJNI(value);
	}
		
	//AndroidのIAP商品リクエスト
	public boolean IAPgetRequestProduct()
	{
		return IAPgetRequestProductJNI();
	}
	
	public void IAPsetRequestProduct(boolean value)
	{
		IAPsetRequestProductJNI(value);
	}

	public String IAPgetProductID()
	{
		return IAPgetProductIDJNI();
	}
	public void IAPsetProductID(java.lang.String value)
	{
		IAPsetProductIDJNI(value);
	}
	
	//====================================================

	public boolean IAPgetRequestPurchase()
	{
		// Purchase request and reservation each have their own native getter and setter.
		return IAPgetRequestPurchaseJNI();
	}
	public void IAPsetRequestPurchase(boolean value)
	{
		IAPsetRequestPurchaseJNI(value);
	}
	public boolean IAPgetReservedPurchase()
	{
		return IAPgetReservedPurchaseJNI();
	}
	public void IAPreservePurchase(boolean value)
	{
		IAPreservePurchaseJNI(value);
	}
	public boolean IAPgetReceivingPurchase()
	{
		// Only a getter exists for the receiving state; this class never sets it.
		return IAPgetReceivingPurchaseJNI();
	}
	
	public void PMonRequestPermissionsResult( int requestCode,
										String[] permissions,
										int[] grantResults )
	{
		// Only the first grant result decides. An empty array, or a first entry other than
		// PERMISSION_GRANTED, sends false. So with two permissions where only the second is
		// granted, native code still gets false.
		boolean bPermission = false;
		if( grantResults.length > 0
		&& grantResults[0] == PackageManager.PERMISSION_GRANTED ){
			bPermission = true;
		}
		PMonRequestPermissionsResultJNI(requestCode,bPermission);
	}

	
	//ネイティブメソッド群
	private static native void initJNI(char[] locale ,float os_version);

	public static native void releaseJNI();
	
	public static native void onPauseJNI();
	public static native void onResumeJNI();

	private static native boolean updateJNI();
	
	private static native void updateCameraBufJNI(byte[] imgbuf);

	private static native void drawJNI();
	
	
	public static native int getARSizeWJNI();
	public static native int getARSizeHJNI();
	public static native int getPreviewTypeJNI();
	public static native boolean getInitQaRConfigJNI();
	public static native int getCameraFormatJNI();

	public static native void calcCameraScaleSizeJNI(int target_w,int target_h ,int camera_w,int camera_h);
	public static native int getCameraSizeWJNI();
	public static native int getCameraSizeHJNI();
	public static native int getImageFolderSizeWJNI();
	public static native int getAREngineTypeJNI();
	public static native double getFontScaleJNI();
	public static native double getImageGroupScaleJNI();
	public static native double getCameraFovJNI();
	public static native void setYUYVJNI(boolean value);

	
	public static native int getCESStateJNI();
	public static native void setCESStateJNI(int value);
	private static native boolean getRemoveStartUpViewJNI();
	
	public static native void touchesBeganJNI(double x,double y);
	public static native void touchesMovedJNI(double x,double y);
	public static native void touchesEndedJNI(double x,double y);
	
	public static native void touchesBeganBackJNI();
	public static native void touchesEndedBackJNI();
	
	private static native boolean getLoadContentsJNI();
	
	public static native boolean getExitAppliEnableJNI();
	public static native boolean getAbortAppliJNI();
	
	public static native boolean getDebugSettingsSupportedJNI();
	public static native boolean getImageMovieSupportedJNI();
	public static native boolean getDESIGN100OperateJNI();
	
	public static native String	getLoaclizationStringJNI(char[] szKey);
	
	public static native String	getWebURLJNI();
	public static native boolean getWebBrowserEnableJNI();
	public static native void	setWebBrowserEnableJNI(boolean value);
	public static native int		getAlertNoJNI();
	public static native void	setAlertNoJNI(int value);

	public static native void retryHttpConnectJNI();
	
	public static native int getLocalDialogRequestJNI();
	public static native int getLocalDialogTypeJNI(int dlgNo);
	public static native String getLocalDialogSubjectJNI(int dlgNo);
	public static native String getLocalDialogBodyJNI(int dlgNo);
	public static native byte[] getLocalDialogSubjectBytesJNI(int dlgNo);
	public static native byte[] getLocalDialogBodyBytesJNI(int dlgNo);
	public static native void setLocalDialogResultJNI(int dlgNo, int btnNo);

	public static native boolean getLocalDialogSJISJNI(int dlgNo);
	
	public static native void setCameraRollBmpJNI(int[] bmpData, int W, int H);
	public static native boolean getCameraRollRequestJNI();
	public static native void setCameraRollRequestJNI(boolean value);
	public static native void setCameraRollResultJNI(boolean value);
	
	public static native String getInputTextStringJNI();
	public static native void setInputTextStringJNI(String text);
	public static native int getInputTextRequestJNI();
	public static native void setInputTextRequestJNI(int request);
	public static native void setInputTextResultJNI(boolean value);
	
	/**
	 * Private natives such as this one can be reached only through their wrappers.
	 */
	private static native boolean setRealScreenSizeAndInitJNI(int eEngineType
															 ,int ScreenW
															 ,int ScreenH
															 ,float iDisplayDPI);
	
	private static native void setAudioTempPathJNI(java.lang.String path);
		
	public static native String	getMALErrorCodeJNI();
	
	//====================================================

	public static native void IAPsetCanMakePurchaseJNI(boolean value);

	//====================================================

	//スタートアップ
	public static native boolean IAPgetStartUpJNI();
	public static native void IAPsetStartUpJNI(boolean value);



	//====================================================

	//トランザクション
	public static native boolean IAPgetPaymentFinishJNI();
	public static native void IAPsetPaymentFinishJNI(boolean value);
	
	public static native boolean IAPresetPaymentFlagsJNI();
	public static native void IAPsetPaymentFlagsJNI(boolean value);
	
	public static native String IAPgetReceiptJNI();
	public static native void IAPsetReceiptJNI(java.lang.String value);
	
	public static native String IAPgetPurchaseDateJNI();
	public static native void IAPsetPurchaseDateJNI(java.lang.String value);
	
	public static native boolean IAPgetPaymentErrorJNI();
	public static native void IAPsetPaymentErrorJNI(boolean value);
	
	public static native boolean IAPgetUserCancelJNI();
	public static native void IAPsetUserCancelJNI(boolean value);
	

	
	//====================================================
	//プロダクト
	public static native boolean IAPgetProductFinishJNI();
	
	public static native void IAPsetProductFinishJNI(boolean value);
	
	public static native boolean IAPgetProductErrorJNI();
	
	public static native void IAPsetProductErrorJNI(boolean value);
	
	
	public static native String IAPgetPurchasePriceJNI();
	
	public static native void IAPsetPurchasePriceJNI(java.lang.String value);
	
	public static native String IAPgetSignatureJNI();

	public static native void IAPsetSignatureJNI(java.lang.String value);

	public static native String IAPgetChecksumJNI();
	
	public static native void IAPsetChecksumJNI(java.lang.String value);

	
	public static native String IAPgetProductIDJNI();
	
	public static native void IAPsetProductIDJNI(java.lang.String value);
	
	//====================================================

	
	public static native boolean IAPgetRequestProductJNI();
	
	public static native void IAPsetRequestProductJNI(boolean value);
	
	
	public static native boolean IAPgetRequestPurchaseJNI();
	
	public static native void IAPsetRequestPurchaseJNI(boolean value);
	
	public static native boolean IAPgetReservedPurchaseJNI();
	
	public static native void IAPreservePurchaseJNI(boolean value);
	
	public static native boolean IAPgetReceivingPurchaseJNI();

	//====================================================
	
	public static native void PMonRequestPermissionsResultJNI(int requestCode, boolean bPermission);
}
