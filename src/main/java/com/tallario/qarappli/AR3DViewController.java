/*
 * Runs the native AR engine held in QaRManagerJNI and stacks its views in this layout. init
 * creates the engine, opens the camera, then adds the camera preview, a translucent GL view and
 * the startup image, in that order. On the GL thread onDrawFrame updates and draws the engine,
 * then hands mCheckRequests to GLES2Static, which init gave a main-looper Handler. checkRequests
 * then polls the engine's request flags, serves each request, and writes the results back through
 * the engine's setters. The lifecycle calls pause and resume the engine, GL view and camera;
 * releaseStart followed by releaseViews tears everything down, and onRestart runs init again.
 */
package com.tallario.qarappli;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.BelvaRex.fw_module.web.D100WebViewManagerN2J;
import com.tallario.billing.D100InAppPurchase;
import com.tallario.util.D100CameraUtil;
import com.tallario.util.D100Intent;
import com.tallario.util.text.D100InputText;

import java.io.InputStream;
import java.nio.charset.Charset;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.ixvoNex.R;

/**
 * The AR screen: the camera preview under a translucent GL view that the native engine draws
 * into, with the startup view on top until the engine removes it. After each frame the engine's
 * requests are served on the main thread.
 */
public class AR3DViewController extends FrameLayout implements GLSurfaceView.Renderer
{
	private static String TAG = "AR3DViewController";
	/**
	 * Request code of the gallery pick; handleActivityResult uses it to tell gallery results from
	 * the ones it passes on to the purchase flow.
	 */
	private static final int REQUEST_CAMERA_ROLL = 1;

	private Activity mActivity;
	/**
	 * Screen size from the caller, used to size the engine, to choose the camera preview size, and
	 * for the text input and web view manager.
	 */
	private int mScreenW, mScreenH;

	private QaRManagerJNI mQaR = null;
	private Camera mCamera = null;
	private CameraPreviewSurfaceView mPreview = null;
	/**
	 * Cleared by each openCamera; checkRequests starts the preview only once the preview surface
	 * reports it is created, then sets this so it starts only once.
	 */
	private boolean mPreviewStarted = false;
	private GLSurfaceView mGLView = null;
	private ImageView mStartUpView = null;
	private D100InAppPurchase mIAP = null;
	private D100WebViewManagerN2J mWebViewManager = null;

	/**
	 * While true, onDrawFrame neither updates nor draws the engine; onResume does nothing unless
	 * this is set.
	 */
	private boolean mPause = false;
	/**
	 * Set by releaseStart: from then on mCheckRequests serves no requests, and onRestart rebuilds
	 * only while it is set.
	 */
	private boolean mReleaseStarted = false;
	/**
	 * True from the moment the gallery intent starts until handleActivityResult receives
	 * REQUEST_CAMERA_ROLL.
	 */
	private boolean mShowingGallery = false;
	/** Number of the local dialog on screen, 0 for none. */
	private int mLocalDialogNo = 0;
	/** Number of the alert on screen, 0 for none. */
	private int mAlertNo = 0;

	/**
	 * Only stores its arguments; the engine and views exist only after init, and until then mQaR
	 * is null, so onDrawFrame and onTouchEvent ignore their calls.
	 */
	public AR3DViewController(Activity activity, int screenW, int screenH)
	{
		super(activity);
		mActivity = activity;
		mScreenW = screenW;
		mScreenH = screenH;
	}

	/**
	 * Starts the engine and builds the views; onRestart calls it again after a release.
	 */
	public void init()
	{
		// The engine must exist and know the screen size before openCamera runs, because
		// openCamera calls calcCameraScaleSize on it.
		mQaR = new QaRManagerJNI(mActivity);
		mQaR.init(mActivity);
		mQaR.setRealScreenSizeAndInit(mQaR.getAREngineType(), mScreenW, mScreenH,
				mActivity.getResources().getDisplayMetrics().densityDpi);

		openCamera();
		// Read only after openCamera, so the engine has already had calcCameraScaleSize; on a
		// first init mPreview is still null here, so the camera goes in through the constructor.
		int previewW = mQaR.getCameraSizeW();
		int previewH = mQaR.getCameraSizeH();
		mPreview = new CameraPreviewSurfaceView(mActivity, mCamera, false, previewW, previewH);
		addView(mPreview, new FrameLayout.LayoutParams(previewW, previewH));

		// Set before the GL view renders, since each onDrawFrame hands mCheckRequests to
		// GLES2Static.
		GLES2Static.setHandler(new Handler(Looper.getMainLooper()));
		mGLView = new GLSurfaceView(mActivity);
		mGLView.setEGLContextClientVersion(2);
		// 8-bit RGBA with a 16-bit depth buffer, a translucent format and media-overlay Z order
		// put the GL surface over the camera surface, so the camera shows through the transparent
		// pixels.
		mGLView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		mGLView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		mGLView.setZOrderMediaOverlay(true);
		mGLView.setRenderer(this);
		GLES2Static.setView(mGLView);
		addView(mGLView);

		// Added last so it covers the other views until checkRequests removes it at the engine's
		// request.
		mStartUpView = new ImageView(mActivity);
		mStartUpView.setImageResource(R.drawable.startup);
		mStartUpView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(mStartUpView);

		mIAP = new D100InAppPurchase();
		mIAP.setUp(mActivity, "");

		mWebViewManager = new D100WebViewManagerN2J();
		// This layout is passed as the parent for the manager's views.
		mWebViewManager.init(mActivity, this, mScreenW, mScreenH);
	}

	/**
	 * Opens the back camera at the preview size nearest the screen, turned for portrait, and has
	 * the engine scale it to cover the screen; each preview frame goes to the engine.
	 */
	private void openCamera()
	{
		// Reset so checkRequests starts the preview again after each reopen.
		mPreviewStarted = false;
		mCamera = D100CameraUtil.getCameraInstance(0);
		// With no camera, mCamera stays null, so closeCamera and the preview start in
		// checkRequests both skip it.
		if (mCamera == null) {
			return;
		}
		// Width and height are swapped both ways: the screen goes to setPreviewSize as (H, W), and
		// its result goes to the engine as (size[1], size[0]).
		int[] size = D100CameraUtil.setPreviewSize(mCamera, mScreenH, mScreenW);
		mCamera.setDisplayOrientation(D100CameraUtil.getCameraDisplayOrientation(mActivity));
		mQaR.calcCameraScaleSize(mScreenW, mScreenH, size[1], size[0]);
		mCamera.setPreviewCallback(new Camera.PreviewCallback() {
			public void onPreviewFrame(byte[] data, Camera camera) {
				mQaR.updateCameraBuf(data);
			}
		});
		// Set when the camera is reopened after onPause, so the existing preview view gets the new
		// camera.
		if (mPreview != null) {
			mPreview.setCamera(mCamera);
		}
	}

	private void closeCamera()
	{
		// The preview is stopped before the camera is released; clearing mCamera lets onResume
		// know it must reopen it.
		if (mCamera != null) {
			mPreview.stopPreview();
			D100CameraUtil.releaseCamera(mCamera);
			mCamera = null;
		}
	}

	// ---------------------------------------------------------------- GLSurfaceView.Renderer

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	/**
	 * Both surface callbacks are empty because init already gave the engine its screen size.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		// Runs on the GL thread and skips frames while paused, before init and after releaseViews.
		if (mQaR == null || mPause) {
			return;
		}
		mQaR.update();
		mQaR.draw();
		// Requests are served once per drawn frame, away from the GL thread.
		GLES2Static.addRunnable(mCheckRequests);
	}

	private final Runnable mCheckRequests = new Runnable() {
		public void run() {
			// Checked again when the runnable runs, because releaseViews or releaseStart may have
			// happened after the frame posted it.
			if (mQaR != null && !mReleaseStarted) {
				checkRequests();
			}
		}
	};

	/**
	 * Serves what the engine asks of the Java side; each request is taken once.
	 */
	private void checkRequests()
	{
		// Waiting for getCreated means the preview starts only once its surface exists.
		if (!mPreviewStarted && mCamera != null && mPreview.getCreated()) {
			mPreview.startPreview();
			mPreviewStarted = true;
		}
		// Nulling the field means the startup view is removed only once, however long the engine
		// keeps the flag set.
		if (mStartUpView != null && mQaR.getRemoveStartUpView()) {
			removeView(mStartUpView);
			mStartUpView = null;
		}

		int dlgNo = mQaR.getLocalDialogRequest();
		// mLocalDialogNo stays set while a dialog is showing, so later frames that still return
		// the same request do not stack another dialog. For example, a request of 3 shows dialog 3
		// once, and the next one can show only after a button click sets it back to 0.
		if (dlgNo > 0 && mLocalDialogNo == 0) {
			showLocalDialog(dlgNo);
		}

		int maxLength = mQaR.getInputTextRequest();
		// A positive value is the maximum text length. It is cleared before the input opens so the
		// next frame does not open a second one. The callback stores the text before setting the
		// result flag.
		if (maxLength > 0) {
			mQaR.setInputTextRequest(0);
			D100InputText input = new D100InputText(mActivity, this, mScreenW, mScreenH,
					mQaR.getInputTextString(), maxLength);
			input.setCallBack(new D100InputText.D100InputTextCallBack() {
				public void onFinish(D100InputText pKeyboard) {
					mQaR.setInputTextString(pKeyboard.text);
					mQaR.setInputTextResult(true);
				}
			});
		}

		if (mQaR.getCameraRollRequest()) {
			// The flag is cleared first so the picker opens once; the outcome comes back through
			// handleActivityResult.
			mQaR.setCameraRollRequest(false);
			mShowingGallery = true;
			mActivity.startActivityForResult(
					new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
					REQUEST_CAMERA_ROLL);
		}

		if (mQaR.getWebBrowserEnable()) {
			D100Intent.openBrowser(mActivity, mQaR.getWebURL());
			mQaR.setWebBrowserEnable(false);
		}

		int alertNo = mQaR.getAlertNo();
		// Works like the local dialog: a new alert shows only while none is on screen, and either
		// button clears both numbers.
		if (alertNo != 0 && mAlertNo == 0) {
			showAlert(alertNo);
		}

		// finish is called on every pass while the engine keeps this flag set.
		if (mQaR.getAbortAppli()) {
			mActivity.finish();
		}

		// Runs on every pass, including passes with no request.
		checkPurchases();
	}

	private String localize(String key)
	{
		// The key goes to the engine as a char array; button labels and alert texts all come
		// through here.
		return mQaR.getLoaclizationString(key.toCharArray());
	}

	private void showLocalDialog(final int dlgNo)
	{
		String subject, body;
		// When the engine flags a dialog as Shift_JIS, its subject and body are decoded from raw
		// bytes; otherwise they arrive as Java strings.
		if (mQaR.getLocalDialogSJIS(dlgNo)) {
			Charset sjis = Charset.forName("Shift_JIS");
			subject = new String(mQaR.getLocalDialogSubjectBytes(dlgNo), sjis);
			body = new String(mQaR.getLocalDialogBodyBytes(dlgNo), sjis);
		} else {
			subject = mQaR.getLocalDialogSubject(dlgNo);
			body = mQaR.getLocalDialogBody(dlgNo);
		}
		// The button's index goes back: 0 for OK, 1 for Cancel.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mQaR.setLocalDialogResult(dlgNo, (which == DialogInterface.BUTTON_NEGATIVE) ? 1 : 0);
				mLocalDialogNo = 0;
			}
		};
		// Not cancelable, so only a button can close it, and its listener always resets
		// mLocalDialogNo and reports the result.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
				.setTitle(subject)
				.setMessage(body)
				.setCancelable(false)
				.setPositiveButton(localize("OK"), listener);
		// Type 2 adds a Cancel button; every other type has OK only.
		if (mQaR.getLocalDialogType(dlgNo) == 2) {
			builder.setNegativeButton(localize("Cancel"), listener);
		}
		// Set before show, so the next pass skips this request.
		mLocalDialogNo = dlgNo;
		builder.show();
	}

	private void showAlert(int alertNo)
	{
		// The message key is built from the number; alert 5, for example, reads "ALERT5".
		mAlertNo = alertNo;
		new AlertDialog.Builder(mActivity)
				.setMessage(localize("ALERT" + alertNo))
				.setCancelable(false)
				.setPositiveButton(localize("Retry"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mQaR.setAlertNo(0);
						mAlertNo = 0;
						mQaR.retryHttpConnect();
					}
				})
				.setNegativeButton(localize("Close"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mQaR.setAlertNo(0);
						mAlertNo = 0;
					}
				})
				.show();
	}

	/**
	 * Hands the engine's product and purchase requests to D100InAppPurchase and its results back.
	 */
	private void checkPurchases()
	{
		// Each flag request from the engine is taken once by clearing its flag. Every IAP state
		// value is then copied back on every pass, so the engine always reads the current state.
		mQaR.IAPsetCanMakePurchase(mIAP.canMakePurchases());
		if (mQaR.IAPresetPaymentFlags()) {
			mIAP.resetPaymentFlags();
			mQaR.IAPsetPaymentFlags(false);
		}
		if (mQaR.IAPgetRequestProduct()) {
			mQaR.IAPsetRequestProduct(false);
			// The startup setting goes to the IAP before the product query starts.
			mIAP.setStartUp(mQaR.IAPgetStartUp());
			mIAP.getProduct(mQaR.IAPgetProductID());
		}
		if (mQaR.IAPgetRequestPurchase()) {
			mQaR.IAPsetRequestPurchase(false);
			mIAP.startPurchaseFlow(mQaR.IAPgetProductID(), "");
		}
		mQaR.IAPsetProductFinish(mIAP.getProductFinish());
		mQaR.IAPsetProductError(mIAP.getProductError());
		mQaR.IAPsetPaymentFinish(mIAP.getPaymentFinish());
		mQaR.IAPsetPaymentError(mIAP.getPaymentError());
		mQaR.IAPsetUserCancel(mIAP.getUserCancel());
		mQaR.IAPsetReceipt(mIAP.getReceipt());
		mQaR.IAPsetPurchaseDate(mIAP.getPurchaseDate());
		mQaR.IAPsetPurchasePrice(mIAP.getPurchasePrice());
		mQaR.IAPsetSignature(mIAP.getSignature());
	}

	// ---------------------------------------------------------------- input

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Before init and after releaseViews, touches are not consumed.
		if (mQaR == null) {
			return false;
		}
		// getX and getY give the first pointer's position. Other actions, such as extra pointers,
		// are ignored but still return true.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mQaR.touchesBegan(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				mQaR.touchesMoved(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mQaR.touchesEnded(event.getX(), event.getY());
				break;
		}
		return true;
	}

	public void touchesEndedBack()
	{
		mQaR.touchesEndedBack();
	}

	public boolean getExitAppliEnable()
	{
		// With no engine, the app is allowed to exit.
		return mQaR == null || mQaR.getExitAppliEnable();
	}

	// ---------------------------------------------------------------- lifecycle

	public boolean getPause()
	{
		return mPause;
	}

	public void onPause()
	{
		mPause = true;
		if (mQaR != null) {
			mQaR.onPause();
			mGLView.onPause();
			closeCamera();
		}
	}

	public void onResume()
	{
		// A resume that follows no pause does nothing.
		if (!mPause) {
			return;
		}
		mPause = false;
		if (mQaR != null) {
			mQaR.onResume();
			mGLView.onResume();
			// The camera is reopened only if onPause closed it.
			if (mCamera == null) {
				openCamera();
			}
		}
	}

	/** Builds the engine and views again where a release freed them. */
	public void onRestart()
	{
		// Rebuilds only after releaseStart; the flag is cleared first so the new engine's requests
		// are served.
		if (mReleaseStarted) {
			mReleaseStarted = false;
			init();
		}
	}

	public boolean getReleaseStarted()
	{
		return mReleaseStarted;
	}

	public void releaseStart()
	{
		// The flag is set before the engine is released, so mCheckRequests runnables that are
		// already queued skip their work.
		mReleaseStarted = true;
		if (mQaR != null) {
			mQaR.release();
		}
	}

	public void releaseViews()
	{
		// Order matters: the camera, the views and the IAP go first, and mQaR is cleared last,
		// which stops onDrawFrame and touch handling. mReleaseStarted stays set so that onRestart
		// will call init.
		if (mQaR == null) {
			return;
		}
		closeCamera();
		removeAllViews();
		mIAP.destroy();
		mPreview = null;
		mGLView = null;
		mStartUpView = null;
		mIAP = null;
		mQaR = null;
	}

	public boolean getShowingGallery()
	{
		return mShowingGallery;
	}

	/**
	 * The picked image's pixels go to the engine; results that are not the gallery's go to the
	 * purchase flow. Returns true where the result was handled here.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != REQUEST_CAMERA_ROLL) {
			// Other request codes go to the IAP; once releaseViews has cleared the IAP, this
			// returns false.
			return mIAP != null && mIAP.handleActivityResult(requestCode, resultCode, data);
		}
		mShowingGallery = false;
		Bitmap bmp = null;
		// If the pick was cancelled or came back with no URI, bmp stays null and the engine gets a
		// false result.
		if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			try {
				InputStream is = mActivity.getContentResolver().openInputStream(data.getData());
				// A stream that does not decode also leaves bmp null.
				bmp = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				Log.e(TAG, TAG + "::handleActivityResult FAIL. " + e.toString());
			}
		}
		if (mQaR != null) {
			if (bmp != null) {
				int w = bmp.getWidth();
				int h = bmp.getHeight();
				// Pixels are copied as ARGB, row by row; a 640x480 image gives 307200 ints.
				int[] pixels = new int[w * h];
				bmp.getPixels(pixels, 0, w, 0, 0, w, h);
				mQaR.setCameraRollBmp(pixels, w, h);
			}
			// Set after the pixels, so the engine has the image by the time it reads a success.
			mQaR.setCameraRollResult(bmp != null);
		}
		// A gallery result counts as handled even when the engine is gone.
		return true;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (mQaR != null) {
			// Passed on only while an engine exists.
			mQaR.PMonRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
