/*
 * Shows the preview of a caller-supplied android.hardware.Camera on a SurfaceView that registers
 * itself as its own SurfaceHolder callback. When the surface is created, the view sets its layout
 * size once from the stored target width and height and marks itself created. When the surface is
 * destroyed, it clears that mark. The caller starts and stops the preview explicitly through
 * startPreview and stopPreview. Both need a camera passed to the constructor or to setCamera, and
 * a created surface.
 */
package com.tallario.qarappli;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CameraPreviewSurfaceView	extends SurfaceView
										implements			SurfaceHolder.Callback
{
	private static String TAG="CameraPreviewSurfaceView";

	private SurfaceHolder 	mHolder = null;
	protected Camera 		mCamera = null;
	
	private int 	mViewWidth = 0;
	private int 	mViewHeight = 0;
	/**
	 * Set true in surfaceCreated and false in surfaceDestroyed; getCreated reads it.
	 */
	private boolean m_bCreated = false;
	/**
	 * Latches after the first layout change, so later surface creations keep the first size.
	 */
	private boolean m_bSetSize = false;

	public CameraPreviewSurfaceView(Context context
									,Camera 	_camera
									,boolean 	bCalcShort
									,int 		targetW
									,int 		targetH)
	{
		super(context);
		
	    mViewWidth = targetW;
	    mViewHeight = targetH;
	    
		mCamera = _camera;

		// マネージャのインスタンスを取得
		mHolder = getHolder();
		
		// SurfaceHolder.Callbackを登録
		mHolder.addCallback(this);
		
		// プッシュバッファ型を指定（deprecated）
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	// Surfaceが生成された時に呼ばれる
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.i(TAG,TAG+"::surfaceCreated");

		//指定サイズに合わせて、SurfaceViewのサイズ調整
		adjustSurfaceLayoutSize(mViewWidth
								, mViewHeight);
		
		m_bCreated = true;
		
		Log.i(TAG,TAG+"::surfaceCreated done");
	}

	// Surfaceが破棄される時に呼ばれる
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.i(TAG,TAG+"::surfaceDestroyed");

		m_bCreated = false;
		release();
	}

	// Surfaceのフォーマットとサイズが確定した時に呼ばれる
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		if (mHolder.getSurface() == null)
		{
			// Surfaceが作成されていない場合はreturn
			return;
		}
		else
		{
			Log.i(TAG,TAG+"::surfaceChanged done");
		}

	}


	private void adjustSurfaceLayoutSize(int w, int h)
	{

		if( m_bSetSize == false )
		{
			setLayoutParams(new FrameLayout.LayoutParams(w ,h));

			Log.i(TAG,TAG+"::adjustSurfaceLayoutSize w="+w+", h="+h);

			m_bSetSize = true;
		}

	}

	/**
	 * Only stores the size. It reaches the layout in the next surfaceCreated, and only if no size
	 * has been applied yet.
	 */
	public void setViewSize(int w, int h)
	{
		mViewWidth = w;
		mViewHeight = h;

	}

	public void printViewSize()
	{
		ViewGroup.MarginLayoutParams layoutParams =
				(ViewGroup.MarginLayoutParams)getLayoutParams();

		Log.i(TAG,TAG+"::adjustSurfaceLayoutSizeAfter w="+layoutParams.width+", h="+layoutParams.height);
	}

	public void release()
	{
	}

    public void startPreview()
    {
		try
		{
			Log.d(TAG,TAG+" startPreview 0");

			// The holder must be attached before startPreview is called. Any exception here,
			// including one from a null camera, is logged and swallowed, so callers get no failure
			// signal.
			mCamera.setPreviewDisplay(mHolder);
			
			Log.d(TAG,TAG+" startPreview 1");

			mCamera.startPreview();

			Log.d(TAG,TAG+" startPreview 2");
		}
		catch (Exception e)
		{
			Log.d(TAG, TAG+" Error starting camera preview: " + e.getMessage());
		}
    }

    public void stopPreview()
    {
		try
		{
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);

			Log.d(TAG,TAG+" stopPreview");

		}
		catch(Exception e)
		{
			Log.i(TAG,TAG+"::surfaceChanged FAIL stopPreview");
		}
		
    }

	public boolean getCreated()
	{
		return m_bCreated;
	}
	
	public void setCamera(Camera _camera)
	{
		mCamera = _camera;
	}
}
