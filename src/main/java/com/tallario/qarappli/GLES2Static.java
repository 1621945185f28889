/*
 * Keeps one GLSurfaceView and one Handler in static fields for process-wide access. setView keeps
 * the first non-null view it gets, and addRunnable posts to the handler, so setHandler must run
 * first.
 */
package com.tallario.qarappli;

import android.opengl.GLSurfaceView;
import android.os.Handler;

public class GLES2Static
{
	private static GLSurfaceView view;
	private static Handler handler;

	public static final void setView(GLSurfaceView view)
	{
		if (GLES2Static.view == null)
		{
			GLES2Static.view = view;
		}
	}

	public static final GLSurfaceView getView()
	{
		return GLES2Static.view;
	}

	public static final void setHandler(Handler handler)
	{
		GLES2Static.handler = handler;
	}

	public static final Handler getHandler()
	{
		return GLES2Static.handler;
	}

	public static final void addRunnable(Runnable runnable)
	{
	
		GLES2Static.handler.post(runnable);
	}
}
