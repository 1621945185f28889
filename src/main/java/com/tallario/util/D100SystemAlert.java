/*
 * Shows alert dialogs and toasts from any thread by posting the work to a Handler made in
 * initHandler. initHandler must be called first, on a thread with a Looper, since the builder and
 * handler it creates are used by every later call.
 */
package com.tallario.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

public class D100SystemAlert {
	static Handler mHandler=null;
	static android.app.AlertDialog.Builder mAlertDialogBuilder = null;
	
	public static void initHandler(Context ctx){
		mHandler = new Handler();
		// One builder, bound to this context, is shared by all alerts; each call overwrites its
		// message and button before creating a new dialog.
		mAlertDialogBuilder = new android.app.AlertDialog.Builder(ctx);
	}
	public static void showSimpleAlert(String message){
		final String _msg = new String(message);
			
	    mHandler.post(new Runnable() {
	        public void run() {

	            mAlertDialogBuilder.setMessage(_msg);
	            
	            mAlertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {

	                }
	            });

	            // The dialog closes only through its OK button, whose listener adds nothing to the
	            // default dismiss.
	            mAlertDialogBuilder.setCancelable(false);
	            AlertDialog alertDialog = mAlertDialogBuilder.create();
	            alertDialog.show();
	        }
		});
	}
	public static void showSimpleTOAST(final Context ctx, String message){
		final String _msg = new String(message);
			
	    mHandler.post(new Runnable() {
	        public void run() {
	        	Toast ts=Toast.makeText(ctx, _msg, Toast.LENGTH_SHORT);

	        	ts.setText(_msg);
	        	ts.setDuration(3);

	    		Toast.makeText(ctx, _msg, Toast.LENGTH_SHORT).show();
	        	
	        }
		});
	}
}
