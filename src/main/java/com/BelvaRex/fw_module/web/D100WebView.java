/*
 * A FrameLayout that hosts one WebView plus an optional loading overlay, and relays page events to
 * a single D100WebViewCallBack. The caller sets the top URL, and optionally POST data, trusted SSL
 * hosts and indicator use, then calls load(). The inner WebViewClient records each URL in
 * mLoadingURL and asks the callback through onLoadingURLDetection whether to act on link
 * navigation, page start, finish and error. It then updates mLoadingFlag and mError before
 * reporting start, finish or failure. Callbacks fire only while mClosed is false, which
 * construction sets and close() reverses. The overlay is a rounded translucent panel and a
 * ProgressBar stacked above the WebView and removed by stopIndicator.
 */
package com.BelvaRex.fw_module.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.BelvaRex.fw_common.base.D100DBG;
import com.tallario.util.D100DisplayMetrics;

import java.util.Vector;

public class D100WebView extends FrameLayout {
	private static D100DBG d100dbg = new D100DBG("D100", "D100WebView");

	// *************************************************
	// Data for WebView
	// *************************************************
	private final String TAG = "D100WebView";

	/**
	 * Set true by an accepted onPageStarted and false on finish, error or SSL failure; isLoading
	 * reads the WebView's progress instead of this flag.
	 */
	protected boolean mLoadingFlag;
	protected String mTopUrlStr;
	protected double mTimeout;
	protected String mPageTitle;
	protected String mPageURLStr;
	protected String mLoadingURL;
	protected String mError;

	/**
	 * Both overlay views exist only between _indicatorStart and _indicatorStop; _indicatorStart
	 * builds them only when mActivityIndicator is null.
	 */
	protected MyRoundCornerView mLoadingView;
	protected ProgressBar mActivityIndicator;
	protected WebView mWebView;
	protected WebSettings mWS;
	private final String CACHE_PATH = "D100WebView/Cache/";
	private final int CACHE_SIZE = 16 * 1024 * 1024; // 16Mbyte
	protected boolean mDebug = false;
	boolean mUseLoadingIndicator = false;
	/**
	 * Stops the overlay from being started twice: onPageStarted skips it while set, and
	 * stopIndicator tears down only while set.
	 */
	boolean mLoadingIndicatorStarted = false;

	protected D100DisplayMetrics mDisplayMetrics = null;
	protected D100WebViewCallBack mCB = null;
	/**
	 * Set by setRetry and cleared at the next accepted onPageStarted, which then neither shows the
	 * indicator nor calls onLoadStarted.
	 */
	protected boolean mRetrying = false;
	/**
	 * Starts true so no callback can fire during construction; _D100WebView sets it false, and
	 * once close() sets it true nothing in this class sets it back.
	 */
	protected boolean mClosed = true;
	protected Handler mHandler = new Handler();
	
	private _D100WebViewClient mWebViewClient = null;
	protected String mRequestPostString = null;
	/**
	 * Null means no host is exempt from SSL failure handling.
	 */
	protected Vector<String> mSSLTrustedHostList = null;
	
	/**
	 * Returning false from onLoadingURLDetection makes the client drop a start, finish or error
	 * event without touching state, and blocks an http, https or file link from loading.
	 */
	public static interface D100WebViewCallBack {
		public boolean onLoadingURLDetection(D100WebView web, String loadingURL);
		public void onLoadStarted(D100WebView web, String loadingURL);
		public void onLoadFinished(D100WebView web, String loadedURL);
		public void onLoadFailed(D100WebView web, String loadingURL);
		public void onLoadFailedForSSL(D100WebView web, String loadingURL);
	}

	public D100WebView(Context context, D100DisplayMetrics dpm) {
		super(context);
		_D100WebView(context, dpm);
	}

	/**
	 * ＵＲＬ設定
	 * @param urlStr
	 */
	public void setURL(String urlStr) {
		// Kept both for load() and in the client, where it becomes the message of the HTTP auth
		// dialog.
		mTopUrlStr = urlStr;
		mWebViewClient.setURL(mTopUrlStr);
	}
	
	public void setScalePageToFit(boolean flag) {
		mWS.setLoadWithOverviewMode(flag);
	}
	
	/**
	 * 背景色設定
	 * @param red
	 * @param green
	 * @param blue
	 * @param alpha
	 */
	public void setBackGroundColor(float red, float green, float blue,
			float alpha) {
		// Each component from 0 to 1 is scaled by 255 and truncated: red 1, green 0.5, blue 0,
		// alpha 0.5 give argb(127, 255, 127, 0). Values are not clamped here.
		mWebView.setBackgroundColor(Color.argb((int) (255 * alpha),
				(int) (255 * red), (int) (255 * green), (int) (255 * blue)));
	}

	/**
	 * タイムアウト設定
	 * @param time
	 */
	public void setTimeout(double time) {
		mTimeout = time;
	}

	/**
	 * インジケータ使用設定
	 * @param useFlag
	 */
	public void useLoadingIndicator(boolean useFlag) {
		mUseLoadingIndicator = useFlag;
	}

	/**
	 * ＵＲＬＬＯＡＤ
	 * 事前に mTopUrlStr に ＵＲＬをセットしておくこと
	 */
	public void load() {
		if (mDebug) d100dbg.logW("::load()");
		// POST data persists, so every later load() posts the same body until setPostData(null);
		// getBytes uses the platform default charset.
		if (mRequestPostString != null) {
			mWebView.postUrl(mTopUrlStr, mRequestPostString.getBytes());
		} else {
			mWebView.loadUrl(mTopUrlStr);
		}
		mWebView.requestFocus(View.FOCUS_DOWN);
	}

	/**
	 * リロード
	 */
	public void reload() {
		if (mDebug) d100dbg.logW("::reload()");
		mWebView.reload();
	}

	/**
	 * ローディング中かどうかを返す
	 * @return
	 */
	public boolean isLoading() {
		// Progress runs 0 to 100, so this is true until the WebView reports 100, e.g. 99 gives
		// true.
		return (mWebView.getProgress() < 100);
	}

	/**
	 * エラーチェック
	 * @param errStrs
	 * @return  エラーがあればtrue＋errStrs[0]にエラーメッセージ　無ければfalse
	 */
	public boolean hasError(String [] errStrs) {
		boolean ret = false;
		if(mDebug) d100dbg.logE("::hasError -> Error: " + mError);
		// mError is empty after clearError, _init and each accepted page start, so an empty string
		// means no error. errStrs gets the message in slot 0 only if it has a slot.
		if (mError != null && mError.length() > 0) {
			ret = true;
			if(errStrs != null && errStrs.length > 0) errStrs[0] = mError;
		}
		return ret;
	}

	/**
	 * エラーメッセージをクリア
	 */
	public void clearError() {
		mError = "";
	}

	/**
	 * ローディング停止
	 */
	public void stopLoading() {
		mWebView.stopLoading();
	}

	/**
	 * ＷＥＢＶＩＥＷで「進む」できるかを返す
	 * @return
	 */
	public boolean canGoForward() {
		return mWebView.canGoForward();
	}

	/**
	 * WEBVIEWで「進む」
	 */
	public void goForward() {
		mWebView.goForward();
	}

	/**
	 * ＷＥＢＶＩＥＷで「戻る」できるかを返す
	 * @return
	 */
	public boolean canGoBack() {
		return mWebView.canGoBack();
	}

	/**
	 * WEBVIEWで「戻る」
	 */
	public void goBack() {
		mWebView.goBack();
	}

	/**
	 * LoadingURLを返す
	 * @return
	 */
	public String getLoadingURL() {
		return mLoadingURL;
	}

	/**
	 * ページタイトルを返す
	 * @return
	 */
	public String getPageTitle() {
		return mWebView.getTitle();
	}

	/**
	 * 表示中のURLを返す
	 * @return
	 */
	public String getPageURL() {
		return mWebView.getUrl();
	}

	/**
	 * ページを最上部にスクロールさせる
	 */
	public void scrollToTop() {
		// Runs script in the current page rather than navigating; relies on JavaScript being
		// enabled in _D100WebView.
		mWebView.loadUrl("javascript:window.scrollTo(0,0)");
	}

	/**
	 * コールバック設定
	 * @param cb
	 */
	public void setCallBack(D100WebViewCallBack cb) {
		mCB = cb;
	}

	/**
	 * リトライ
	 */
	public void setRetry() {
		// Must be called before the load it applies to, since only the next accepted page start
		// consumes it.
		mRetrying = true;
	}

	/**
	 * POSTするとき用に postSt をセット
	 * @param postSt
	 */
	public void setPostData(String postSt) {
		mRequestPostString = postSt;
	}
	
	/**
	 * コール後のコールバックを無効にする
	 */
	public void close() {
		if(mDebug) d100dbg.logD(": close() called.");
		// After this, page events still update mLoadingURL, mLoadingFlag and mError, but no
		// callback fires.
		mClosed = true;
	}

	// *************************************************
	// Cacheモードを設定
	// *************************************************
	void setCacheMode(boolean isUse) {

		// The app cache lives under the app's cache directory plus CACHE_PATH. Both branches keep
		// LOAD_DEFAULT, so only the app cache is toggled.
		if (isUse) {
			mWS.setAppCacheEnabled(true);
			mWS.setCacheMode(WebSettings.LOAD_DEFAULT);
			mWS.setAppCacheMaxSize(CACHE_SIZE);
			mWS.setAppCachePath(getContext().getCacheDir().getAbsolutePath() + "/" + CACHE_PATH);
		} else {
			mWS.setAppCacheEnabled(false);
			mWS.setCacheMode(WebSettings.LOAD_DEFAULT);
		}
	}
	
	/**
	 * Indicator スタート
	 */
	public void startIndicator() {
		if(mDebug) d100dbg.logD("::startIndicator : -> _indicatorStart()");
		_indicatorStart(mWebView);
		// Setting the flag makes a later onPageStarted skip creating a second overlay.
		mLoadingIndicatorStarted = true;
	}
	
	/**
	 * Indicator ストップ
	 */
	public void stopIndicator() {
		// Neither page callback in this class removes the overlay; only this method does, and
		// repeat calls do nothing once the flag is cleared.
		if(mLoadingIndicatorStarted) {
			if(mDebug) d100dbg.logD("::stopIndicator : -> _indicatorStop()");
			_indicatorStop();
			mLoadingIndicatorStarted = false;
		}
	}

	/**
	 * URLからのダウンロード開始
	 * @param url
	 */
	public void startDownload(String url) {
		Uri uri = Uri.parse(url);
		DownloadManager mDownloadManager = (DownloadManager)getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		// Enqueues a system download that is listed in the downloads UI. The toast appears as soon
		// as the request is queued, before any transfer happens.
		DownloadManager.Request mRequest = new DownloadManager.Request(uri);
		mRequest.setVisibleInDownloadsUi(true);
		mDownloadManager.enqueue(mRequest);
		Toast.makeText(getContext(), "\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u3092\u958b\u59cb\u3057\u307e\u3059", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 拡張子が一致するかを検査する
	 * @param url
	 * @param targetExt
	 * @return
	 */
	public boolean equalsExtention(String url, String targetExt) {
		// The extension comes from the URL path with query and fragment ignored, and the
		// comparison is exact and case-sensitive: ".../doc.pdf?x=1" matches "pdf", while
		// ".../doc.PDF" does not.
		String extention = MimeTypeMap.getFileExtensionFromUrl(url);
		boolean ret = extention.equals(targetExt);
		return ret;
	}
	
	/**
	 * 特定のホストはSSLチェック時にOKになる
	 * 設定したホスト名と一致するホストのURLは
	 * SSL証明書なし（自己証明書）でもOKとなる
	 * @param hosts
	 */
	public void addSSLTrustedHost(Vector<String> hosts) {
		// Replaces any earlier list rather than adding to it. The vector itself is kept, so later
		// changes to it reach onReceivedSslError.
		mSSLTrustedHostList = hosts;
	}
	
	// *************************************************
	// WEBVIEW初期化
	// *************************************************
	protected void _init() {
		// Resets all per-load state, including mCB, so setCallBack only takes effect after
		// construction. It leaves mClosed alone and removes no views.
		mLoadingFlag = false;
		mTopUrlStr = null;
		mTimeout = 30;
		mPageTitle = "";
		mPageURLStr = "";
		mLoadingURL = "";
		mError = "";
		mLoadingView = null;
		mActivityIndicator = null;
		mUseLoadingIndicator = false;
		mLoadingIndicatorStarted = false;
		mRequestPostString = null;
		mRetrying =false;
		mSSLTrustedHostList = null;
		mCB = null;
	}

	// *************************************************
	// インジケータースタート（無ければ作成）
	// *************************************************
	protected void _indicatorStart(WebView view) {
		if(mDebug) d100dbg.logD("::_indicatorStart");
		// Sizes are recomputed on every call, even when the overlay already exists: a 200 by 80
		// panel and a 40 by 40 spinner, each passed through getPixelForPoint.
		int basew = (int)mDisplayMetrics.getPixelForPoint(200.0f);
		int baseh = (int)mDisplayMetrics.getPixelForPoint(80.0f);
		int aiw = (int)mDisplayMetrics.getPixelForPoint(40.0f);
		int aih = (int)mDisplayMetrics.getPixelForPoint(40.0f);
		// Both views are added after the WebView, so the FrameLayout draws them above it, panel
		// first and spinner on top.
		if (mActivityIndicator == null) {
			mLoadingView = new MyRoundCornerView(view.getContext());
			// Replaces the default colour that MyRoundCornerView's reset() sets.
			mLoadingView.setBackgroundColor(Color.argb(180, 30, 30, 30));
			LayoutParams layoutparams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutparams.width = basew;
			layoutparams.height = baseh;
			// CENTER_HORIZONTAL and CENTER_VERTICAL share no bits, so their sum equals
			// Gravity.CENTER.
			layoutparams.gravity = Gravity.CENTER_HORIZONTAL
					+ Gravity.CENTER_VERTICAL;
			mLoadingView.setLayoutParams(layoutparams);
	        addView(mLoadingView);
			
			mActivityIndicator = new ProgressBar(view.getContext());
			layoutparams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutparams.width = aiw;
			layoutparams.height = aih;
			layoutparams.gravity = Gravity.CENTER_HORIZONTAL
					+ Gravity.CENTER_VERTICAL;
			mActivityIndicator.setLayoutParams(layoutparams);
	        addView(mActivityIndicator);
		}
	}

	// *************************************************
	// インジケータ停止（あれば削除）
	// *************************************************
	protected void _indicatorStop() {
		if(mDebug) d100dbg.logD("::_indicatorStop");
		if(mLoadingView != null) {
			this.removeView(mLoadingView);
			mLoadingView = null;
		}
		if(mActivityIndicator != null) {
			this.removeView(mActivityIndicator);
			mActivityIndicator = null;
		}
	}

	// *************************************************
	// WEBVIEW作成
	// *************************************************
	@SuppressLint("SetJavaScriptEnabled")
	private void _D100WebView(Context context, D100DisplayMetrics dpm) {
		
		mDisplayMetrics = dpm;
		
		mWebView = new WebView(context);
		mWebView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		// The client is kept in a field so setURL can pass it the top URL later.
		mWebViewClient = new _D100WebViewClient(this);
		mWebView.setWebViewClient(mWebViewClient);
		
		mWebView.setWebChromeClient(new _D100WebChromeClient(this));
		mWS = mWebView.getSettings();
		mWS.setJavaScriptEnabled(true);
		mWS.setBuiltInZoomControls(true);
		mWS.setUseWideViewPort(true);
		mWS.setPluginState(PluginState.ON);
		mWS.setSaveFormData(true);
		mWS.setSavePassword(true);
		addView(mWebView);
		// mClosed is opened before _init, which does not touch it, so callbacks can fire once
		// setCallBack is called.
		mClosed = false;
		_init();
	}

	// *************************************************
	// ＷＥＢＣＬＩＥＮＴ
	// *************************************************
	private class _D100WebChromeClient extends WebChromeClient {
		/**
		 * Overrides no method, so chrome events get WebChromeClient's default handling.
		 */
		D100WebView _chparent = null;

		public _D100WebChromeClient(D100WebView parent) {
			_chparent = parent;
		}
	}

	// *************************************************
	// ＷＥＢＶＩＥＷ用クラス
	// *************************************************
	private class _D100WebViewClient extends WebViewClient {
		D100WebView _parent = null;
		/**
		 * Top URL from setURL, shown only as the auth dialog message.
		 */
		String mUrl;
		
		public _D100WebViewClient(D100WebView parent) {
			_parent = parent;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells the WebView not to load the URL itself; false lets it continue.
			boolean override = true;
			if(mDebug) d100dbg.logD("::shouldOverrideUrlLoading : url=" + url);
			mLoadingURL = url;
			boolean go = true;
			// The gate is asked for every URL, but its answer only matters for the file, http and
			// https branch.
			if(mCB != null && !mClosed) go = mCB.onLoadingURLDetection(_parent, mLoadingURL);
			// A pdf URL is handed to DownloadManager and override stays true, so the page does not
			// navigate whatever the callback returned.
			if(equalsExtention(mLoadingURL, "pdf")) {
				// PDFのときのみ、ダウンロード対象とする
				startDownload(mLoadingURL);
			}
			else if(url.startsWith("file:") || url.startsWith("http:") || url.startsWith("https:")) {
				if(go) override = false;
			}
			else {
				// Any other scheme is tried as an intent after stopping the current load.
				view.stopLoading();
				try {
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					// A page may only open what a browser link may: no named component or selector.
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					view.getContext().startActivity(intent);
				} catch (Exception e) {
					// A parse failure or no matching activity lands here; returning false lets the
					// WebView try the URL itself.
					e.printStackTrace();
					override = false;
				}
			}
			return override;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// mLoadingURL is updated even when the gate rejects the event.
			mLoadingURL = url;
			boolean go = true;
			if(mCB != null && !mClosed) go = mCB.onLoadingURLDetection(_parent, mLoadingURL);
			if(go) {
				super.onPageFinished(view, url);
				if(mDebug) d100dbg.logD("::onPageFinished : url=" + url);
				// Clears the loading flag but leaves the overlay up; the owner must call
				// stopIndicator.
				mLoadingFlag = false;
				if(mCB != null && !mClosed) mCB.onLoadFinished(_parent, url);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mLoadingURL = url;
			boolean go = true;
			if(mCB != null && !mClosed) go = mCB.onLoadingURLDetection(_parent, mLoadingURL);
			if(go) {
				super.onPageStarted(view, url, favicon);
				if(mDebug) d100dbg.logD("::onPageStarted : url=" + url + " mUseLoadingIndicator=" + (mUseLoadingIndicator?"YES":"NO") + " mRetrying=" + (mRetrying?"YES":"NO") + " mLoadingIndicatorStarted=" + (mLoadingIndicatorStarted?"YES":"NO"));
				mLoadingFlag = true;
				// A new accepted page start wipes any previous error, so hasError only reflects
				// the current load.
				mError = "";
				if (mUseLoadingIndicator && !mRetrying && !mLoadingIndicatorStarted) {
					if(mDebug) d100dbg.logD("::onPageStarted : -> _indicatorStart()");
					_indicatorStart(view);
					mLoadingIndicatorStarted = true;
				}
				if(mCB != null && !mClosed && !mRetrying) mCB.onLoadStarted(_parent, url);
				// setRetry covers only the retried load's start; later loads start as usual.
				mRetrying = false;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			mLoadingURL = failingUrl;
			boolean go = true;
			if(mCB != null && !mClosed) go = mCB.onLoadingURLDetection(_parent, mLoadingURL);
			if(go) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if(mDebug) d100dbg.logD("::onReceivedError : url=" + failingUrl);
				mLoadingFlag = false;
				// This description is what hasError hands back in errStrs[0].
				mError = description;
				if(mCB != null && !mClosed) mCB.onLoadFailed(_parent, failingUrl);
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			d100dbg.logE("::onReceivedSslError : error=" + error.toString());
			do {
				// do-while(false) lets each break skip straight to the failure handling below.
				if(mSSLTrustedHostList == null) break;
				String errorUrl = error.getUrl();
				if(errorUrl == null) break;
				String errorHost = Uri.parse(errorUrl).getHost();
				if(errorHost == null) break;
				for(String host :mSSLTrustedHostList) {
					// Exempt only when the host matches a trimmed entry ignoring case, the primary
					// error is SSL_UNTRUSTED, and no ID mismatch is present. For example, entry "
					// Example.com" admits a self-signed cert for example.com, but not one issued
					// for another name.
					if(host != null && errorHost.equalsIgnoreCase(host.trim())
							&& error.getPrimaryError() == SslError.SSL_UNTRUSTED && !error.hasError(SslError.SSL_IDMISMATCH)){
						// 指定したホストだけは自己証明書でもOKとする（名前の不一致は不可）
						handler.proceed();
						// Returning here leaves mError and mLoadingFlag untouched and sends no
						// callback.
						return;
					}
				}
			}while(false);
			// The default WebViewClient handling cancels the load.
			super.onReceivedSslError(view, handler, error);
			mLoadingFlag = false;
			mError = error.toString(); // 引数は、SSLエラーオブジェクトが渡されてくるようだ
			// Reports mLoadingURL, the last URL seen by the other callbacks, not error.getUrl().
			// onLoadingURLDetection is not consulted here.
			if(mCB != null && !mClosed) mCB.onLoadFailedForSSL(_parent, mLoadingURL);
		}
		
		@Override
	    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, final String host, String realm) {
			// Normalised so credential lookup and saving use an empty realm instead of null.
			if (realm == null) realm = "";
			String userName = null;
			String userPassword = null;

			// Stored credentials are reused only if the handler allows it and the WebView returns
			// exactly two strings, both non-null.
			if (handler.useHttpAuthUsernamePassword() && view != null) {
				String[] up = view.getHttpAuthUsernamePassword(host, realm);
				if (up != null && up.length == 2) {
					userName = up[0];
					userPassword = up[1];
				}
			}
			
			if(userName == null || userPassword == null) {
				final WebView webView = view;
				final String strHost = host;
				final String strRealm = ((realm == null) ? "" : realm);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				// Not cancelable, so the handler is resolved only by OK or Cancel.
				builder.setCancelable(false);
				builder.setTitle("\u8a8d\u8a3c\u304c\u5fc5\u8981\u3067\u3059");
				// Shows the top URL from setURL, not the host asking for credentials.
				String message = (mUrl == null) ? "" : mUrl;
				builder.setMessage(message);
				
				LinearLayout container = new LinearLayout(view.getContext());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				container.setOrientation(LinearLayout.VERTICAL);

				LinearLayout row = new LinearLayout(view.getContext());
				row.setOrientation(LinearLayout.HORIZONTAL);
				TextView tv = new TextView(view.getContext());
				tv.setEms(6);
				tv.setText("\u30e6\u30fc\u30b6\u30fc\u540d\uff1a");
				row.addView(tv);
				final EditText etUser = new EditText(view.getContext());
				row.addView(etUser, params);
				container.addView(row, params);

				row = new LinearLayout(view.getContext());
				row.setOrientation(LinearLayout.HORIZONTAL);
				TextView tv1 = new TextView(view.getContext());
				tv1.setEms(6);
				tv1.setText("\u30d1\u30b9\u30ef\u30fc\u30c9\uff1a");
				row.addView(tv1);
				final EditText etPW = new EditText(view.getContext());
				etPW.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				row.addView(etPW, params);
				container.addView(row);

				builder.setView(container);
				
				builder.setPositiveButton("OK",
			            new DialogInterface.OnClickListener() {
			        		final HttpAuthHandler authHandler = handler;
				            @Override
				            public void onClick(DialogInterface dialog, int whichButton) {
				                String userName = etUser.getText().toString();
				                String userPass = etPW.getText().toString();
				                // Saved before proceeding, so a later challenge for the same host
				                // and realm can skip the dialog when the handler allows stored
				                // credentials.
				                webView.setHttpAuthUsernamePassword(strHost, strRealm, userName, userPass);
				                authHandler.proceed(userName, userPass);
				                dialog.dismiss();
				            }
			        });
			        builder.setNegativeButton("Cancel",
			            new DialogInterface.OnClickListener() {
			        		final HttpAuthHandler authHandler = handler;
				            @Override
				            public void onClick(DialogInterface dialog, int whichButton) {
				                authHandler.cancel();
				                dialog.dismiss();
				            }
			        });
			        builder.show();
			}
			else {
				// Both stored values were present, so the request continues without prompting.
				handler.proceed(userName, userPassword);
			}
		}
	        
		
		public void setURL(String urlStr) {
			mUrl = urlStr;
		}
	}
	
	// *************************************************
	// 角が丸い四角
	// *************************************************
	private class MyRoundCornerView extends View {
		protected int radiusX = 0;
		protected int radiusY = 0;
		protected int bgColor = Color.WHITE;
		protected Paint _paint = null;
		protected RectF _rectF = null;

		public MyRoundCornerView(Context context) {
			super(context);
			_paint = new Paint();
			// Width and height are still 0 before layout; onDraw resets right and bottom on every
			// draw, so the rectangle follows the view's size.
			int w = this.getWidth();
			int h = this.getHeight();
			_rectF = new RectF(0, 0, w, h);
			reset();
		}

		public void reset() {
			this.radiusX = 10;
			this.radiusY = 10;
			// Default radii and colour; _indicatorStart overrides the colour right after
			// construction.
			this.bgColor = Color.argb(128, 50, 50, 50);
		}

		public void setRadius(int x, int y) {
			this.radiusX = x;
			this.radiusY = y;
		}

		public int[] getRadius() {
			int rxy[] = new int[2];
			rxy[0] = this.radiusX;
			rxy[1] = this.radiusY;
			return rxy;
		}

		/**
		 * Overrides View.setBackgroundColor: the colour is only kept for onDraw and no view
		 * background is set.
		 */
		public void setBackgroundColor(int color) {
			this.bgColor = color;
		}

		public int getBackGroundColor() {
			return this.bgColor;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			_paint.setColor(this.bgColor);
			_rectF.right = this.getWidth();
			_rectF.bottom = this.getHeight();
			// The rounded rectangle is painted before super.onDraw, filling the view's bounds with
			// radiusX and radiusY corners.
			canvas.drawRoundRect(_rectF, radiusX, radiusY, _paint);
			super.onDraw(canvas);
		}
	}

}
