/*
 * Wraps the legacy android.hardware.Camera API: static helpers open and release the device, choose
 * and report preview sizes, compute display rotation, fit an image into a view and switch flash,
 * while instance methods drive focus, exposure and white balance. Setters read the current
 * Camera.Parameters, change the fields they own and write them back with setParameters. Focus
 * calls share per-instance state: a focus-state flag plus the latest wrapper of each callback
 * kind. The wrappers forward the camera's result to the caller once, and cancelAutoFocus detaches
 * all three and resets the flag to idle.
 */
package com.tallario.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class D100CameraUtil {
   static private String TAG = "D100CameraUtil";

   public interface D100CameraAutoFocusCallback {
      public void onAutoFocus(boolean success);
   }

   public interface D100CameraAutoFocusVideoSupportedCallback {
      public void onAutoFocus(boolean success);
   }

   public interface D100CameraAutoFocusPictureSupportedCallback {
      public void onAutoFocus(boolean success);
   }

   /**
    * Adapts the camera's callback to the caller's one-argument interface and also records the
    * outcome in the shared focus state, so isAutoFocusWorking turns false once a one-shot focus
    * finishes.
    */
   private final class _D100CameraAutoFocusCallback implements Camera.AutoFocusCallback {
      private D100CameraAutoFocusCallback _cb = null;
      public _D100CameraAutoFocusCallback(D100CameraAutoFocusCallback cb) {
         _cb = cb;
      }
      public void onAutoFocus(boolean success, Camera camera) {
         // Only this wrapper updates m_FocusState; the video and picture wrappers below forward
         // the result without touching it.
         m_FocusState = ( success ? _FOCUS_STATE.SUCCEED : _FOCUS_STATE.FAIL );
         if ( _cb != null ) {
            _cb.onAutoFocus(success);
            // Dropping the reference makes forwarding one-shot: a repeated camera callback, or one
            // arriving after releaseCB, reaches nobody.
            _cb = null;
         }
      }
      public void releaseCB() { _cb = null; }
   }

   /**
    * Same one-shot forwarding as the wrapper above, used by the continuous-video request; it
    * leaves m_FocusState unchanged.
    */
   private final class _D100CameraAutoFocusVideoSupportedCallback implements Camera.AutoFocusCallback {
      private D100CameraAutoFocusVideoSupportedCallback _cb = null;
      public _D100CameraAutoFocusVideoSupportedCallback(D100CameraAutoFocusVideoSupportedCallback cb) {
         _cb = cb;
      }
      public void onAutoFocus(boolean success, Camera camera) {
         if ( _cb != null ) {
            _cb.onAutoFocus(success);
            _cb = null;
         }
      }
      public void releaseCB() { _cb = null; }
   }

   /**
    * One-shot forwarder for the continuous-picture request; like the video wrapper it leaves
    * m_FocusState unchanged.
    */
   private final class _D100CameraAutoFocusPictureSupportedCallback implements Camera.AutoFocusCallback {
      private D100CameraAutoFocusPictureSupportedCallback _cb = null;
      public _D100CameraAutoFocusPictureSupportedCallback(D100CameraAutoFocusPictureSupportedCallback cb) {
         _cb = cb;
      }
      public void onAutoFocus(boolean success, Camera camera) {
         if ( _cb != null ) {
            _cb.onAutoFocus(success);
            _cb = null;
         }
      }
      public void releaseCB() { _cb = null; }
   }
   
   // for AF
   private enum _FOCUS_STATE { IDLE, AF_START, SUCCEED, FAIL }
   /**
    * Moves IDLE to AF_START when a start method runs, then to SUCCEED or FAIL from the one-shot
    * callback or a failed start; cancelAutoFocus returns it to IDLE.
    */
   private _FOCUS_STATE m_FocusState = _FOCUS_STATE.IDLE;
   /**
    * Latest wrapper of each kind; cancelAutoFocus detaches whichever are set so late results are
    * swallowed.
    */
   private _D100CameraAutoFocusCallback m_afcb = null;
   private _D100CameraAutoFocusVideoSupportedCallback m_afvcb = null;
   private _D100CameraAutoFocusPictureSupportedCallback m_afpcb = null;
   
   // カメラデバイスの取得
   public static Camera getCameraInstance(int cameraID) {
      Camera c = null;
      try {
         // Camera.open throws a RuntimeException when the device is in use or absent; that is
         // logged and null is returned, so callers must check for null.
         c = Camera.open(cameraID);
      } catch ( Exception e ) {
         Log.e(TAG, TAG+"::getCameraInstance Camera open: FAIL");
      }
      return c;
   }
   
   // カメラデバイスの解放
   public static void releaseCamera(Camera cam) {
      if ( cam != null ) {
         // Frees the device for other users; the Camera object must not be used afterwards.
         cam.release();
      }
   }
   
   // 優先するサイズに一番近しいカメラサイズを設定する
   public static int[] setPreviewSize(Camera _camera, int targetW, int targetH) {
      // Picks a size in three tiers: an exact match, else the largest supported size with a
      // smaller area, else the smallest size whose area is equal or larger.
      Camera.Parameters params = _camera.getParameters();
      List<Camera.Size> supported = params.getSupportedPreviewSizes();
      ArrayList<Camera.Size> camSizeSmallers = new ArrayList<Camera.Size>();
      ArrayList<Camera.Size> camSizeLargers = new ArrayList<Camera.Size>();
      boolean found = false;
      if ( supported != null  ) {
         int foundW = 0, foundH = 0, largestW = 0, largestH = 0;
         for ( Camera.Size size : supported ) {
             if ( size.width == targetW && size.height == targetH ) {
                foundW = size.width; foundH = size.height;
                found = true;
            } else if ( size.width * size.height < targetW * targetH ) {
               camSizeSmallers.add(size);
            } else {
               camSizeLargers.add(size);
               if ( size.width * size.height > largestW * largestH ) {
                  largestW = size.width; largestH = size.height;
               }
            }
         }
         // Example: supported 640x480, 1280x720 and 1920x1080 with target 1024x768 (area 786432);
         // no exact match, and 640x480 is the only smaller size, so it wins.
         if ( !found ) {
            int maxW = 0, maxH = 0;
            for ( Camera.Size size : camSizeSmallers ) {
               if ( size.width * size.height > maxW * maxH ) {
                  maxW = size.width; maxH = size.height;
                  found = true;
               }
            }
            foundW = maxW; foundH = maxH;
         }
         if ( !found ) {
            // Seeding with the largest size lets any larger-list entry replace it; e.g. a 320x240
            // target with the sizes above falls through to here and ends at 640x480.
            int minW = largestW, minH = largestH;
            for ( Camera.Size size : camSizeLargers ) {
               if ( size.width * size.height < minW * minH ) {
                  minW = size.width; minH = size.height;
               }
            }
            foundW = minW; foundH = minH;
         }
         params.setPreviewSize(foundW, foundH);
         // setParameters is not guarded here, so a rejected size propagates as a RuntimeException.
         _camera.setParameters(params);
         int[] res = { foundW, foundH };
         return res;
      } else {
         // With no supported-size list the parameters are left untouched and {0, 0} is returned.
         int[] res = { 0, 0 };
         return res;
      }
   }
      
   // カメラサイズのリストを取得
   public static int[] getPreviewSizeList(Camera _camera) {
      // Returns a flat array of height,width pairs, the reverse of getPreviewSize's width,height
      // order; e.g. 640x480 and 1280x720 give {480, 640, 720, 1280}.
      Camera.Parameters params = _camera.getParameters();
      List<Camera.Size> supported = params.getSupportedPreviewSizes();
      if ( supported != null  ) {
         int cnt = 0;
         // The buffer holds every supported size as a height,width pair.
         int[] sizeBuf = new int[supported.size() * 2];
         int p = 0;
         for ( Camera.Size size : supported ) {
            sizeBuf[p] = size.height; p++;
            sizeBuf[p] = size.width;  p++;
            cnt++;
         }
         // cnt equals the list size, so this copy holds exactly the same entries as sizeBuf.
         int[] sizes = new int[cnt*2];
         p = 0;
         for ( int i = 0; i < cnt; i++ ) {
            sizes[p] = sizeBuf[p]; p++;
            sizes[p] = sizeBuf[p]; p++;
         }
         return sizes;
      } else {
         // Null, not an empty array, when the camera reports no size list.
         return null;
      }
   }
   
   // カメラサイズを取得する。
   public static int[] getPreviewSize(Camera _camera) {
      Camera.Parameters params = _camera.getParameters();
      Camera.Size size = params.getPreviewSize();
      // Width first, unlike getPreviewSizeList.
      int[] res = { size.width, size.height };
      return res;
   }

   // カメラの表示角度を取得する。
   public static int getCameraDisplayOrientation(Activity activity) {
      int result = 0;
      int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
      int degrees = 0;
      switch ( rotation ) {
      case Surface.ROTATION_0:   degrees = 0;   break;
      case Surface.ROTATION_90:  degrees = 90;  break;
      case Surface.ROTATION_180: degrees = 180; break;
      case Surface.ROTATION_270: degrees = 270; break;
      }
      // Applies a fixed 90-degree offset instead of reading the camera's mounted orientation:
      // ROTATION_0 gives 90, ROTATION_90 gives 0, ROTATION_180 gives 270, ROTATION_270 gives 180.
      result = (-degrees + 360 + 90) % 360;
      return result;
   }
   
   // ターゲットとする画像の縦横サイズに縦横比を保って拡大・縮小される、ParentViewの中に収まる最大サイズ
   public static int[] getMaximumSizeWithSameAspectRatioAsImageInParentView(int imgW, int imgH, int parentViewW, int parentViewH) {
      // Returns {width, height}; the side whose aspect dominates is pinned to the parent and the
      // other is scaled and truncated toward zero.
      int[] ret = new int[2];
      double imgAspect = (double)imgW/(double)imgH;
      double parentViewAspect = (double)parentViewW/(double)parentViewH;
      double mag = 0;
      // Example: a 1920x1080 image (aspect 1.78) in a 1080x1920 view (0.5625) is wider, so mag is
      // 0.5625 and the result is 1080x607.
      if ( imgAspect > parentViewAspect ) {
         mag = (double)parentViewW/(double)imgW;
         ret[0] = parentViewW; ret[1] = (int)((double)imgH*mag);
      } else {
         mag = (double)parentViewH/(double)imgH;
         ret[0] = (int)((double)imgW*mag); ret[1] = parentViewH;
      }
      return ret;
   }

   // フォーカスモードの取得
   public static List<String> getSupportedFocusModes(Camera _camera) {
      Camera.Parameters params = _camera.getParameters();
      // Returned unchanged; the loop below has no body.
      List<String> supported = params.getSupportedFocusModes();
      for ( String s : supported ) {
      }
      return supported;
   }

   // AUTO FOCUS SUPPORTED ?
   public boolean supportFocusModeAUTO(Camera _camera) {
      // Below the API level that introduced the mode constant the answer is false without querying
      // the camera; otherwise it is membership in the supported focus modes.
      if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR ) return false;
      return _camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO);
   }
   // INFINITY FOCUS SUPPORTED ?
   public boolean supportFocusModeINFINITY(Camera _camera) {
      if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR ) return false;
      return _camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_INFINITY);
   }
   // MACRO FOCUS SUPPORTED ?
   public boolean supportFocusModeMACRO(Camera _camera) {
      if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR ) return false;
      return _camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_MACRO);
   }
   // FIXED FOCUS SUPPORTED ?
   public boolean supportFocusModeFIXED(Camera _camera) {
      if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR ) return false;
      return _camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_FIXED);
   }
   // EDOF FOCUS SUPPORTED ?
   public boolean supportFocusModeEDOF(Camera _camera) {
      // EDOF needs a later API level than the basic modes, so its gate differs.
      if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ) return false;
      return _camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_EDOF);
   }
   // CONTINUOUS VIDEO FOCUS SUPPORTED ?
   public boolean supportFocusModeCONTINUOUS_VIDEO(Camera _camera) {
      if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ) return false;
      return _camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
   }
   // コンティニュアスＡＦを設定し、結果をコールバックで返す
   public void supportFocusModeCONTINUOUS_VIDEO(Camera _camera, D100CameraAutoFocusVideoSupportedCallback cb) {
      // Sets continuous-video mode and starts autoFocus; the caller hears the result once through
      // cb, and any failure along the way is reported as false immediately on this thread.
      try {
         Camera.Parameters params = _camera.getParameters();
         params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
         _camera.setParameters(params);
         // Detaching the previous wrapper first means only the newest caller is notified;
         // m_FocusState is not changed by this path.
         if ( m_afvcb != null ) { m_afvcb.releaseCB(); m_afvcb = null; }
         m_afvcb = new _D100CameraAutoFocusVideoSupportedCallback(cb);
         _camera.autoFocus(m_afvcb);
      } catch ( Exception e ) {
         Log.e(TAG, e.toString());
         if ( cb != null ) { cb.onAutoFocus(false); }
      }
   }
   // CONTINUOUS PICTURE FOCUS SUPPORTED ?
   public boolean supportFocusModeCONTINUOUS_PICTURE(Camera _camera) {
      if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) return false;
      return _camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
   }
   // コンティニュアスＡＦを設定し、結果をコールバックで返す（失敗時はfalse）
   public boolean supportFocusModeCONTINUOUS_PICTURE(Camera _camera, D100CameraAutoFocusPictureSupportedCallback cb) {
      // Unlike the video variant, failure is returned to the caller and cb is not invoked.
      boolean ret = true;
      // A null camera only prints here; the getParameters call below then throws, which the catch
      // turns into a false result.
      if ( _camera == null ) { System.out.println("supportFocusModeCONTINUOUS_PICTURE camera null"); }
      try {
         Camera.Parameters params = _camera.getParameters();
         params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
         _camera.setParameters(params);
         if ( m_afpcb != null ) { m_afpcb.releaseCB(); m_afpcb = null; }
         m_afpcb = new _D100CameraAutoFocusPictureSupportedCallback(cb);
         _camera.autoFocus(m_afpcb);
      } catch ( Exception e ) {
         Log.e(TAG, e.toString());
         ret = false;
      }
      return ret;
   }
   
   // FOCUS AREA SUPPORTED ?
   public boolean supportFocusArea(Camera _camera) {
      if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) return false;
      // A maximum of zero focus areas means setFocusAreas has no effect on this device.
      return ( _camera.getParameters().getMaxNumFocusAreas() > 0 ? true : false );
   }
   
   // FOCUSが合焦中 / 停止中
   public boolean isAutoFocusWorking() {
      // True from a start method until the one-shot callback, a failed start or cancelAutoFocus;
      // the continuous-mode start methods have no callback, so after them it stays true until
      // cancelAutoFocus.
      return (m_FocusState == _FOCUS_STATE.AF_START);
   }
   
   // オートフォーカス機能を停止する。
   public void cancelAutoFocus(Camera _camera) {
      try {
         // If this throws, the wrappers stay attached and the state is not reset.
         _camera.cancelAutoFocus();
         // Detaching after cancelling ensures a result already in flight is not forwarded to the
         // caller.
         if ( m_afcb != null ) {  m_afcb.releaseCB(); }
         if ( m_afvcb != null ) {  m_afvcb.releaseCB(); }
         if ( m_afpcb != null ) {  m_afpcb.releaseCB(); }
         m_FocusState = _FOCUS_STATE.IDLE;
      } catch ( Exception e ) {
         Log.e(TAG, e.toString());
      }
   }

   // 画面中央でフォーカス (注：処理の実行後、onAutoFocusが返され終了するのを確認する。)
   public void startAutoFocusOnce(Camera _camera, D100CameraAutoFocusCallback cb) {
      // One-shot focus in AUTO mode with whatever focus areas are already set; cb receives the
      // result once.
      try {
         Camera.Parameters params = _camera.getParameters();
         params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
         _camera.setParameters(params);
         // Marked before autoFocus so the callback's SUCCEED or FAIL is never overwritten by this
         // line.
         m_FocusState = _FOCUS_STATE.AF_START;
         // The previous one-shot wrapper is replaced without being detached, so its own callback
         // can still fire if its result arrives.
         m_afcb = new _D100CameraAutoFocusCallback(cb);
         _camera.autoFocus(m_afcb);
      } catch ( Exception e ) {
         Log.e(TAG, e.toString());
         // A focus that could not start has failed: report it, as the camera would.
         m_FocusState = _FOCUS_STATE.FAIL;
         if ( cb != null ) { cb.onAutoFocus(false); }
      }
   }
   
   // フォーカス座標を指定してオートフォーカスを実行する (注：処理の実行後、onAutoFocusが返され終了するのを確認する。)
   public void startAutoFocusOnceWithArea(Camera _camera, D100CameraAutoFocusCallback cb,
         float x, float y, float w, float h) {
      try {
         // Building the area first means a bad area aborts before any parameter is changed; all
         // failures end in the catch.
         List<Camera.Area> areas = getAutoFocusAreaList(_camera, x, y, w, h);
         Camera.Parameters params = _camera.getParameters();
         params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
         params.setFocusAreas(areas);
         _camera.setParameters(params);
         m_FocusState = _FOCUS_STATE.AF_START;
         m_afcb = new _D100CameraAutoFocusCallback(cb);
         _camera.autoFocus(m_afcb);
      } catch ( Exception e ) {
         Log.e(TAG, e.toString());
         // A focus that could not start has failed: report it, as the camera would.
         m_FocusState = _FOCUS_STATE.FAIL;
         if ( cb != null ) { cb.onAutoFocus(false); }
      }
   }

   // 画面中央でフォーカス
   public void startAutoFocusMACRO(Camera _camera, D100CameraAutoFocusCallback cb) {
      // Same one-shot flow as startAutoFocusOnce, with MACRO mode.
      try {
         Camera.Parameters params = _camera.getParameters();
         params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
         _camera.setParameters(params);
         m_FocusState = _FOCUS_STATE.AF_START;
         m_afcb = new _D100CameraAutoFocusCallback(cb);
         _camera.autoFocus(m_afcb);
      } catch ( Exception e ) {
         Log.e(TAG, e.toString());
         // A focus that could not start has failed: report it, as the camera would.
         m_FocusState = _FOCUS_STATE.FAIL;
         if ( cb != null ) { cb.onAutoFocus(false); }
      }
   }
   
   // フォーカス座標を指定してオートフォーカスを実行する
   public void startAutoFocusMACROWithArea(Camera _camera, D100CameraAutoFocusCallback cb,
         float x, float y, float w, float h) {
      try {
         List<Camera.Area> areas = getAutoFocusAreaList(_camera, x, y, w, h);
         Camera.Parameters params = _camera.getParameters();
         params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
         params.setFocusAreas(areas);
         _camera.setParameters(params);
         m_FocusState = _FOCUS_STATE.AF_START;
         m_afcb = new _D100CameraAutoFocusCallback(cb);
         _camera.autoFocus(m_afcb);
      } catch ( Exception e ) {
         Log.e(TAG, e.toString());
         // A focus that could not start has failed: report it, as the camera would.
         m_FocusState = _FOCUS_STATE.FAIL;
         if ( cb != null ) { cb.onAutoFocus(false); }
      }
   }
   
   // コンティニュアスＡＦを実行
   public void startAutoFocusContinuousVideo(Camera _camera) {
      // Continuous mode focuses on its own with no autoFocus call or callback, so the state set
      // below is cleared only by cancelAutoFocus.
      try {
         Camera.Parameters params = _camera.getParameters();
         params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
         _camera.setParameters(params);
         m_FocusState = _FOCUS_STATE.AF_START;
      } catch ( Exception e ) {
         Log.e(TAG, e.toString());
      }
   }
   
   // フォーカス座標を指定してコンティニュアスＡＦを実行する
   public void startAutoFocusContinuousVideoWithArea(Camera _camera, float x, float y, float w, float h) {
      try {
         List<Camera.Area> areas = getAutoFocusAreaList(_camera, x, y, w, h);
         Camera.Parameters params = _camera.getParameters();
         params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
         params.setFocusAreas(areas);
         _camera.setParameters(params);
         m_FocusState = _FOCUS_STATE.AF_START;
      } catch ( Exception e ) {
         Log.e(TAG, e.toString());
      }
   }
   
   // コンティニュアスＡＦを実行
   public void startAutoFocusContinuousPicture(Camera _camera) {
      try {
         Camera.Parameters params = _camera.getParameters();
         params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
         _camera.setParameters(params);
         m_FocusState = _FOCUS_STATE.AF_START;
      } catch ( Exception e ) {
         Log.e(TAG, e.toString());
      }
   }
   
   // フォーカス座標を指定してコンティニュアスＡＦを実行する
   public void startAutoFocusContinuousPictureWithArea(Camera _camera, float x, float y, float w, float h) {
      try {
         List<Camera.Area> areas = getAutoFocusAreaList(_camera, x, y, w, h);
         Camera.Parameters params = _camera.getParameters();
         params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
         params.setFocusAreas(areas);
         _camera.setParameters(params);
         m_FocusState = _FOCUS_STATE.AF_START;
      } catch ( Exception e ) {
         Log.e(TAG, e.toString());
      }
   }

   // FocusAreaを設定する
   public void setFocusArea(Camera _camera, float x, float y, float w, float h) {
      // Changes only the areas; the current focus mode is kept.
      try {
         List<Camera.Area> areas = getAutoFocusAreaList(_camera, x, y, w, h);
         Camera.Parameters params = _camera.getParameters();
         params.setFocusAreas(areas);
         _camera.setParameters(params);
      } catch ( Exception e ) {
         Log.e(TAG, e.toString());
      }
   }
   
   // 「無限遠」モードにする
   public void setFocusModeINFINITY(Camera _camera) {
      // Sets the mode without touching m_FocusState; failures are only logged.
      try {
         Camera.Parameters params = _camera.getParameters();
         params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY );
         _camera.setParameters(params);
      } catch ( Exception e ) {
         Log.e(TAG, e.toString());
      }
   }
   
   // 「FIXED」モードにする
   public void setFocusModeFIXED(Camera _camera) {
      try {
         Camera.Parameters params = _camera.getParameters();
         params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED );
         _camera.setParameters(params);
      } catch ( Exception e ) {
         Log.e(TAG, e.toString());
      }
   }
   
   // 「EDOF」モードにする
   public void setFocusModeEDOF(Camera _camera) {
      try {
         Camera.Parameters params = _camera.getParameters();
         params.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
         _camera.setParameters(params);
      } catch ( Exception e ) {
         Log.e(TAG, e.toString());
      }
   }
   
   // 座標から-1000から1000までの数値の座標系へ変換する。
   private List<Camera.Area> getAutoFocusAreaList(Camera _camera, float x, float y, float w, float h) {
      // Maps a centre given as fractions 0..1 of the view onto the camera's -1000..1000 grid; w
      // and h are fractions of the full span, applied half on each side.
      int _x = (int)(2000*x-1000);
      int _y = (int)(2000*y-1000);
      int _w = (int)(1000*w);
      int _h = (int)(1000*h);
      int l, r, t, b;
      // Example: x=0.5, y=0.5, w=0.1, h=0.1 gives centre (0,0) and half-extents 100, so the
      // rectangle is (-100,-100,100,100).
      l = _x-_w; t = _y-_h; r = _x+_w; b = _y+_h;
      // Clamping keeps edges on the grid; x=1.0 with w=0.1 gives l=900 and r=1100, clamped to
      // 1000.
      if ( l < -1000 ) { l = -1000; } if ( l > 1000 ) { l = 1000; }
      if ( r < -1000 ) { r = -1000; } if ( r > 1000 ) { r = 1000; }
      if ( t < -1000 ) { t = -1000; } if ( t > 1000 ) { t = 1000; }
      if ( b < -1000 ) { b = -1000; } if ( b > 1000 ) { b = 1000; }
      // 1000 is the highest weight an area may carry.
      Camera.Area area = new Camera.Area(new Rect( l, t, r, b), 1000);
      List<Camera.Area> areas = new ArrayList<Camera.Area>();
      areas.add(area);
      return areas;
   }
   
   // 露出のLock機能をサポートするか
   public boolean supportAutoExposureLockMode(Camera _camera) {
      if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) return false;
      // Below the API level that added the lock the answer is false without querying the camera.
      return _camera.getParameters().isAutoExposureLockSupported();
   }
   // 自動露出を切換える (start=falseでLock)
   public void setAutoExposure(Camera _camera,boolean start) {
      Camera.Parameters params = _camera.getParameters();
      // Unlike the focus methods, exceptions from setParameters are not caught here.
      params.setAutoExposureLock(!start);
      _camera.setParameters(params);
   }
   // ホワイトバランスのLock機能をサポートするか
   public boolean supportAutoWhiteBalanceLockMode(Camera _camera) {
      if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) return false;
      return _camera.getParameters().isAutoWhiteBalanceLockSupported();
   }
   // 自動ホワイトバランスを切換える (start=falseでLock)
   public void setAutoWhiteBalance(Camera _camera, boolean start) {
      Camera.Parameters params = _camera.getParameters();
      params.setAutoWhiteBalanceLock(!start);
      _camera.setParameters(params);
   }
   public List<String> getSupportedWhiteBalance(Camera _camera) {
      // The API returns null when the device has no white-balance setting.
      return _camera.getParameters().getSupportedWhiteBalance();
   }
   public String getCurrentWhiteBalance(Camera _camera) {
      return _camera.getParameters().getWhiteBalance();
   }
   public void setWhiteBalance(Camera _camera, String wb) {
      // wb should be one of the values from getSupportedWhiteBalance; a rejected value throws from
      // setParameters.
      Camera.Parameters params = _camera.getParameters();
      params.setWhiteBalance(wb);
      _camera.setParameters(params);
   }

   // フラッシュモードを切り替える
   static public void setFlashMode(Camera _camera,String fm) {
      Camera.Parameters params = _camera.getParameters();
      // fm should be one of getSupportedFlashMode's values; a rejected value throws from
      // setParameters.
      params.setFlashMode(fm);
      _camera.setParameters( params );
   }
   // トーチ点灯中かどうか
   static public boolean getFlashMode(Camera _camera) {
      boolean ret = false;
      Camera.Parameters params = _camera.getParameters();
      // Comparing on the constant handles a null flash mode, which yields false; every mode other
      // than torch also yields false.
      if ( Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode()) ) {
         ret = true;
      }
      return ret;
   }
   // デバイスが対応しているフラッシュモードを取得する
   public List<String> getSupportedFlashMode(Camera _camera) {
      // The API returns null when the device has no flash.
      return _camera.getParameters().getSupportedFlashModes();
   }

}
