package jp.co.ixvoNex;

import static jp.co.ixvoNex.TestEngine.frames;
import static jp.co.ixvoNex.TestEngine.get;
import static jp.co.ixvoNex.TestEngine.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.tallario.notification.MainService;
import com.tallario.qarappli.AR3DViewController;
import com.tallario.qarappli.CameraPreviewSurfaceView;
import com.tallario.util.D100CameraUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> mc;
	private MainActivity activity;
	private AR3DViewController ar;

	@Before
	public void setUp() {
		TestEngine.reset();
		mc = TestEngine.launch();
		activity = mc.get();
		ar = TestEngine.controller(activity);
	}

	@Test
	public void startInitialisesEngineAndShowsViewsUntilTheEngineRemovesStartUpView() {
		frames(ar, 3);
		assertEquals("en 15", get("initJNI"));
		assertEquals("0 320 470 160", get("setRealScreenSizeAndInit"));
		assertEquals("3", get("update"));
		assertEquals("3", get("draw"));
		assertTrue(ar.getChildAt(0) instanceof CameraPreviewSurfaceView);
		assertTrue(ar.getChildAt(1) instanceof GLSurfaceView);
		assertTrue(ar.getChildAt(2) instanceof ImageView);
		// the camera's 320x240, turned for portrait, scaled to cover 320x470
		assertEquals(353, ar.getChildAt(0).getLayoutParams().width);

		set("RemoveStartUpView", "true");
		frames(ar, 1);
		assertEquals(2, ar.getChildCount());
	}

	@Test
	public void cameraFramesAndTouchesReachTheEngine() {
		Camera camera = ReflectionHelpers.getField(ar, "mCamera");
		shadowOf(camera).invokePreviewCallback(new byte[115200]);
		shadowOf(camera).invokePreviewCallback(new byte[115200]);
		assertEquals("2 115200", get("updateCameraBuf"));

		ar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		ar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 15, 25, 0));
		ar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 40, 0));
		assertEquals("10 20", get("touchesBegan"));
		assertEquals("15 25", get("touchesMoved"));
		assertEquals("30 40", get("touchesEnded"));
	}

	/** A camera whose focus can't start, as before its preview runs. */
	@Implements(Camera.class)
	public static class ShadowUnfocusedCamera extends ShadowCamera {
		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback cb) {
			throw new RuntimeException("autoFocus failed");
		}
	}

	@Test
	@Config(shadows = ShadowUnfocusedCamera.class)
	public void aFocusThatCannotStartEndsAsFailed() {
		Camera camera = ReflectionHelpers.getField(ar, "mCamera");
		D100CameraUtil util = new D100CameraUtil();
		Boolean[] result = new Boolean[1];
		util.startAutoFocusOnce(camera, success -> result[0] = success);
		assertFalse(util.isAutoFocusWorking());
		assertEquals(Boolean.FALSE, result[0]);
	}

	@Test
	public void backGoesToTheEngineUntilItAllowsExit() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("1", get("touchesEndedBack"));
		assertFalse(activity.isFinishing());

		set("ExitAppliEnable", "true");
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals("1", get("touchesEndedBack"));
	}

	@Test
	public void pauseResumeAndTwoLeaveSignalsReleaseAndArmTheNotificationAlarm() {
		mc.pause();
		assertEquals("1", get("onPause"));
		mc.resume();
		assertEquals("1", get("onResume"));

		// one leave signal alone does not release
		mc.userLeaving().pause().stop();
		assertEquals(null, get("release"));
		mc.restart().start().resume();

		mc.userLeaving();
		activity.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
		shadowOf(Looper.getMainLooper()).idle();
		mc.pause().stop();
		assertEquals("1", get("release"));
		assertTrue(ar.getReleaseStarted());
		assertEquals(0, ar.getChildCount());
		Intent service = lastStartedService();
		assertEquals(MainService.class.getName(), service.getComponent().getClassName());
		assertEquals("setNotificationAlarm", service.getStringExtra("type"));

		set("initJNI", "");
		mc.restart().start().resume();
		assertEquals("en 15", get("initJNI"));
		assertEquals(3, ar.getChildCount());
		frames(ar, 1);
		assertEquals("1", get("draw"));
	}

	private Intent lastStartedService() {
		Intent last = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			last = i;
		}
		return last;
	}

	@Test
	public void permissionResultAndCameraRollPickReachTheEngine() throws Exception {
		activity.onRequestPermissionsResult(7, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("7 true", get("PMonRequestPermissionsResult"));
		activity.onRequestPermissionsResult(8, new String[0], new int[0]);
		assertEquals("8 false", get("PMonRequestPermissionsResult"));

		set("CameraRollRequest", "true");
		frames(ar, 2);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(ar.getShowingGallery());

		Bitmap image = Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		File file = new File(activity.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals("2x3 ffff0000", get("setCameraRollBmp"));
		assertEquals("true", get("CameraRollResult"));
		assertFalse(ar.getShowingGallery());

		set("CameraRollRequest", "true");
		frames(ar, 1);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("false", get("CameraRollResult"));
	}
}
