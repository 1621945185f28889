/*
 * Bridges native code to a single D100WebBrowser view through JNI. Native code first calls init,
 * then the N2J setters, which only store settings in fields. N2Jshow then builds a new browser on
 * the UI thread and applies those settings before loading the URL. Browser events come back
 * through mCB and are forwarded to the native methods declared here. Each method that posts to the
 * UI thread uses mAct, so init must run first.
 */
package com.BelvaRex.fw_module.web;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.BelvaRex.fw_common.base.D100DBG;

import java.util.Vector;

public class D100WebViewManagerN2J {


	static String TAG = "D100WebViewManagerN2J(Java)";
	private static D100DBG d100dbg = new D100DBG("D100", "D100WebViewManagerN2J");	
	/**
	 * The one browser currently owned; it is created, replaced and cleared only inside UI-thread
	 * runnables or callbacks, and is null when none exists.
	 */
	D100WebBrowser mBrowser = null;
	Activity mAct = null;
	ViewGroup mParentView = null;
	int mWidth = 0;
	int mHeight = 0;
	/**
	 * This field and those below it reach a browser only when N2Jshow builds one; changing them
	 * while a browser is open does not affect it, except for the cache mode through
	 * N2JsetCacheMode.
	 */
	boolean mDetectLoadingURL = false;
	boolean mSetActionSheetMailDefaultBodyWithPageTitle = true;
	String mActionSheetMailDefaultTitle = null;
	String[] mImagePaths = null;
	String[] mType1ImagePaths = null;
	String mIndicatorPath = null;
	int mIndicatorType = 0;
	String mPostStr = null;
	boolean mWebViewUseCache = false;
	/**
	 * Created on the first accepted host and kept across N2Jrelease; duplicate hosts are stored
	 * again, and each entry is replayed into every new browser.
	 */
	protected Vector<String> mSSLTrustedHostList = null;	
	
	/**
	 * Stores the activity, parent and size used by later N2Jshow calls, then calls the native
	 * initJNI.
	 */
	public void init(Activity act, ViewGroup parentView , int width, int height) {
		mAct = act;
		mParentView = parentView;
		mWidth = width;
		mHeight = height;
		initJNI();
	}

	public void N2JdetectLoadingURL(boolean flag) {
		mDetectLoadingURL = flag;
	}

	public void N2JsetActionSheetMailDefaultBodyWithPageTitle(boolean flag) {
		mSetActionSheetMailDefaultBodyWithPageTitle = flag;
	}

	public void N2JsetActionSheetMailDefaultTitle(String title) {
		mActionSheetMailDefaultTitle = title;
	}

	public void N2JsetImagePathsForTypeA(String[] imagePaths) {
		mImagePaths = imagePaths;
	}

	public void N2JsetImagePathsForTypeB(String[] imagePaths) {
		mType1ImagePaths = imagePaths;
	}

	public void N2JsetImageForIndicator(String imagePath) {
		mIndicatorPath = imagePath;
	}

	public void N2JsetIndicatorType(int type) {
		mIndicatorType = type;
	}

	/**
	 * An empty string clears the post data.
	 * @param postSt
	 */
	public void N2JsetPostData(String postSt) {
		// A null argument falls through to the else branch and also leaves mPostStr null.
		if ("".equals(postSt)) {
			mPostStr = null;
		} else {
			mPostStr = postSt;
		}
	}

	public void N2JaddSSLTrustedHost(String host) {
		// Only the empty string is filtered, so a null host is stored and later passed to the
		// browser.
		if (!"".equals(host)) {
			if(mSSLTrustedHostList == null){
				mSSLTrustedHostList = new Vector<String>();
			}
			mSSLTrustedHostList.addElement(host);
		}
	}

	/**
	 * Replaces any open browser with a new one configured from the stored settings and loads the URL.
	 * @param urlStr
	 */
	public void N2Jshow(final String urlStr) {
		// Checked on the calling thread; the view work is posted to the UI thread because it
		// creates and attaches views.
		if (mParentView == null) {
			d100dbg.logW("::mParentView is null in show()");
			return;
		}
		mAct.runOnUiThread(new Runnable() {
			public void run() {	
				// The previous browser is closed and its callback detached so that its later
				// events no longer reach mCB, which acts on whatever mBrowser holds.
				if (mBrowser != null) {
					mBrowser.close();
					mBrowser.setCallBack(null);
					mBrowser = null;
				}
				mBrowser = new D100WebBrowser(mAct, mParentView, mWidth, mHeight);
				mParentView.addView(mBrowser);
				mBrowser.setCallBack(mCB);
				// All stored settings are applied before show(urlStr), so the first load already
				// uses them; optional values left null keep the browser's own values.
				mBrowser.detectLoadingURL(mDetectLoadingURL);
				mBrowser.setActionSheetMailDefaultBodyWithPageTitle(mSetActionSheetMailDefaultBodyWithPageTitle);
				if (mActionSheetMailDefaultTitle != null) {
					mBrowser.setActionSheetMailDefaultTitle(mActionSheetMailDefaultTitle);
				}
				if (mImagePaths != null) {
					mBrowser.setImagePathsForTypeA(mImagePaths);
				}
				if (mType1ImagePaths != null) {
					mBrowser.setImagePathsForTypeB(mType1ImagePaths);
				}
				if (mIndicatorPath != null) {
					mBrowser.setImageForIndicator(mIndicatorPath);
				}
				mBrowser.setIndicatorType(mIndicatorType);
				if (mPostStr != null) {
					mBrowser.setPostData(mPostStr);
				}
				mBrowser.setCacheMode(mWebViewUseCache);
				if(mSSLTrustedHostList != null){
					for(String host : mSSLTrustedHostList){
						mBrowser.addSSLTrustedHost(host);
					}
				}
				mBrowser.show(urlStr);
			}
		});
	}

	/**
	 * Closes without detaching the callback or clearing mBrowser, unlike N2Jrelease.
	 */
	public void N2Jhide() {
		mAct.runOnUiThread(new Runnable() {
			public void run() {
				if (mBrowser != null) {
					mBrowser.close();
				}
			}
		});
	}

	public void N2JstopLoading() {
		mAct.runOnUiThread(new Runnable() {
			public void run() {
				if (mBrowser != null) {
					mBrowser.stopLoading();
				}
			}
		});
	}

	public void N2Jupdate() {
		mAct.runOnUiThread(new Runnable() {
			public void run() {
				if (mBrowser != null) {
					mBrowser.update();
				}
			}
		});
	}

	/**
	 * The browser teardown is posted to the UI thread, but the fields below are cleared at once on
	 * the calling thread; flags, indicator type, cache mode and SSL hosts are kept.
	 */
	public void N2Jrelease() {
		mAct.runOnUiThread(new Runnable() {
			public void run() {
				if (mBrowser != null) {
					mBrowser.close();
					mBrowser.setCallBack(null);
				}
				mBrowser = null;
			}
		});
		mActionSheetMailDefaultTitle = null;
		mImagePaths = null;
		mType1ImagePaths = null;
		mIndicatorPath = null;
		mPostStr = null;
	}

	/**
	 * Detaches the view from the current parent without calling close on it.
	 */
	public void N2JremoveFromParentView() {
		mAct.runOnUiThread(new Runnable() {
			public void run() {
				if (mBrowser != null) {
					mParentView.removeView(mBrowser);
					mBrowser.setCallBack(null);
					mBrowser = null;
				}
			}
		});
	}

	public void setParentView(ViewGroup parentView) {
		mParentView = parentView;
	}

	/**
	 * Stores the cache setting and applies it to the open browser, if any.
	 * @param isUse
	 */
	void N2JsetCacheMode(final boolean isUse) {
		// Stored synchronously so that the next N2Jshow applies it even if no browser is open now.
		mWebViewUseCache = isUse;
		mAct.runOnUiThread(new Runnable() {
			public void run() {
				if (mBrowser != null) {
					mBrowser.setCacheMode(isUse);
				}
			}
		});
	}

	public native void initJNI();

	/**
	 *  interface
	 */
	public native void webViewOnCloseJNI();
	public native void webViewOnActionMailURLJNI();
	public native void webViewOnActionOpenBrowserJNI();
	public native boolean webViewOnLoadingURLDetectionJNI(String urlStr);
	
	
	/**
	 * comment : for callBack.
	 */
	D100WebBrowser.D100WebBrowserCallBack mCB = new D100WebBrowser.D100WebBrowserCallBack(){
		@Override
		public void onClose(D100WebBrowser browser) {
			InputMethodManager imm;
			imm = (InputMethodManager)mAct.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard of the closing web view, then drops the browser reference
			// before notifying native code.
			imm.hideSoftInputFromWindow(mBrowser.getWebView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			mBrowser.setCallBack(null);
			mBrowser = null;
			webViewOnCloseJNI();
		}
		@Override
		public void onActionMailURL(D100WebBrowser browser) {
			webViewOnActionMailURLJNI();
		}
		@Override
		public void onActionOpenBrowser(D100WebBrowser browser) {
			webViewOnActionOpenBrowserJNI();
		}
		@Override
		public boolean onLoadingURLDetection(D100WebBrowser browser, String url) {
			// The native result is returned to the browser unchanged, so native code decides how a
			// detected URL is handled.
			return webViewOnLoadingURLDetectionJNI(url);
		}
	};


}
