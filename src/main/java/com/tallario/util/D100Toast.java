/*
 * Shows a centered toast for a caller-chosen time in milliseconds. The static show posts to the
 * Handler from initHandler, which must be called first. The posted code builds the toast and calls
 * the private show. For durations over 2000 ms it reposts the toast on a timer; otherwise it runs
 * this AsyncTask, which shows the toast, sleeps for the duration in the background, then cancels
 * it.
 */
package com.tallario.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class D100Toast extends AsyncTask<String, Integer, Integer> implements Runnable
{
	static String TAG = "D100Toast";
	
	private static Handler mHandler = null;
	private Toast mToast = null;
	private int mDuration=0;

	public static void initHandler(Context ctx){
		mHandler=new Handler();
	}

	
	public static void show(final Context context, String message, final int duration){	// ハンドラ経由でtoastを出す
		
		final String _msg = new String(message);
		final int _dur = duration;
		
	    mHandler.post(new Runnable() {
	        public void run() {
	    		D100Toast ts = new D100Toast();
	    		ts.mToast = Toast.makeText(context, _msg, Toast.LENGTH_SHORT);
	    		ts.mToast.setGravity(Gravity.CENTER, 0, 0);
	  
	    		// Relies on the default toast view being a LinearLayout whose first child is the
	    		// message TextView.
	    		TextView tv = (TextView)((LinearLayout)ts.mToast.getView()).getChildAt(0);
	    		tv.setGravity(Gravity.CENTER_HORIZONTAL);
	    		
	    		ts.mDuration=_dur;
	    		ts.show();
	        }
		});
	}
	private void show(){
		
		Log.i(TAG,TAG+"::show() mDuration="+mDuration);

		int period = 2000;
		if(mDuration>period){

			// Example: 5000 ms posts the toast at 0 and 2000 ms here, then at 3000 ms below.
			for(int i=0;i<mDuration - period;i+=period){	// period毎にtoastを再表示する

				mHandler.postDelayed(this,i);
			}
			mHandler.postDelayed(this,mDuration - period);
		}else{
		    this.execute();
		}
	}
	
	@Override
	public void run() {
		mToast.show();
	}
	@Override
	protected void onPreExecute() {
		
		mToast.show();
	}
	@Override
	protected Integer doInBackground(String... params) {
		Log.i(TAG,TAG+"::doInBackground mDuration=" + mDuration);
		try {
			Thread.sleep(mDuration); // 表示時間だけ待ってからonPostExecuteでキャンセルする
		} catch (InterruptedException e) {	
			e.printStackTrace();
		}
		return null;
	}
	@Override
	protected void onPostExecute(Integer result) {
		mToast.cancel();
	}
}
