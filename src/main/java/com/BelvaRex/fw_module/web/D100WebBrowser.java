/*
 * Builds a full-screen in-app web page viewer on top of a FrameLayout, skinned from bitmap assets.
 * It has a title bar with close and action buttons and a D100WebView. With image set A it also has
 * a toolbar with back, forward and reload. The caller constructs it, then sets the image paths,
 * indicator type, callback and any POST data or trusted SSL hosts. It then calls show(), which
 * builds the views for the chosen image set and starts loading. Load events return through the
 * inner D100WebViewCallBack_, which shares mPageLoading, mRetrying, mErrorCount and the retry and
 * error timestamps with two Handler-posted Runnables. Together they retry failures inside a
 * 4-second window, raise an alert after it, and delay hiding the indicator; close() detaches the
 * view and stops further calls out to the caller.
 */
package com.BelvaRex.fw_module.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.BelvaRex.fw_common.base.D100DBG;
import com.tallario.util.D100ActionSheetLayout;
import com.tallario.util.D100DisplayMetrics;
import com.tallario.util.D100ExtendableButton;
import com.tallario.util.D100Intent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Listeners and callbacks below check mClosed or _this before calling out, because Handler tasks
 * and web view callbacks can still arrive after close() has run.
 */
public class D100WebBrowser extends FrameLayout {

	private static String TAG = "D100WebBrowser";
	/**
	 * Shared static logger; the logE calls in the failure callbacks write whether or not mDebug is
	 * set.
	 */
	private static D100DBG d100dbg = new D100DBG("D100", TAG);
	/**
	 * Gates only the verbose logD/logW output; it changes no behaviour.
	 */
	protected boolean mDebug = false;

	public interface D100WebBrowserCallBack {
		/** Callback: 閉じる */
		public void onClose(D100WebBrowser webBrowser);
		/** Callback: URLをメールで開く */
		public void onActionMailURL(D100WebBrowser webBrowser);
		/** Callback: URLをブラウザで開く */
		public void onActionOpenBrowser(D100WebBrowser webBrowser);
		/** Callback: 遷移を検出する */
		public boolean onLoadingURLDetection(D100WebBrowser webBrowser, String urlStr);
	}

	/**
	 * Self-reference used by the anonymous listeners; close() sets it to null, so null here means
	 * the view has already been closed and detached.
	 */
	protected D100WebBrowser _this = null;
	protected ViewGroup _parentView = null;
	protected Activity _activity = null;
	/**
	 * Created in the constructor, so it is bound to the looper of the thread that builds the view;
	 * dialogs, retries and indicator steps posted here run on that thread.
	 */
	protected Handler mHandler = new Handler();

	/** レイアウトベース */
	protected TableLayout mBaseTableLayout = null;

	/** ナビゲーション・バーアイテム「Close」ボタン(※閉じるボタン) */
	protected Button mNavBarItem_closeButton = null;
	/**
	 * Normal close-button image; the touch listener swaps in the _rlov drawable on ACTION_DOWN and
	 * restores this one on UP or CANCEL.
	 */
	protected BitmapDrawable mNavBarItem_closeButton_bmpDrawable = null;
	protected BitmapDrawable mNavBarItem_closeButton_bmpDrawable_rlov = null;
	
	/** ナビゲーション・バーアイテム「Action」ボタン(※アクションシートを開くボタン) */
	protected Button mNavBarItem_actionButton = null;
	/**
	 * Same normal/pressed pair for the action button, swapped by its own touch listener.
	 */
	protected BitmapDrawable mNavBarItem_actionButton_bmpDrawable = null;
	protected BitmapDrawable mNavBarItem_actionButton_bmpDrawable_rlov = null;

	/** ナビゲーション・バーアイテム「Title」ラベル */
	protected TextView mTitleStringLabel = null;
	/** ナビゲーション・バーアイテム「URL」ラベル */
	protected TextView mUrlStringLabel = null;
	
	/** Webページのローディング中タイトル表示メッセージ */
	protected String mTitleLoadingMessage = "読み込み中...";

	/** Webページのローディング中URL表示メッセージ */
	protected String mURLLoadingMessage = "...";
	
	/** 最初に表示するURL */
	protected String mTopURL = null;

	/** Webページ(<webView>) */
	protected D100WebView mWebView = null;
	/** Webページ(<webView>)をロード中か */
	protected boolean mWebViewLoading = false;
	/**
	 * Kept so that a setCacheMode call made before show() is still applied when the web view is
	 * created.
	 */
	protected boolean mWebViewUseCache = false;
	

	/** ツールバー背景 */
	protected FrameLayout mToolBarBase = null;
	
	/** 「戻る」ボタン */
	protected Button mToolBarItem_goBackButton = null;
	/**
	 * Enabled and disabled (_dis) images; _mToolBarItem_goBackButton_setEnabled picks one to match
	 * the enabled flag.
	 */
	protected BitmapDrawable mToolBarItem_goBackButton_bmpDrawable = null;
	protected BitmapDrawable mToolBarItem_goBackButton_bmpDrawable_dis = null;
	
	/** 「進む」ボタン */
	protected Button mToolBarItem_goForwardButton = null;
	/**
	 * Enabled and disabled images for the forward button, swapped by
	 * _mToolBarItem_goForwardButton_setEnabled.
	 */
	protected BitmapDrawable mToolBarItem_goForwardButton_bmpDrawable = null;
	protected BitmapDrawable mToolBarItem_goForwardButton_bmpDrawable_dis = null;
	
	/** 「再読み込み」ボタン */
	protected Button mToolBarItem_reloadButton = null;
	/** ツールバーアイテムのrolloverエフェクト用ビュー */
	protected int mToolBarItem_rollover_effect_view_width = 0;
	/**
	 * Size of the shared press-effect image, set at the end of _initViewsImageType0 and read by
	 * _setRollover to centre the effect under the pressed button.
	 */
	protected int mToolBarItem_rollover_effect_view_height = 0;
	/**
	 * Recreated on each press by _setRollover and removed from mToolBarBase on release.
	 */
	protected ImageView mToolBarItem_rollover_effect_view = null;
	protected BitmapDrawable mToolBarItem_rollover_effect_view_bmpDrawable = null;

	/** 画像ファイルパス: 画像タイプ (0:タイプA, 1:タイプB) */
	protected int mImageType = 0;
	/**
	 * show() builds nothing unless this array has exactly mImagePathsNum entries; the initial 30
	 * is replaced by 29 or 4 when a path setter runs.
	 */
	protected String[] mImagePaths = null;
	protected int mImagePathsNum = 30;

	/** 画像ファイルパス: ローディング表示 */
	protected String mImageIndicatorFile = null;

	/** アクションシート */
	protected D100ActionSheetLayout mActionSheetLayout = null;
	protected D100ExtendableButton mActionSheet_CopyButton = null;
	protected D100ExtendableButton mActionSheet_MailButton = null;
	protected D100ExtendableButton mActionSheet_BrowserButton = null;
	protected D100ExtendableButton mActionSheet_CancelButton = null;

	/** コールバック */
	protected D100WebBrowserCallBack _cb = null;

	/** [アクションシート] メールのデフォルトタイトル */
	protected String mActionSheet_MailDefaultTitle = null;
	/** [アクションシート] メール本文にページタイトルを付けるか */
	protected boolean mActionSheet_MailDefaultBodyWithPageTitle = true;

	/* <<< INTERNAL INDICATOR>>> */
	/** ローディングアニメーション用ベースview */
	protected FrameLayout mLoadingIndicatorBaseView = null;

	/** ローディングアニメーション用 ImageView */
	protected ImageView mLoadingIndicatorImageView = null;

	/** ローディングアニメーション 前回時間 */
	protected double mLoadingIndicatorTimeNanoSec = 0;

	/* <<< END OF INTERNAL INDICATOR>>> */

	/** ローディング状態フラグ */
	protected boolean mPageLoading = false;
	/**
	 * True while an automatic or dialog-driven retry is running; onLoadStarted then leaves
	 * mRetryTime alone, so the retry window stays measured from the first attempt.
	 */
	protected boolean mRetrying = false;
	/**
	 * Start of the current 4-second retry window; set by _show, by a non-retry onLoadStarted and
	 * by the dialog's YES button.
	 */
	protected long mRetryTime;
	/**
	 * Set by the dialog's YES button; it makes stopLoadingAnimationTask keep the indicator up
	 * until 4 s have passed since the retry or the last error.
	 */
	protected boolean mRetryingAfterDialog = false;
	/**
	 * URL of the last failed load; the automatic retry reloads it.
	 */
	protected String mFailingURL = null;
	/**
	 * Set on the first failure and cleared only by _show; once set, onLoadFinished takes its error
	 * branch for the rest of that page session.
	 */
	protected boolean mErrorOccurs = false;
	/**
	 * Incremented per failure and decremented per onLoadFinished; stopLoadingAnimationTask hides
	 * the indicator only when it is back to 0.
	 */
	protected int mErrorCount = 0;
	/**
	 * Time of the last failure, used as a second cut-off in stopLoadingAnimationTask.
	 */
	protected long mErrorTime = 0;

	/** アラートダイアログ([No]で画面クローズ) */
	protected AlertDialog.Builder mAlertDialogBuilder = null;
	/**
	 * Separate builder for certificate failures; its only button clears the dialog state and
	 * neither retries nor closes.
	 */
	protected AlertDialog.Builder mAlertDialogBuilderForSSL = null;
	protected AlertDialog mAlertDialog = null;
	/**
	 * Keeps a second failure from posting another dialog while one is pending or showing.
	 */
	protected boolean mAlertDialogShown = false;

	/** POST でロードURLをセットする場合に使用 */
	protected String mRequestPostString = null;

	/** ロードURLの検出を行うか */
	protected boolean mLoadingURLDetection = false;

	/** 「クローズ」（close()実行済みフラグ） */
	protected boolean mClosed = true;

	/** SSLを信頼するホストのリスト */
	protected Vector<String> mSSLTrustedHostList = null;

	/**
	 * Receives load events from the D100WebView built in either _initViews method and drives the
	 * indicator, retry and alert state held in the outer fields.
	 */
	class D100WebViewCallBack_ implements D100WebView.D100WebViewCallBack {
		/** Callback: ロード開始 */
		public void onLoadStarted(D100WebView webview, String currentUrl) {
			if (mDebug) d100dbg.logD("::onLoadStarted : Loading START");
			
			// Only a fresh load restarts the retry window. For example, with a start at t=0 ms and
			// retries at 1300 and 2600 ms, mRetryTime stays at 0.
			if (mRetrying == false) {
				if (mPageLoading != true) {
					// The guard keeps repeated start events from restarting the overlay;
					// startLoadingAnimation shows the overlay only if initLoadingAnimation built
					// it.
					mPageLoading = true;
					startLoadingAnimation();
				}
				// When a load is a retry, this timestamp is not refreshed, so repeated failures
				// eventually pass the 4000 ms check in onLoadFailed.
				mRetryTime = System.currentTimeMillis();
				if (mDebug) d100dbg.logW("::onLoadStarted : mRetryTime = " + mRetryTime);
			}
		}
		/** Callback: ロード終了 */
		public void onLoadFinished(D100WebView webview, String currentUrl) {
			// Only image type 0 creates the title labels and the back/forward buttons; type 1
			// leaves them null, so this block must stay guarded.
			if (mImageType == 0) {
				String _title = mWebView.getPageTitle();
				String _url = mWebView.getPageURL();
				if (mDebug) d100dbg.logD("::onLoadFinished : Loading DONE > Title='" + _title + "', URL='" + _url + "'");
				
				boolean canGoBack = mWebView.canGoBack();
				boolean canGoForward = mWebView.canGoForward();
				mTitleStringLabel.setText(_title);
				mUrlStringLabel.setText(_url);
				_mToolBarItem_goBackButton_setEnabled(canGoBack);
				_mToolBarItem_goForwardButton_setEnabled(canGoForward);
			}

			// 以下「stopLoadingAnimation」呼び出しの遅延処理
			if (mErrorOccurs == false) {

				// エラーがなければ1秒後に stopLoadingAnimationTask を呼ぶ
				if (mDebug) d100dbg.logD("::onLoadFinished : stopLoadingAnimation() call after 1000 ms");
				// mPageLoading is cleared before the delayed task. If another load starts within
				// the 1 s (a redirect, say), onLoadStarted sets it true again and the task leaves
				// the indicator up.
				mPageLoading = false;
				mHandler.postDelayed(stopLoadingAnimationTask, 1000);
			} else {
				// Failure trace: one failure gives mErrorCount 1, so the 4 s task is scheduled and
				// the count drops to 0 below. With two failures before a finish, the count only
				// drops to 1 and the next finish schedules the task.
				if (mErrorCount <= 1) {
					// 4.0秒後に呼ぶ処理の中で、stopLoadingAnimationするか判断
					if (mDebug) d100dbg.logD("::onLoadFinished : stopLoadingAnimation() call after 4000 ms (mErrorCount=" + mErrorCount + ")");
					mPageLoading = false;
					mRetrying = false;
					mHandler.postDelayed(stopLoadingAnimationTask, 4000);
				}
				// stopLoadingAnimationTask内では、mErrorCountをデクリメントしていないため、ここで行う
				if (mErrorCount > 0) mErrorCount--;
				if (mDebug) d100dbg.logD("::onLoadFinished : -> mErrorCount=" + mErrorCount);
			}

		}

		/** Callback: インターネット接続エラーなどに会ったとき */
		public void onLoadFailed(D100WebView webview, String failingUrl) {
			
			if (mDebug) d100dbg.logE("::onLoadFailed");

			// One-element array used as an out-parameter that hasError fills with the error text.
			String[] errStrs = new String[1];
			if (mWebView.hasError(errStrs)) {
				d100dbg.logE("::onLoadFailed -> Error: " + errStrs[0]);
				mErrorOccurs = true;
				// The count feeds the onLoadFinished and stopLoadingAnimationTask logic;
				// mFailingURL is what the retry reloads.
				mErrorCount++;
				mFailingURL = failingUrl;
				// Cleared so the next hasError call reports only a new failure.
				mWebView.clearError();

				long _ctime = System.currentTimeMillis();
				mErrorTime = _ctime;

				if (mDebug) d100dbg.logW("::onLoadFailed() ErrorCount=" + mErrorCount + " currenttime=" + _ctime + ", mRetryTime=" + mRetryTime + " : _ctime - mRetryTime = " + (_ctime - mRetryTime));

				// Retry window: with mRetryTime at 0, a failure at 1500 ms retries after 1 s, and
				// a failure at 4200 ms raises the alert instead.
				if (_ctime - mRetryTime > 4000) {
					// mRetryTimeから4秒以上経過していればダイアログを表示
					if (mDebug) d100dbg.logW("::onLoadFailed -> show alert");
					// Both failure callbacks lock this inner callback object. With
					// mAlertDialogShown, this means only one alert is queued at a time. The flag
					// is reset by the YES button, the SSL dialog's OK or close().
					synchronized(this) {
						// Loading is stopped before the dialog is queued, so the alert is not
						// shown over a page that is still loading.
						mWebView.stopLoading();

						// No dialog is queued once close() has run, because the builder's context
						// and this view may already be gone.
						if (!mClosed && mAlertDialogShown != true) {
							mAlertDialogShown = true;
							mHandler.post(new Runnable(){
								public void run() { // (注意)これは Handler に渡される
									// Stored so close() can dismiss it; it runs later on the
									// Handler's thread, not inside the lock.
									mAlertDialog = mAlertDialogBuilder.show();
								}
							});
						}
					}
				} else {
					// リトライ
					mRetrying = true;

					// Setting mPageLoading here makes startIndicator in startLoadTask a no-op and
					// stops stopLoadingAnimationTask from hiding the indicator during the retry.
					mPageLoading = true;
					if (mDebug) d100dbg.logW("::onLoadFailed -> retry '" + mFailingURL + "'");
					// POST data is kept only when the failing URL is the one passed to show(); for
					// any other URL it is cleared before the retry.
					if (!TextUtils.equals(mTopURL, mFailingURL)) {
						// エラーになったURLが、先頭のURLと異なる場合はPOSTデータを消す
						mWebView.setPostData(null);
					}
					mWebView.setURL(mFailingURL);
					// Marks the next load as a retry for the web view before startLoadTask calls
					// load().
					mWebView.setRetry();

					// リロード呼び出しを1000 ms遅らせる
					if (mClosed == false) //D100WebBrowserが閉じている場合は何もしない
						mHandler.postDelayed(startLoadTask, 1000);
				}
			}
		}

		/** CallBack: URL検出を行う */
		public boolean onLoadingURLDetection(D100WebView webview, String urlStr) {
			if (mDebug) d100dbg.logD("::onLoadingURLDetection url=" + urlStr);
			// Forwards to the caller only while open, with a callback set and detection enabled
			// via detectLoadingURL; otherwise it answers true.
			return (mClosed == false && _this != null && _this._cb != null && _this.mLoadingURLDetection ? _this._cb.onLoadingURLDetection(_this, urlStr) : true);
		}

		/** Callback: SSLエラーのとき */
		public void onLoadFailedForSSL(D100WebView webview, String failingUrl) {
			if (mDebug) d100dbg.logE("::onLoadFailedForSSL");

			String[] errStrs = new String[1];
			// Certificate failures skip the retry window and do not touch mErrorCount or
			// mErrorOccurs, so they do not affect the indicator bookkeeping.
			if (mWebView.hasError(errStrs)) {
				d100dbg.logE("::onLoadFailedForSSL -> Error: " + errStrs[0]);
				mFailingURL = failingUrl;
				mWebView.clearError();

				// リトライはしないですぐにアラートダイアログを出す
				if (mDebug) d100dbg.logW("::onLoadFailedForSSL -> show alert");
				synchronized(this) {
					// Same single-dialog guard as the network path, sharing the mAlertDialogShown
					// flag.
					mWebView.stopLoading();

					if (!mClosed && mAlertDialogShown != true) {
						mAlertDialogShown = true;
						mHandler.post(new Runnable(){
							public void run() { // (注意)これは Handler に渡される
								// Shows the certificate alert; its OK button only resets the
								// dialog state.
								mAlertDialog = mAlertDialogBuilderForSSL.show();
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Posted with a delay by onLoadFinished. It hides the indicator only if no load has started
	 * since, no failures are outstanding and any dialog retry has run long enough.
	 */
	private final Runnable stopLoadingAnimationTask = new Runnable(){
		public void run() { // (注意)これは Handler に渡される
			if (mDebug) {
				d100dbg.logW("::stopLoadingAnimationTask() "
						+ "mPageLoading=" + (mPageLoading ? "YES" : "NO") + ", "
						+ "mErrorCount=" + mErrorCount + ", "
						+ "mRetryingAfterDialog=" + (mRetryingAfterDialog ? "YES" : "NO")
						);
			}
			// Both conditions are read at run time, not at scheduling time, so events during the
			// delay can cancel the stop.
			if (mPageLoading == false && mErrorCount == 0) {
				boolean _stop = true;
				// After a dialog retry, the indicator stays up within 4 s of both the retry and
				// the last error. For example, a retry at t=0 and an error at t=3000 give a task
				// at t=3500 that leaves it up.
				if (mRetryingAfterDialog != false) {
					long _ctime = System.currentTimeMillis();
					if (mDebug) d100dbg.logW("::stopLoadingAnimationTask() currenttime=" + _ctime + ", mRetryTime=" + mRetryTime + " : _ctime - mRetryTime = " + (_ctime - mRetryTime));
					// This branch also clears mRetryingAfterDialog, so later tasks go back to the
					// plain check.
					if (_ctime - mRetryTime > 4000) { //mRetryTimeからの経過時間が4秒より大きいときは止める
						_stop = true;
						mRetryingAfterDialog = false;
					} else if (_ctime - mErrorTime > 4000) { //mErrorTimeからの経過時間が4秒より大きいときも止める
						if (mDebug) {
							d100dbg.logW("::stopLoadingAnimationTask() currenttime=" + _ctime + ", mErrorTime=" + mErrorTime + " : _ctime - mErrorTime = " + (_ctime - mErrorTime));
						}
						_stop = true;
						mRetryingAfterDialog = false;
					} else {
						_stop = false;
					}
				}
				if (_stop != false) {
					// The same type switch as startIndicator: 1 hides the overlay, 2 stops the web
					// view's own indicator, and other values do nothing.
					switch (mImageIndicatorType) {
					case 1: // 外部インジケータ
						stopLoadingAnimation();
						break;
					case 2: // WebView内部インジケータ
						mWebView.stopIndicator();
						break;
					default:
						break;
					}
				}
			}
		}
	};

	/**
	 * Posted 1 s after a failure inside the retry window; close() removes it from the Handler.
	 */
	private final Runnable startLoadTask = new Runnable(){
		public void run() {
			mWebView.load();
			// After an automatic retry mPageLoading is already true, so this call changes nothing
			// there.
			startIndicator();
		}
	};

	// -------------------------------------------------------------------------
	// <<< constructor >>>
	// -------------------------------------------------------------------------
	/** コンストラクター。
	 *  @param parentView: このビューを載せる親ビュー
	 *  @param width: 幅
	 *  @param height: 高さ
	 */
	public D100WebBrowser(Activity activity, ViewGroup parentView, int width,
			int height) {
		// Builds only the empty base table and the alert builders; the bars, web view and
		// indicator are created by show() after the image paths are set.
		super(activity);

		_parentView = parentView;
		_this = this;
		_activity = activity;
		_width = width;
		_height = height;
		// Display metrics convert points to pixels for every size computed in the _initViews
		// methods.
		_metrics = new D100DisplayMetrics(activity);
		_screenDPI = _metrics.getDensityDPI();

		mRequestPostString = null;

		// The field's initial true holds only until here; the view counts as open from
		// construction until close().
		mClosed = false;
		mWebViewUseCache = false;


		// Fills this FrameLayout; the bar and web view rows are added to it later, and the action
		// sheet and overlay are added on top of it.
		mBaseTableLayout = new TableLayout(activity);
		mBaseTableLayout.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mBaseTableLayout);

		// Needs _activity, which was assigned above.
		_initAlert();
	}

	/**
	 * Type A needs 29 paths: indices 0-11 for the bars and buttons and 12-28 for the action sheet.
	 */
	public void setImagePathsForTypeA(String[] imagePaths) {
		mImageType = 0;
		mImagePaths = imagePaths;
		mImagePathsNum = 29;
	}
	/**
	 * Type B needs 4 paths: indices 0-3 for the bar background, the close button pair and the
	 * title logo.
	 */
	public void setImagePathsForTypeB(String[] imagePaths) {
		mImageType = 1;
		mImagePaths = imagePaths;
		mImagePathsNum = 4;
	}

	/** ローディング表示イメージファイルをセット
	 * @param imagePaths: イメージファイルのパス
	 */
	public void setImageForIndicator(String imagePaths) {
		mImageIndicatorFile = imagePaths;
	}


	/** コールバックをセット */
	public void setCallBack(D100WebBrowserCallBack cb) {
		_cb = cb;
	}

	/** [アクションシート] メールのデフォルトタイトルを設定する */
	public void setActionSheetMailDefaultTitle(String title) {
		mActionSheet_MailDefaultTitle = title;
	}

	/** [アクションシート] メール画面を開いたときに、本文テキストを「ページタイトル付きURLとする」のか「URLだけにする」のかを指定 */
	public void setActionSheetMailDefaultBodyWithPageTitle(boolean flag) {
		mActionSheet_MailDefaultBodyWithPageTitle = flag;
	}

	/** 設定したイメージを使用して描画を行う
	 * 
	 * @param urlStr: 表示するURL
	 */
	public void show(String urlStr) {
		// A missing array or a wrong count makes show() a silent no-op; nothing is built or
		// loaded.
		if (mImagePaths != null &&
				mImagePaths.length == mImagePathsNum) {
			if (mImageType == 0) {
				_initViewsImageType0();
			} else if (mImageType == 1) {
				_initViewsImageType1();
			}
			// Reopens the view for callbacks before loading starts.
			mClosed = false;
			_show(urlStr);
		}
	}

	/** SSLを信頼するホストを追加する
	 * @param host
	 */
	public void addSSLTrustedHost(String host) {
		// Null hosts are ignored and duplicates are appended again; the list is handed to the web
		// view only in _show, so hosts must be added before show().
		if (host != null) {
			if (mSSLTrustedHostList == null) {
				mSSLTrustedHostList = new Vector<String>();
			}
			mSSLTrustedHostList.addElement(host);
		}
	}

	/** Viewのキャッシュモードを変更する */
	void setCacheMode(boolean isUse) {
		// Stored for web views created later and applied at once if one exists.
		mWebViewUseCache = isUse;

		if (mWebView != null) {
			mWebView.setCacheMode(isUse);
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// backキーのイベントをキャッチしてバックキー処理を行う
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// A BACK key-down is always consumed and handled by backKeyPressed; all other events,
			// including BACK key-up, go to the default dispatch.
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				backKeyPressed();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/** ツールバーアイテムのロールオーバーエフェクトのON/OFF
	 * @param targetView: ターゲットのView
	 * @param flag: ロールオーバーのON/OFFの設定 (true:ON, false:OFF)
	 */
	private void _setRollover(View targetView, boolean flag) {
		// Centring trace: with an effect width of 60 and a button at left 80 and width 80, the
		// centre is 120 and the left margin is 90.
		if (flag != false) {
			//ロールオーバーON
			//中心を合わせるために、viewの幅の半分ひく
			int viewHalfW = mToolBarItem_rollover_effect_view_width / 2;
			int btnW = targetView.getWidth();
			int btnC = targetView.getLeft()	+ (btnW / 2);
			int leftMargin = btnC - viewHalfW;

			FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);

			frameLayout.width = mToolBarItem_rollover_effect_view_width;
			frameLayout.height = mToolBarItem_rollover_effect_view_height;
			frameLayout.leftMargin = leftMargin;
			frameLayout.gravity = Gravity.LEFT;

			// A new ImageView is made on each press and added over the toolbar; the release branch
			// removes this most recent one.
			mToolBarItem_rollover_effect_view = new ImageView(_activity);
			mToolBarItem_rollover_effect_view.setLayoutParams(frameLayout);
			_setDrawable(mToolBarItem_rollover_effect_view, mToolBarItem_rollover_effect_view_bmpDrawable);

			mToolBarBase.addView(mToolBarItem_rollover_effect_view);

		} else {
			//ロールオーバーOFF
			mToolBarBase.removeView(mToolBarItem_rollover_effect_view);
		}
	}




	/**
	 * Builds image set A: a 44-point title bar, then the web view filling the height between the
	 * bars, then a 44-point toolbar, then the action sheet and indicator overlay.
	 */
	private void _initViewsImageType0() {

		int screenW = _width;
		int screenH = _height;

		//※ナビ、ツールバーは高さ同サイズ指定
		int naviBar_height = (int)_metrics.getPixelForPoint(44.0f);
		// Both bars use the same height; the web view height below subtracts it twice.
		int toolBar_height = naviBar_height;
		

		FrameLayout naviBar = new FrameLayout(_activity);

		TableRow.LayoutParams layoutparams = new TableRow.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutparams.width = screenW;
		layoutparams.height = naviBar_height;
		// Table rows are added top to bottom, so the bar, web view and toolbar stack in the order
		// they are added.
		layoutparams.gravity = Gravity.TOP;
		naviBar.setLayoutParams(layoutparams);

		TableRow navBarTR = new TableRow(_activity);
		navBarTR.addView(naviBar);		
		mBaseTableLayout.addView(navBarTR);

		// The bar background is stretched to the full width and bar height regardless of the
		// image's own size.
		Bitmap bmp = _loadImageNamed(_activity, mImagePaths[0]);
		bmp = Bitmap.createScaledBitmap(bmp, screenW, naviBar_height, true);
		BitmapDrawable bmpDrawable = new BitmapDrawable(null, bmp);
		_setDrawable(naviBar, bmpDrawable);

		bmp = _loadImageNamed(_activity, mImagePaths[1]);
		mNavBarItem_closeButton_bmpDrawable = new BitmapDrawable(null, bmp);
		bmp = _loadImageNamed(_activity, mImagePaths[2]);
		mNavBarItem_closeButton_bmpDrawable_rlov = new BitmapDrawable(null, bmp);

		// Buttons are sized from half the image's pixel size, taken as points. For example, an
		// 88x60 image becomes 44x30 points, converted by _metrics.
		int btnWidth = (int)_metrics.getPixelForPoint(bmp.getWidth()/2);
		int btnHeight = (int)_metrics.getPixelForPoint(bmp.getHeight()/2);

		FrameLayout.LayoutParams frameLayoutPrams = 
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);

		//ボタンの位置をあわせる
		frameLayoutPrams.width = btnWidth;
		frameLayoutPrams.height = btnHeight;
		frameLayoutPrams.leftMargin = 5;
		frameLayoutPrams.rightMargin = 5;
		frameLayoutPrams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;

		mNavBarItem_closeButton = new Button(_activity);
		mNavBarItem_closeButton.setLayoutParams(frameLayoutPrams);
		_setDrawable(mNavBarItem_closeButton, mNavBarItem_closeButton_bmpDrawable);

		// Returning false lets the click listener still fire after the pressed image swap.
		mNavBarItem_closeButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					_setDrawable(mNavBarItem_closeButton, mNavBarItem_closeButton_bmpDrawable);
					break;
				case MotionEvent.ACTION_DOWN:
					_setDrawable(mNavBarItem_closeButton, mNavBarItem_closeButton_bmpDrawable_rlov);
					break;
				}
				return false;
			}
		});

		mNavBarItem_closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// The caller is told before close(), and only while still open, so a second tap
				// after closing does not notify it twice.
				if (mClosed == false && _cb != null)
					_cb.onClose(_this);

				if (_this != null)
					_this.close();
			}
		});
		naviBar.addView(mNavBarItem_closeButton);

		bmp = _loadImageNamed(_activity, mImagePaths[3]);
		mNavBarItem_actionButton_bmpDrawable = new BitmapDrawable(null, bmp);
		bmp = _loadImageNamed(_activity, mImagePaths[4]);
		mNavBarItem_actionButton_bmpDrawable_rlov = new BitmapDrawable(null, bmp);

		int _btnWidth = (int)_metrics.getPixelForPoint(bmp.getWidth()/2);
		int _btnHeight = (int)_metrics.getPixelForPoint(bmp.getHeight()/2);

		FrameLayout.LayoutParams frameLayoutPrams1 = 
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);

		//ボタンの位置をあわせる
		frameLayoutPrams1.width = _btnWidth;
		frameLayoutPrams1.height = _btnHeight;
		frameLayoutPrams1.leftMargin = 5;
		frameLayoutPrams1.rightMargin = 5;
		frameLayoutPrams1.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;

		mNavBarItem_actionButton = new Button(_activity);
		mNavBarItem_actionButton.setLayoutParams(frameLayoutPrams1);
		_setDrawable(mNavBarItem_actionButton, mNavBarItem_actionButton_bmpDrawable);

		mNavBarItem_actionButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					_setDrawable(mNavBarItem_actionButton, mNavBarItem_actionButton_bmpDrawable);
					break;
				case MotionEvent.ACTION_DOWN:
					_setDrawable(mNavBarItem_actionButton, mNavBarItem_actionButton_bmpDrawable_rlov);
					break;
				}
				return false;
			}
		});

		// Opens the sheet built by _makeActionSheet; its buttons hide it again.
		mNavBarItem_actionButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_showActionSheet();
			}
		});
		naviBar.addView(mNavBarItem_actionButton);


		/** ＞＞＞ [STATIC TEXT LABELS] */
		//Title component
		int labelWidth = screenW-btnWidth*2-30;
		
		
		FrameLayout.LayoutParams frameLayoutPrams2 = 
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
		
		// labelWidth is screenW minus two close-button widths and 30 px. For example, 720 wide
		// with a 60 px button gives 570, so the labels stay clear of both bar buttons.
		frameLayoutPrams2.width = labelWidth;
		// The title takes 60% of the bar height at the top and the URL label 30% at the bottom;
		// both are single-line and ellipsized.
		frameLayoutPrams2.height = (int)(naviBar_height * 0.6);
		frameLayoutPrams2.topMargin = 4;
		frameLayoutPrams2.leftMargin = 10;
		frameLayoutPrams2.rightMargin = 10;
		frameLayoutPrams2.bottomMargin = 2;
		frameLayoutPrams2.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
		
		
		mTitleStringLabel = new TextView(_activity);
		mTitleStringLabel.setLayoutParams(frameLayoutPrams2);

		naviBar.addView(mTitleStringLabel);
		
		// SINGLE LINE TITLE AND ELLIPSIZE STRATEGY
		mTitleStringLabel.setSingleLine();
		mTitleStringLabel.setEllipsize(TextUtils.TruncateAt.END);
		
		mTitleStringLabel.setGravity(Gravity.CENTER);
		mTitleStringLabel.setTextColor(Color.WHITE);
		mTitleStringLabel.setTextSize(18);
		// The placeholder texts stay until the first onLoadFinished fills in the real title and
		// URL.
		mTitleStringLabel.setText(mTitleLoadingMessage);


		//URL component
		FrameLayout.LayoutParams frameLayoutPrams3 = 
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
		
		frameLayoutPrams3.width = labelWidth;
		frameLayoutPrams3.height = (int)(naviBar_height * 0.3);
		frameLayoutPrams3.topMargin = 4;
		frameLayoutPrams3.leftMargin = 10;
		frameLayoutPrams3.rightMargin = 10;
		frameLayoutPrams3.bottomMargin = 2;
		frameLayoutPrams3.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
		
		mUrlStringLabel = new TextView(_activity);		
		
		mUrlStringLabel.setLayoutParams(frameLayoutPrams3);
		
		naviBar.addView(mUrlStringLabel);
		// SINGLE LINE TITLE AND ELLIPSIZE STRATEGY
		mUrlStringLabel.setSingleLine();
		mUrlStringLabel.setEllipsize(TextUtils.TruncateAt.END);

		mUrlStringLabel.setGravity(Gravity.CENTER);
		mUrlStringLabel.setTextColor(Color.WHITE);
		mUrlStringLabel.setTextSize(9);
		mUrlStringLabel.setText(mURLLoadingMessage);
		/**　<<< [STATIC TEXT LABELS] ＜＜＜ */


		/** >>>>> [WEB VIEW AND BACKGROUND] */
		// Web View
		
		TableRow.LayoutParams layoutparams1 = new TableRow.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutparams1.width = screenW;
		// For example, a 1280 px view height with 88 px bars leaves 1104 px for the web view.
		layoutparams1.height = screenH-naviBar_height-toolBar_height;
		layoutparams1.leftMargin = 0;
		layoutparams1.rightMargin = 0;

		
		
		mWebView = new D100WebView(_activity, _metrics);
		mWebView.setLayoutParams(layoutparams1);

		TableRow webViewTR = new TableRow(_activity);
		webViewTR.addView(mWebView);
		mBaseTableLayout.addView(webViewTR);

		mWebView.setScalePageToFit(true);
		// Each web view gets a fresh callback object, which is the lock used by the two failure
		// callbacks.
		mWebView.setCallBack(new D100WebViewCallBack_());
		
		// Applies any cache setting made before show().
		mWebView.setCacheMode(mWebViewUseCache);
		mWebViewLoading = false;

		// ＞＞＞ D100 TOOL BAR
		mToolBarBase = new FrameLayout(_activity);

		TableRow.LayoutParams layoutparams2 = new TableRow.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutparams2.width = screenW;
		layoutparams2.height = toolBar_height;
		layoutparams2.gravity = Gravity.LEFT;
		
		mToolBarBase.setLayoutParams(layoutparams2);		
		
		mBaseTableLayout.addView(mToolBarBase);

		// 背景をセット
		bmp = _loadImageNamed(_activity, mImagePaths[5]);
		// The toolbar background is stretched to the full width and toolbar height, like the title
		// bar.
		bmp = Bitmap.createScaledBitmap(bmp, screenW, toolBar_height, true);
		BitmapDrawable bmpDrawable1 = new BitmapDrawable(null, bmp);
		_setDrawable(mToolBarBase, bmpDrawable1);

		//--------------------------------------------------------------------------------------------

		//アイテム大きさ指定
		int d40 = (int)_metrics.getPixelForPoint(40.0f);
		int d20 = (int)_metrics.getPixelForPoint(20.0f);
		// Running right edge of the last placed button; each placement adds its margin and width.
		int btnRight = 0;

		//-- 「戻る」ボタン作成
		{
			bmp = _loadImageNamed(_activity, mImagePaths[6]);

			btnWidth = (int)_metrics.getPixelForPoint(bmp.getWidth()/2);
			btnHeight = (int)_metrics.getPixelForPoint(bmp.getHeight()/2);
			Bitmap btnBmp = Bitmap.createScaledBitmap(bmp, btnWidth, btnHeight, true);
			Bitmap.Config btnBmpCfg = btnBmp.getConfig();

			// d40幅のビットマップの中央にボタン画像を描く
			bmp = Bitmap.createBitmap(d40, btnHeight, btnBmpCfg);
			{
				Canvas canvas = new Canvas(bmp);
				// Centring trace: d40=80 and btnWidth=50 give dx=15 and a destination rect from 15
				// to 65. An image wider than d40 gives a negative dx and is cropped.
				int dx = (d40 - btnWidth)/2;
				canvas.drawBitmap(btnBmp, null, new Rect(dx, 0, d40-dx, btnHeight), null);
			}

			mToolBarItem_goBackButton_bmpDrawable = new BitmapDrawable(null, bmp);
		}
		// 「戻る」ボタン(活性時)作成END

		{
			bmp = _loadImageNamed(_activity, mImagePaths[7]);

			btnWidth = (int)_metrics.getPixelForPoint(bmp.getWidth()/2);
			btnHeight = (int)_metrics.getPixelForPoint(bmp.getHeight()/2);
			Bitmap btnBmp = Bitmap.createScaledBitmap(bmp, btnWidth, btnHeight, true);
			Bitmap.Config btnBmpCfg = btnBmp.getConfig();

			bmp = Bitmap.createBitmap(d40, btnHeight, btnBmpCfg);
			{
				Canvas canvas = new Canvas(bmp);
				int dx = (d40 - btnWidth)/2;
				canvas.drawBitmap(btnBmp, null, new Rect(dx, 0, d40-dx, btnHeight), null);
			}

			// The disabled image is built the same way so both states share one slot size.
			mToolBarItem_goBackButton_bmpDrawable_dis = new BitmapDrawable(null, bmp);
		}

		// LayoutをセットしてToolに追加
		FrameLayout.LayoutParams frameLayoutPrams4 = 
				new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		frameLayoutPrams4.width = d40;
		frameLayoutPrams4.height = btnHeight;
		// The back button starts one d40 slot in from the left edge.
		frameLayoutPrams4.leftMargin = btnRight + d40;
		// The right margin is the width left after the button, so the explicit width and left
		// margin fix the position.
		frameLayoutPrams4.rightMargin = screenW-(frameLayoutPrams4.leftMargin + frameLayoutPrams4.width);
		frameLayoutPrams4.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		btnRight = (frameLayoutPrams4.leftMargin + frameLayoutPrams4.width);

		// Both back drawables must exist before the disabled state is applied just below;
		// onLoadFinished updates the state from canGoBack.
		mToolBarItem_goBackButton = new Button(_activity);
		mToolBarItem_goBackButton.setLayoutParams(frameLayoutPrams4);

		// ボタン有効・無効の初期設定
		_mToolBarItem_goBackButton_setEnabled(false);

		mToolBarItem_goBackButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// The press effect is drawn over the toolbar, centred on the touched button.
					_setRollover(v, false);
					break;
				case MotionEvent.ACTION_DOWN:
					_setRollover(v, true);
					break;
				}
				return false;
			}
		});

		mToolBarItem_goBackButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The enabled state of the back and forward buttons catches up only when the next
				// onLoadFinished runs.
				mWebView.goBack();
			}
		});

		mToolBarBase.addView(mToolBarItem_goBackButton);
		//-- <<< 戻る

		//-- 「進む」ボタン作成
		{
			bmp = _loadImageNamed(_activity, mImagePaths[8]);
			btnWidth = (int)_metrics.getPixelForPoint(bmp.getWidth()/2);
			btnHeight = (int)_metrics.getPixelForPoint(bmp.getHeight()/2);
			Bitmap btnBmp = Bitmap.createScaledBitmap(bmp, btnWidth, btnHeight, true);
			Bitmap.Config btnBmpCfg = btnBmp.getConfig();

			bmp = Bitmap.createBitmap(d40, btnHeight, btnBmpCfg);
			{
				Canvas canvas = new Canvas(bmp);			
				int dx = (d40 - btnWidth)/2;
				canvas.drawBitmap(btnBmp, null, new Rect(dx, 0, d40-dx, btnHeight), null);
			}

			mToolBarItem_goForwardButton_bmpDrawable = new BitmapDrawable(null, bmp);
		}
		// 「進む」ボタン(活性時)作成END

		{
			bmp = _loadImageNamed(_activity, mImagePaths[9]);

			btnWidth = (int)_metrics.getPixelForPoint(bmp.getWidth()/2);
			btnHeight = (int)_metrics.getPixelForPoint(bmp.getHeight()/2);
			Bitmap btnBmp = Bitmap.createScaledBitmap(bmp, btnWidth, btnHeight, true);
			Bitmap.Config btnBmpCfg = btnBmp.getConfig();

			bmp = Bitmap.createBitmap(d40, btnHeight, btnBmpCfg);
			{
				Canvas canvas = new Canvas(bmp);
				int dx = (d40 - btnWidth)/2;
				canvas.drawBitmap(btnBmp, null, new Rect(dx, 0, d40-dx, btnHeight), null);
			}

			mToolBarItem_goForwardButton_bmpDrawable_dis = new BitmapDrawable(null, bmp);
		}

		// LayoutをセットしてToolに追加
		FrameLayout.LayoutParams frameLayoutPrams5 = 
				new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		frameLayoutPrams5.width = d40;
		frameLayoutPrams5.height = btnHeight;
		// Forward sits d20 after back's right edge.
		frameLayoutPrams5.leftMargin = btnRight + d20;
		frameLayoutPrams5.rightMargin = screenW-(frameLayoutPrams5.leftMargin + frameLayoutPrams5.width);
		frameLayoutPrams5.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		btnRight = (frameLayoutPrams5.leftMargin + frameLayoutPrams5.width);

		mToolBarItem_goForwardButton = new Button(_activity);
		mToolBarItem_goForwardButton.setLayoutParams(frameLayoutPrams5);

		// ボタン有効・無効の初期設定
		_mToolBarItem_goForwardButton_setEnabled(false);

		mToolBarItem_goForwardButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					_setRollover(v, false);
					break;
				case MotionEvent.ACTION_DOWN:
					_setRollover(v, true);
					break;
				}
				return false;
			}
		});

		mToolBarItem_goForwardButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mWebView.goForward();
			}
		});

		mToolBarBase.addView(mToolBarItem_goForwardButton);
		//-- <<< 進む

		// 「進む」ボタンと「再読み込み」ボタンの間の可変幅
		int _flexibleWidth = screenW - d40 - d40 - d20 - d40 - d40 - d40;

		//-- 「再読み込み」ボタン
		{
			// Layout trace with d40=80, d20=40 and width 720: back runs from 80 to 160, forward
			// from 200 to 280, and the flexible gap is 720-400-40=280.
			bmp = _loadImageNamed(_activity, mImagePaths[10]);

			btnWidth = (int)_metrics.getPixelForPoint(bmp.getWidth()/2);
			btnHeight = (int)_metrics.getPixelForPoint(bmp.getHeight()/2);
			Bitmap btnBmp = Bitmap.createScaledBitmap(bmp, btnWidth, btnHeight, true);
			Bitmap.Config btnBmpCfg = btnBmp.getConfig();

			bmp = Bitmap.createBitmap(d40, btnHeight, btnBmpCfg);
			{
				Canvas canvas = new Canvas(bmp);			
				int dx = (d40 - btnWidth)/2;
				canvas.drawBitmap(btnBmp, null, new Rect(dx, 0, d40-dx, btnHeight), null);
			}
		}

		BitmapDrawable bmpDrawable2 = new BitmapDrawable(null, bmp);
		FrameLayout.LayoutParams frameLayoutPrams6 = 
				new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		frameLayoutPrams6.width = d40;
		frameLayoutPrams6.height = btnHeight;
		// Continuing the trace, reload starts at 280+280=560 and ends at 640. In general it starts
		// at screenW-2·d40 and leaves one d40 slot at the right.
		frameLayoutPrams6.leftMargin = btnRight + _flexibleWidth;
		frameLayoutPrams6.rightMargin = screenW-(frameLayoutPrams6.leftMargin + frameLayoutPrams6.width);
		frameLayoutPrams6.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;

		btnRight = (frameLayoutPrams6.leftMargin + frameLayoutPrams6.width);

		mToolBarItem_reloadButton = new Button(_activity);
		mToolBarItem_reloadButton.setLayoutParams(frameLayoutPrams6);

		// ボタンは有効のままはじめる
		mToolBarItem_reloadButton.setEnabled(true);

		// Reload has one image and no disabled state; it stays enabled.
		_setDrawable(mToolBarItem_reloadButton, bmpDrawable2);

		mToolBarItem_reloadButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					_setRollover(v, false);
					break;
				case MotionEvent.ACTION_DOWN:
					_setRollover(v, true);
					break;
				}
				return false;
			}
		});		

		mToolBarItem_reloadButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Reload goes straight to the web view; onLoadStarted and onLoadFinished handle
				// its indicator like any other load.
				mWebView.reload();
			}
		});

		mToolBarBase.addView(mToolBarItem_reloadButton);

		//-- ツールバーアイテム共通のrolloverエフェクト画像
		bmp = _loadImageNamed(_activity, mImagePaths[11]);
		btnWidth = (int)_metrics.getPixelForPoint(bmp.getWidth()/2);
		btnHeight = (int)_metrics.getPixelForPoint(bmp.getHeight()/2);
		// The effect image is scaled once here; _setRollover reuses the same drawable for every
		// press.
		bmp = Bitmap.createScaledBitmap(bmp, btnWidth, btnHeight, true);
		mToolBarItem_rollover_effect_view_bmpDrawable = new BitmapDrawable(null, bmp);

		// Read by _setRollover. The action sheet and overlay built next are added to this
		// FrameLayout after the table, so they draw above it.
		mToolBarItem_rollover_effect_view_width = btnWidth;
		mToolBarItem_rollover_effect_view_height = btnHeight;

		//--------------------------------------------------------------------------------------------

		_makeActionSheet();

		//インターナルインジケータ処理
		initLoadingAnimation(naviBar_height);
	}

	// IMAGE TYPE:1のファイルパスを使う場合
	private void _initViewsImageType1() {

		// Builds image set B: a title bar with a close button and centred logo, and a web view
		// filling the rest. It has no toolbar and no action sheet.
		int screenW = _width;
		int screenH = _height;
		float basePxImageWidth = 1280f;
		float scale = _metrics.getPixelForPoint(1.0f);
		// The point scale cancels out, so sizes become pixel size × screenW / 1280. For example,
		// on a 720 px wide view a 128 px tall image gets 72 px.
		float ratio = screenW / (basePxImageWidth/scale);//幅1280pxの原稿に合わせる

		if (mDebug) d100dbg.logD(": _initViewsImageType1 scale=" + scale + ", ratio=" + ratio);

		FrameLayout naviBar = new FrameLayout(_activity);

		TableRow.LayoutParams layoutparams = new TableRow.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		Bitmap bmp = _loadImageNamed(_activity, mImagePaths[0]);

		float topbar_w = screenW;
		// Cast to int before being stored, so the bar height and the web view height below are
		// whole pixels.
		float topbar_h = (int)(bmp.getHeight()/scale*ratio);
		if (mDebug) d100dbg.logD(": _initViewsImageType1 topbar_w=" + topbar_w + ",topbar_h=" + topbar_h);

		layoutparams.width = (int)topbar_w;
		layoutparams.height = (int)topbar_h;
		layoutparams.gravity = Gravity.TOP;
		naviBar.setLayoutParams(layoutparams);

		TableRow navBarTR = new TableRow(_activity);
		navBarTR.addView(naviBar);		
		mBaseTableLayout.addView(navBarTR);

		// Scaled after the row is added; the background uses the same computed bar size.
		bmp = Bitmap.createScaledBitmap(bmp, (int)topbar_w, (int)topbar_h, true);
		BitmapDrawable bmpDrawable = new BitmapDrawable(null, bmp);
		_setDrawable(naviBar, bmpDrawable);

		//1. 閉じるボタン
		bmp = _loadImageNamed(_activity, mImagePaths[1]);
		mNavBarItem_closeButton_bmpDrawable = new BitmapDrawable(null, bmp);
		bmp = _loadImageNamed(_activity, mImagePaths[2]);
		mNavBarItem_closeButton_bmpDrawable_rlov = new BitmapDrawable(null, bmp);

		// Sized from the pressed image (path 2) with the same ratio; the normal image is drawn at
		// that size too.
		int btnWidth = (int)(bmp.getWidth()/scale*ratio);
		int btnHeight = (int)(bmp.getHeight()/scale*ratio);

		FrameLayout.LayoutParams frameLayoutPrams = 
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);

		//ボタンの位置をあわせる
		frameLayoutPrams.width = btnWidth; //scaling
		frameLayoutPrams.height = btnHeight; //scaling
		// 50/1280 of the width, so 720 wide gives a 28 px left margin.
		frameLayoutPrams.leftMargin = (int)(screenW * 0.0390625); //(50/1280)
		frameLayoutPrams.rightMargin = 0;
		frameLayoutPrams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;

		mNavBarItem_closeButton = new Button(_activity);
		mNavBarItem_closeButton.setLayoutParams(frameLayoutPrams);
		_setDrawable(mNavBarItem_closeButton, mNavBarItem_closeButton_bmpDrawable);

		mNavBarItem_closeButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					_setDrawable(mNavBarItem_closeButton, mNavBarItem_closeButton_bmpDrawable);
					break;
				case MotionEvent.ACTION_DOWN:
					_setDrawable(mNavBarItem_closeButton, mNavBarItem_closeButton_bmpDrawable_rlov);
					break;
				}
				return false;
			}
		});

		// Same close sequence as image type 0: the caller is notified while open, then close()
		// runs.
		mNavBarItem_closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mClosed == false && _cb != null)
					_cb.onClose(_this);

				if (_this != null)
					_this.close();
			}
		});
		naviBar.addView(mNavBarItem_closeButton);

		//2. タイトルロゴ
		bmp = _loadImageNamed(_activity, mImagePaths[3]);
		// The logo uses the same width ratio and is centred in the bar by the gravity below.
		float titlelogo_w = (int)((bmp.getWidth()/scale*ratio));
		float titlelogo_h = (int)((bmp.getHeight()/scale*ratio));

		if (mDebug) d100dbg.logD(": _initViewsImageType1 titlelogo_w=" + titlelogo_w + ",titlelogo_h=" + titlelogo_h);

		FrameLayout.LayoutParams frameLayoutPrams1 = 
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);

		frameLayoutPrams1.width = (int)titlelogo_w; //scaling
		frameLayoutPrams1.height = (int)titlelogo_h; //scaling
		frameLayoutPrams1.leftMargin = 0;
		frameLayoutPrams1.rightMargin = 0;
		frameLayoutPrams1.gravity = Gravity.CENTER;

		FrameLayout titleLogo = new FrameLayout(_activity);
		titleLogo.setLayoutParams(frameLayoutPrams1);
		bmp = Bitmap.createScaledBitmap(bmp, (int)titlelogo_w, (int)titlelogo_h, true);
		BitmapDrawable bmpDrawable1 = new BitmapDrawable(null, bmp);
		_setDrawable(titleLogo, bmpDrawable1);

		naviBar.addView(titleLogo);

		// Web View
		TableRow.LayoutParams layoutparams1 = new TableRow.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutparams1.width = screenW;
		// The web view takes the whole height under the bar because this layout has no toolbar.
		layoutparams1.height = (int)(screenH-topbar_h);
		layoutparams1.leftMargin = 0;
		layoutparams1.rightMargin = 0;

		mWebView = new D100WebView(_activity, _metrics);
		mWebView.setLayoutParams(layoutparams1);

		TableRow webViewTR = new TableRow(_activity);
		webViewTR.addView(mWebView);
		mBaseTableLayout.addView(webViewTR);

		mWebView.setScalePageToFit(true);
		mWebView.setCallBack(new D100WebViewCallBack_());

		mWebView.setCacheMode(mWebViewUseCache);

		mWebViewLoading = false;

		// The indicator overlay starts under the bar; this must run after the web view exists
		// because it configures it.
		initLoadingAnimation(topbar_h);
		
		
		// The arguments appear to be RGBA components from 0 to 1, which would make this opaque
		// black.
		mWebView.setBackGroundColor(0.0f, 0.0f, 0.0f, 1.0f);
		
	}

	/** アクションシートのセットアップ */
	private void _makeActionSheet() {
		
		//**背景イメージ準備 (高さのみ縮小)
		Bitmap bg = _loadImageNamed(_activity, mImagePaths[12]);
		
		// Only the height is scaled, to half the image's pixel height taken as points; the width
		// keeps its pixel size.
		int bgWidth = bg.getWidth();
		int bgHeight = (int)_metrics.getPixelForPoint(bg.getHeight()/2);

		bg = Bitmap.createScaledBitmap(bg, bgWidth, bgHeight, true);
		

		//** アクションシート
		mActionSheetLayout = new D100ActionSheetLayout(_activity);

		// 背景をセットする
		mActionSheetLayout.setExtendableBackGroundImage(bg);

		// Added after the table, so the sheet draws over the browser when shown.
		addView(mActionSheetLayout);

		//**エクステンダブルボタン画像準備
		Bitmap grayBtnLeftImg = _loadImageNamed(_activity, mImagePaths[13]);
		Bitmap grayBtnCenterImg = _loadImageNamed(_activity, mImagePaths[14]);
		Bitmap grayBtnRightImg = _loadImageNamed(_activity, mImagePaths[15]);
		Bitmap blackBtnLeftImg = _loadImageNamed(_activity, mImagePaths[16]);
		Bitmap blackBtnCenterImg = _loadImageNamed(_activity, mImagePaths[17]);
		Bitmap blackBtnRightImg = _loadImageNamed(_activity, mImagePaths[18]);
		Bitmap rlovLeftImg = _loadImageNamed(_activity, mImagePaths[19]);
		Bitmap rlovCenterImg = _loadImageNamed(_activity, mImagePaths[20]);
		Bitmap rlovRightImg = _loadImageNamed(_activity, mImagePaths[21]);
		Bitmap textCopyImg = _loadImageNamed(_activity, mImagePaths[22]);
		Bitmap textCopyImg_rlov = _loadImageNamed(_activity, mImagePaths[23]);
		Bitmap textMailImg = _loadImageNamed(_activity, mImagePaths[24]);
		Bitmap textMailImg_rlov = _loadImageNamed(_activity, mImagePaths[25]);
		Bitmap textBrowserImg = _loadImageNamed(_activity, mImagePaths[26]);
		Bitmap textBrowserImg_rlov = _loadImageNamed(_activity, mImagePaths[27]);
		Bitmap textCancelImg = _loadImageNamed(_activity, mImagePaths[28]);


		// Every sheet button spans the view width minus 48 points, with height from half the
		// centre piece's pixel height taken as points.
		int btnWidth = _width - (int)_metrics.getPixelForPoint(48);
		int btnHeight = (int)_metrics.getPixelForPoint(grayBtnCenterImg.getHeight()/2);

		//**エクステンダブルボタン
		//[Copy URL Button]
		mActionSheet_CopyButton = new D100ExtendableButton(_activity);
		// Each button has three stretchable pieces plus a text image for its normal and pressed
		// states; the left, centre and right pieces are shared between buttons.
		mActionSheet_CopyButton.setButtonImages(D100ExtendableButton.ButtonState.NORMAL, 
				grayBtnLeftImg, grayBtnCenterImg, grayBtnRightImg,
				textCopyImg);

		mActionSheet_CopyButton.setButtonImages(D100ExtendableButton.ButtonState.ROLLOVER,
				rlovLeftImg, rlovCenterImg, rlovRightImg,
				textCopyImg_rlov);

		mActionSheet_CopyButton.setButtonWidth(btnWidth);
		mActionSheet_CopyButton.setButtonHeight(btnHeight);

		mActionSheet_CopyButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_actionSheet_exec_CopyURL();
			}
		});

		mActionSheetLayout.addButton(mActionSheet_CopyButton);

		//[Mail Button]
		mActionSheet_MailButton = new D100ExtendableButton(_activity);
		mActionSheet_MailButton.setButtonImages(D100ExtendableButton.ButtonState.NORMAL, 
				grayBtnLeftImg, grayBtnCenterImg, grayBtnRightImg,
				textMailImg);

		mActionSheet_MailButton.setButtonImages(D100ExtendableButton.ButtonState.ROLLOVER,
				rlovLeftImg, rlovCenterImg, rlovRightImg,
				textMailImg_rlov);

		mActionSheet_MailButton.setButtonWidth(btnWidth);
		mActionSheet_MailButton.setButtonHeight(btnHeight);

		mActionSheet_MailButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_actionSheet_exec_MailURL();
			}
		});

		mActionSheetLayout.addButton(mActionSheet_MailButton);

		//[Browser Button]
		mActionSheet_BrowserButton = new D100ExtendableButton(_activity);
		mActionSheet_BrowserButton.setButtonImages(D100ExtendableButton.ButtonState.NORMAL, 
				grayBtnLeftImg, grayBtnCenterImg, grayBtnRightImg,
				textBrowserImg);

		mActionSheet_BrowserButton.setButtonImages(D100ExtendableButton.ButtonState.ROLLOVER,
				rlovLeftImg, rlovCenterImg, rlovRightImg,
				textBrowserImg_rlov);

		mActionSheet_BrowserButton.setButtonWidth(btnWidth);
		mActionSheet_BrowserButton.setButtonHeight(btnHeight);

		mActionSheet_BrowserButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_actionSheet_exec_OpenURLWithSafari();
			}
		});

		mActionSheetLayout.addButton(mActionSheet_BrowserButton);

		//[Cancel]
		mActionSheet_CancelButton = new D100ExtendableButton(_activity);
		mActionSheet_CancelButton.setButtonImages(D100ExtendableButton.ButtonState.NORMAL, 
				blackBtnLeftImg, blackBtnCenterImg, blackBtnRightImg,
				textCancelImg);

		// Cancel keeps the same text image when pressed; only its background pieces change.
		mActionSheet_CancelButton.setButtonImages(D100ExtendableButton.ButtonState.ROLLOVER,
				rlovLeftImg, rlovCenterImg, rlovRightImg,
				textCancelImg);

		mActionSheet_CancelButton.setButtonWidth(btnWidth);
		mActionSheet_CancelButton.setButtonHeight(btnHeight);

		mActionSheet_CancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mActionSheetLayout.hide();
			}
		});

		mActionSheetLayout.addButton(mActionSheet_CancelButton);

		// Cancel is the fourth button added, so index 3.
		mActionSheetLayout.setIndexForCancel(3);
	}

	/** internal indicator セットアップ用 */
	private void initLoadingAnimation(float top) {

		// Set only when the overlay must be built: type 1 with an indicator image set. Type 1
		// without an image gets no overlay and no web view indicator.
		boolean _do = false;

		// mImageIndicatorType is read here while the views are built, so setIndicatorType must be
		// called before show().
		switch (mImageIndicatorType) {
		case 1: // 外部インジケータ
			if (mImageIndicatorFile != null) { //インジケータファイルが設定されている場合だけ実装する
				mWebView.useLoadingIndicator(false);
				_do = true;
			}
			break;
		case 2: // WebView内部インジケータ
			// Type 2 hands the indicator to the web view and builds no overlay.
			mWebView.useLoadingIndicator(true);
			break;
		default:
			mWebView.useLoadingIndicator(false);
			break;
		}

		if (_do != false) {

			float basePxImageWidth = 1280f;
			float scale = _metrics.getPixelForPoint(1.0f);
			float ratio = _width / (basePxImageWidth/scale);//幅1280pxの原稿に合わせる
			if (mDebug) d100dbg.logD(": initLoadingAnimation scale=" + scale + ", ratio=" + ratio + ", top=" + top);

			FrameLayout.LayoutParams frameLayoutPrams = 
					new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);

			//top より下の画面全体を覆う
			frameLayoutPrams.width = _width;
			// The overlay covers everything below top, so the bar and its close button stay usable
			// while a page loads.
			frameLayoutPrams.height = _height - (int)top;
			frameLayoutPrams.topMargin = (int)top;
			frameLayoutPrams.bottomMargin = 0;
			frameLayoutPrams.leftMargin = 0;
			frameLayoutPrams.rightMargin = 0;
			frameLayoutPrams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;

			mLoadingIndicatorBaseView = new FrameLayout(_activity);
			mLoadingIndicatorBaseView.setLayoutParams(frameLayoutPrams);

			// Alpha 127 of 255 gives a half-transparent black dimming layer.
			mLoadingIndicatorBaseView.setBackgroundColor(Color.argb(127, 0, 0, 0));

			Bitmap bmp;
			bmp = _loadImageNamed(_activity, mImageIndicatorFile);

			// Uses the same width ratio as type B, so the spinner scales with the view width
			// whatever the image set.
			int imgWidth = (int)((double)bmp.getWidth()/scale*ratio);
			int imgHeight = (int)((double)bmp.getHeight()/scale*ratio);

			//回転の中心がずれないように偶数にする
			if (imgWidth % 2 == 1) imgWidth++;
			// Sizes are rounded up to even numbers, 37 to 38 for example, so the rotation centre
			// w/2, h/2 in update() is a whole pixel.
			if (imgHeight % 2 == 1) imgHeight++;

			frameLayoutPrams = 
					new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);

			frameLayoutPrams.width = imgWidth; //scaling
			frameLayoutPrams.height = imgHeight; //scaling

			// The margin is relative to the overlay, which starts at top. With a height of 1280,
			// top 72 and a 100 px image, the margin is 518, putting the spinner at 590, centred in
			// the whole view.
			frameLayoutPrams.topMargin = (_height - imgHeight)/2 - (int)top;			//Y position center
			frameLayoutPrams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;

			mLoadingIndicatorImageView = new ImageView(_activity);
			mLoadingIndicatorImageView.setLayoutParams(frameLayoutPrams);

			mLoadingIndicatorImageView.setImageBitmap(bmp);

			mLoadingIndicatorBaseView.addView(mLoadingIndicatorImageView);

			// Hidden until startLoadingAnimation makes it visible.
			mLoadingIndicatorBaseView.setVisibility(View.INVISIBLE);

			addView(mLoadingIndicatorBaseView);
		}

	}


	private void _show(String urlStr) {
		// Saved so the retry paths can tell whether a failing URL is the first page, the only one
		// that keeps its POST data.
		mTopURL = urlStr;

		mWebView.setURL(urlStr);
		// The trusted host list is passed as it stands, null if addSSLTrustedHost was never
		// called.
		mWebView.addSSLTrustedHost(mSSLTrustedHostList);


		// Null or empty POST data is not passed on.
		if (mRequestPostString != null && mRequestPostString.length() > 0) {
			mWebView.setPostData(mRequestPostString);
		}

		// Resets all retry and error state for the new page and opens a fresh 4-second retry
		// window.
		mRetrying = false;

		mRetryTime = System.currentTimeMillis();
		mFailingURL = null;
		mErrorOccurs = false;
		mErrorCount = 0;

		// A PDF URL is downloaded instead of loaded, so no indicator is started for it.
		boolean isPDF = mWebView.equalsExtention(urlStr, "pdf");

		if (isPDF == true) {
			// PDFの場合はダウンロードする
			mWebView.startDownload(urlStr);

			//不要なキーボードを隠すための処理
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
			// Hides any soft keyboard left open when the download starts.
			imm.hideSoftInputFromWindow(mWebView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
		} else {

			// The indicator starts before load() so mPageLoading is already true when
			// onLoadStarted arrives.
			startIndicator();
			mWebViewLoading = true;
			mWebView.load();

		}
	}

	private void _showActionSheet() {
		// Only image type 0 builds the sheet; the action button that calls this exists only there.
		mActionSheetLayout.show();
	}


	private void _mToolBarItem_goBackButton_setEnabled(boolean flag) {
		//ツールバーアイテム
		mToolBarItem_goBackButton.setEnabled(flag);

		// Enabled state and image change together so a disabled button never shows the active
		// icon.
		if (flag != false)
			_setDrawable(mToolBarItem_goBackButton, mToolBarItem_goBackButton_bmpDrawable);
		else
			_setDrawable(mToolBarItem_goBackButton, mToolBarItem_goBackButton_bmpDrawable_dis);
	}

	private void _mToolBarItem_goForwardButton_setEnabled(boolean flag) {
		//ツールバーアイテム
		mToolBarItem_goForwardButton.setEnabled(flag);

		if (flag != false)
			_setDrawable(mToolBarItem_goForwardButton, mToolBarItem_goForwardButton_bmpDrawable);
		else
			_setDrawable(mToolBarItem_goForwardButton, mToolBarItem_goForwardButton_bmpDrawable_dis);
	}

	private void _actionSheet_exec_MailURL() {

		// The sheet is hidden first, then the caller is notified, then the mail app opens.
		mActionSheetLayout.hide();

		if (mClosed == false && _cb != null)
			_cb.onActionMailURL(this);

		String url = mWebView.getPageURL();
		String title = mWebView.getPageTitle();
		// Empty recipient, so the user fills in the address.
		String toAddress = "";
		String subject;
		String text;

		// Without a default title, the subject is the page title in 「」 brackets.
		if (mActionSheet_MailDefaultTitle != null)
			subject = mActionSheet_MailDefaultTitle;
		else
			subject = "「" + title + "」";

		// With the flag set (the default), the body is the bracketed title, a newline, then the
		// URL; otherwise it is just the URL.
		if (mActionSheet_MailDefaultBodyWithPageTitle)
			text = String.format("「%s」\n%s", title, url);
		else
			text = url;

		D100Intent.openMailer(_activity, toAddress, subject, text, null, "");
	}

	private void _actionSheet_exec_OpenURLWithSafari() {
		// The URL is read before the sheet is hidden and the caller is notified; that value is
		// then opened by the external browser intent.
		String url = mWebView.getPageURL();

		mActionSheetLayout.hide();

		if (mClosed == false && _cb != null)
			_cb.onActionOpenBrowser(this);

		D100Intent.openBrowser(_activity, url, null, null);
	}


	private static Bitmap _loadImageNamed(Context context, String filepath)
	{
		// Returns null when the asset can't be read; the layout code uses the bitmaps directly, so
		// each configured path must name a decodable image in the app's assets.
		byte[] file = _loadResource(context, filepath);
		Bitmap bitmap = null;
		if (file!=null){
			InputStream is = new ByteArrayInputStream(file);
			bitmap = BitmapFactory.decodeStream(is);
		}
		return bitmap;
	}

	private static byte[] _loadResource(Context context, String filepath)
	{
		byte[] d100data = null;
		try {
			InputStream in = context.getAssets().open(filepath);
			// Reads the asset in one read sized by available().
			int length = in.available();
			byte[] data = new byte[length];
			in.read(data);
			in.close();
			d100data = data;
		} catch (Exception e) {
			d100dbg.logE("::loadResource " + filepath + " : FAIL. " + e.toString());
			// Any failure is logged and yields null rather than throwing.
			d100data = null;
		}
		return d100data;
	}

	private void startLoadingAnimation() {

		// Resets the step timer so update() waits a full step before the first rotation.
		mLoadingIndicatorTimeNanoSec = System.nanoTime();

		if (mLoadingIndicatorBaseView != null) {
			mLoadingIndicatorBaseView.setVisibility(View.VISIBLE);
		}
	}

	public void stopLoading() {
		// Stops the current web view load; it does not touch the indicator or the retry state.
		mWebView.stopLoading();
	}


	//Indicatorのstart (停止は stopLoadingAnimationTask で行う)
	private void startIndicator() {
		// mPageLoading doubles as the started flag, so repeated calls start the indicator only
		// once until stopLoadingAnimationTask runs.
		if (mPageLoading == false) {
			mPageLoading = true;
			switch (mImageIndicatorType) {
			case 1: // 外部インジケータ
				startLoadingAnimation();
				break;
			case 2: // WebView内部インジケータ
				mWebView.startIndicator();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Only hides the overlay; the loading and error flags are left to the callers.
	 */
	private void stopLoadingAnimation() {
		if (mLoadingIndicatorBaseView != null) {

			if (mDebug) d100dbg.logD("::stopLoadingAnimation() executed");
			mLoadingIndicatorBaseView.setVisibility(View.INVISIBLE);
		}
	}

	/** 通信エラー・セキュリティエラーのアラートダイアログを準備する */
	public void _initAlert() {
		// Both builders are created once per view; each failure calls show() on them again to make
		// a new dialog.
		mAlertDialogBuilder = new AlertDialog.Builder(_activity);
		// Not cancelable, so the dialog closes only through its buttons and the shown-flag reset
		// in them always runs.
		mAlertDialogBuilder.setCancelable(false);
		mAlertDialogBuilder.setTitle("\u901a\u4fe1\u30a8\u30e9\u30fc");
		mAlertDialogBuilder.setMessage("\u96fb\u6ce2\u72b6\u6cc1\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\n\u30ea\u30c8\u30e9\u30a4\u3057\u307e\u3059\u304b\uff1f");
		mAlertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// ロード中だったURLをリトライ
				String loadingURL = mWebView.getLoadingURL();
				if (mDebug) d100dbg.logW(":: Alert -> retry '" + loadingURL + "'");
				// A new retry window starts now; mRetrying keeps onLoadStarted from moving it, and
				// mRetryingAfterDialog holds the indicator in stopLoadingAnimationTask.
				mRetryingAfterDialog = true;
				mRetrying = true;
				mRetryTime = System.currentTimeMillis();
				mAlertDialog = null;
				mAlertDialogShown = false;
				// Same POST rule as the automatic retry: data survives only for the URL passed to
				// show().
				if (!TextUtils.equals(mTopURL, loadingURL)) {
					mWebView.setPostData(null);
				}
				mWebView.setURL(loadingURL);
				mWebView.setRetry();
				startIndicator();
				// Loads at once, unlike the automatic retry's 1 s delay.
				mWebView.load();
			}
		});
		mAlertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Refusing the retry closes the whole browser, telling the caller first if it is
				// still open.
				if (_this.mClosed == false && _this._cb != null)
					_this._cb.onClose(_this);

				if (_this != null)
					_this.close();
			}
		});

		mAlertDialogBuilderForSSL = new AlertDialog.Builder(_activity);
		mAlertDialogBuilderForSSL.setCancelable(false);
		mAlertDialogBuilderForSSL.setTitle("\u30bb\u30ad\u30e5\u30ea\u30c6\u30a3\u30a8\u30e9\u30fc");
		mAlertDialogBuilderForSSL.setMessage("\u3053\u306eWeb\u30b5\u30a4\u30c8\u306e\u30bb\u30ad\u30e5\u30ea\u30c6\u30a3\u8a3c\u660e\u66f8\u306b\u306f\n\u554f\u984c\u304c\u3042\u308a\u307e\u3059\u3002");
		mAlertDialogBuilderForSSL.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Clears the dialog state only; the page stays as it is and no retry follows.
				mAlertDialog = null;
				mAlertDialogShown = false;
			}
		});
	}

	/**
	 * Advances the spinner; the host must call this repeatedly, since nothing in this class
	 * schedules it.
	 */
	public void update() {
		if (mLoadingIndicatorBaseView != null && mLoadingIndicatorBaseView.getVisibility() == View.VISIBLE) {

			double time = System.nanoTime();

			// One step per 1/12 s, about 83 ms.
			double timerSeconds = 1.0 / 12.0;

			// Nanoseconds are divided by 10^9 to compare in seconds. Rotation advances only when
			// update() is called and at least one step has elapsed, so at most 12 steps of 30° a
			// second, one full turn.
			if ((time - mLoadingIndicatorTimeNanoSec)/(1000.0f*1000.0f*1000.0f) > timerSeconds) {
				mLoadingIndicatorTimeNanoSec = time;
				mHandler.post(new Runnable(){
					public void run() { // (注意)これは Handler に渡される

						//中心で30度回転する
						Matrix mtrx = mLoadingIndicatorImageView.getImageMatrix();
						int w = mLoadingIndicatorImageView.getWidth();
						int h = mLoadingIndicatorImageView.getHeight();
						// Rotates the matrix from getImageMatrix about the view centre, which the
						// even sizes from initLoadingAnimation keep on whole pixels.
						mtrx.postRotate(30, w/2, h/2);

						mLoadingIndicatorImageView.invalidate();
					}
				});
			}
		}
	}

	/**
	 * Back navigates the page history while possible; at the first page it closes the browser like
	 * the close button.
	 */
	private void backKeyPressed() {

		if (mWebView != null) {

			if (mWebView.canGoBack()) {
				mWebView.goBack();
			}
			else {
				if (_this.mClosed == false && _this._cb != null)
					_this._cb.onClose(_this);

				if (_this != null)
					_this.close();
			}
		}
	}

	/**
	 * Read only by _show, so it must be set before show(); the retry paths may clear it on the web
	 * view for other URLs.
	 */
	public void setPostData(String postSt) {
		mRequestPostString = postSt;
	}
	
	
	/** インジケータタイプ (1:外部インジケータ, 2:WebView内部インジケータ) */
	protected int mImageIndicatorType = 0;
	/**
	 * 1 uses the overlay, 2 uses the web view's indicator, and the default 0 shows no indicator;
	 * the value takes effect when the views are built in show().
	 */
	public void setIndicatorType(int type) {
		mImageIndicatorType = type;
		if (mDebug) d100dbg.logD("::setIndicatorType() mImageIndicatorType=" + mImageIndicatorType);
	}

	/** ロードURLの検出を行う場合はtrueにする。コールバックにより検出できる */
	public void detectLoadingURL(boolean flag) {
		// Consulted on each URL the web view reports; while false the inner callback answers true
		// without asking the caller.
		mLoadingURLDetection = flag;
	}

	/**
	 * Marks the view closed, drops pending retries and dialogs, and detaches it. After this, _this
	 * is null and the other entry points' guards skip their callbacks.
	 */
	public void close() {
		if (mDebug) d100dbg.logD(": close() called.");

		mClosed = true;
		mAlertDialogShown = false;
		// Only the retry task is removed; a pending stopLoadingAnimationTask can still run and
		// acts only on the detached views.
		mHandler.removeCallbacks(startLoadTask);

		if (mAlertDialog != null)
			mAlertDialog.dismiss();

		// The null check makes a second call a no-op for the view teardown.
		if (_this != null) {
			_this.removeAllViews();
			// Requires the parent given to the constructor; the view removes itself from it.
			_parentView.removeView(_this);
			_this = null;
		}
	}


	/**
	 * Set in the constructor and used for every point-to-pixel conversion and for the ratio in the
	 * type B and overlay layouts.
	 */
	protected D100DisplayMetrics _metrics;

	/**
	 * Width and height given to the constructor; they are the layout size, not read from the
	 * parent.
	 */
	protected int _width;
	protected int _height;
	protected float _screenDPI;

	@SuppressLint("NewApi")
	private void _setDrawable(View v, Drawable d) {
		// setBackground exists from API 16; older releases use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackground(d);
		} else {
			v.setBackgroundDrawable(d);
		}
	}

	/** [アクションシート] 「URLコピー」処理 */
	@SuppressLint("NewApi")
	private void _actionSheet_exec_CopyURL() {

		String url = mWebView.getPageURL();

		// From API 11 the content clipboard takes a ClipData; older releases use the text-only
		// clipboard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			ClipData.Item item = new ClipData.Item(url);

			String[] mimeType = new String[1];
			mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;

			// A plain-text clip labelled "text_data" holding the current page URL.
			ClipData cd = new ClipData(
					new ClipDescription("text_data", mimeType), 
					item); 

			ClipboardManager cm = (ClipboardManager)_activity.getSystemService(Context.CLIPBOARD_SERVICE);

			cm.setPrimaryClip(cd);
		} else {
			android.text.ClipboardManager cm = (android.text.ClipboardManager)_activity.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText( url );
		}
		// The sheet is hidden after the copy, and no caller callback is made for this action.
		mActionSheetLayout.hide();
	}

	/**
	 * Package-private accessor; it returns null until show() has built the views.
	 */
	View getWebView() { return mWebView; }

}
