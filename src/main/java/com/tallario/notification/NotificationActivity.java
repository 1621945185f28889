/*
 * Shows a notification dialog over the lock screen when MainService's alarm fires. onCreate wakes
 * the screen and disables the keyguard. onStart shows the dialog unless another instance already
 * holds one. showDialog reads the entry MainService saved, asks MainService to arm the next alarm
 * and builds the dialog. The static dlg is shared by all instances, and onDestroy dismisses it and
 * restores the keyguard.
 */
package com.tallario.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.tallario.util.D100FileManager;

public class NotificationActivity extends Activity 
{
	/**
	 * Static, so these outlive one instance; a non-null dlg tells a new instance a dialog is
	 * already open.
	 */
	private static PowerManager.WakeLock wl = null;
	private static AlertDialog dlg = null;
	KeyguardManager km = null; 
	KeyguardManager.KeyguardLock klock = null;
	private Handler mAlertHandler = new Handler();
	/**
	 * Per-instance guard so a restart of this activity does not build a second dialog.
	 */
	private boolean m_bDlgIsShown = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		final int FLAG_DISMISS_KEYGUARD = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		final PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; ON_AFTER_RELEASE keeps it lit
		// briefly after release.
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
		                                       PowerManager.ACQUIRE_CAUSES_WAKEUP |
		                                       PowerManager.ON_AFTER_RELEASE,
		                                       "NotificationActivity");
		wl.acquire(10000);  // 10秒間でWAKELOCKは解除される
		final KeyguardManager kgm = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		// Disabling the keyguard and adding the window flags lets the dialog appear over the lock
		// screen and wake the display.
		// onDestroy enables the keyguard again.
		klock = kgm.newKeyguardLock("NotificationActivity");
		klock.disableKeyguard();
		getWindow().addFlags(FLAG_DISMISS_KEYGUARD);
	}
	
	protected void onStart()
	{
		//Acticityのライフサイクルのスタート  
		super.onStart();
		Log.i("NotificationActivity", "[NotificationActivity::onStart] called");
		
		if(m_bDlgIsShown == false)
		{
			// Another instance is showing a dialog, so this one closes at once.
			if(dlg == null)
			{
				showDialog();
			}
			else
			{
				finish();
			}
		}
	}
	
	/**
	 * Activity.onResumeイベント (Appが起動した際のフック)
	 */
	public void onResume() {
		super.onResume();
		Log.i("NotificationActivity", "[NotificationActivity::onResume] called");
		
	}
	
	@Override
	protected void onRestart()
	{
		// アクティビティのライフサイクルに関するロギング  
		super.onRestart();
		Log.i("NotificationActivity", "[NotificationActivity::onRestart] called");
	}

	@Override
	protected void onPause()
	{
		// アクティビティのライフサイクルに関するロギング
		super.onPause();
		Log.i("NotificationActivity", "[NotificationActivity::onPause] called");
	}
	
	@Override
	protected void onStop()
	{
		// アクティビティのライフサイクルに関するロギング
		super.onStop();
		Log.i("NotificationActivity", "[NotificationActivity::onStop] called");
	}
	
	@Override
	protected void onDestroy()
	{
		// アクティビティのライフサイクルに関するロギング 
		super.onDestroy();
		// The dismissal is posted, so it runs after onDestroy returns; it clears dlg so the next
		// instance can show its own dialog.
		removeDialog();
		klock.reenableKeyguard();
		m_bDlgIsShown = false;
		Log.i("NotificationActivity", "[NotificationActivity::onDestroy] called");
	}

	/**
	 * ダイアログを表示する  
	 */
	private void showDialog()
	{
		
		// サブスレッドを生成して実行  
		new Thread(new Runnable()
	    {
	      // The worker only posts to mAlertHandler, which was created on the main thread, so file
	      // reading and dialog building run on the main thread.
	      @Override
	      public void run()
	      {
	        // メインスレッドで実行させるスレッドを登録  
	        mAlertHandler.post(new Runnable() {
				@Override
				public void run() 
				{
					Log.i("NotificationActivity", "showDialog");
					
					
					//AlarmManagerが記録したデータを読み出し
	        		//表示部分へ出力する
	        		if(D100FileManager.testExistance(NotificationActivity.this, "D100LocalNotificationInfo.dat"))
					{
						// If the info file is absent, no dialog is built and m_bDlgIsShown stays
						// false.
						AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(NotificationActivity.this);
						// Not cancelable, so only the two buttons close it.
						dlgBuilder.setCancelable(false);
					
						byte[] data = D100FileManager.loadfileAtOnce(NotificationActivity.this, "D100LocalNotificationInfo.dat");
						System.out.println("FileSize=" + data.length);
						/*ファイル読み込み*/
						int p = 0;
						int subjectSize = 64;
						int bodySize = 128;
						// Same 9-byte date header as MainService writes; the four year bytes are
						// made unsigned, then combined big-endian.
						int[] year = {data[p+0+0], data[p+0+1], data[p+0+2], data[p+0+3]};
						if(year[0]<0)	year[0] += 256;
						if(year[1]<0)	year[1] += 256;
						if(year[2]<0)	year[2] += 256;
						if(year[3]<0)	year[3] += 256;
						// The other date fields are signed bytes printed without zero padding, so
						// a month byte of 7 appears as "7".
						String notifDate	= ("" + ((year[0]<<8*3) + (year[1]<<8*2) + (year[2]<<8*1) + (year[3]))) + "/" + (data[p+4]) +  "/" + (data[p+5]) +  " " + (data[p+6]) +  ":" + (data[p+7]) +  ":" + (data[p+8]);
						int subjectLen	= 0;
						int bodyLen		= 0;
						// Length runs to the first zero byte and is capped at 64: bytes 'H', 'i',
						// 0 give 2.
						for(int i=0; i<subjectSize; i++)
						{
							if(data[p+9+i] == 0)
								break;
							subjectLen++;
						}
						String subject = null;
						try
						{
							// The subject is decoded as UTF-8 and the body as SJIS; if decoding
							// throws, the string stays null.
							subject = new String(data, p+9, subjectLen, "UTF8");
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						// Counted the same way, starting after the 64-byte subject field and
						// capped at 128.
						for(int i=0; i<bodySize; i++)
						{
							if(data[p+9+subjectSize+i] == 0)
								break;
							bodyLen++;
						}
						String body		= null;
						try
						{
							body = new String(data, p+9+subjectSize, bodyLen, "SJIS");
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					
						dlgBuilder.setTitle(subject);
						dlgBuilder.setMessage(body); 
						dlgBuilder.setPositiveButton("アプリ起動", 
					    		// 肯定ボタン 
					    		new DialogInterface.OnClickListener() {
								// 押下リスナー 
					    		public void onClick(DialogInterface dialog, int id)
					    		{
					    	  		// Opens this package's MainActivity with action "Notification"
					    	  		// and the formatted date as the "type" extra.
					    	  		Intent intent = new Intent("Notification");
					    	  		intent.setClassName(NotificationActivity.this, NotificationActivity.this.getPackageName() + ".MainActivity");
					    	  		intent.putExtra("type", notifDate);
					    	  		finish();
					    	  		startActivity(intent);
					    		}
					    	});
						dlgBuilder.setNegativeButton("閉じる", 
								new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id)
					    		{
								finish();
							}
						});
					
						// The fired entry's time has passed, so setAlarm skips it and arms the
						// next future entry.
						Intent intent = new Intent(NotificationActivity.this, MainService.class);
				        intent.putExtra("type", "setNotificationAlarm");
				        NotificationActivity.this.startService(intent);
						
						// Set so that onStart, on this or another instance, will not show a second
						// dialog.
						m_bDlgIsShown = true;
						dlg = dlgBuilder.show();
					}
				}
	        });
	      }
	    }).start();  // <-- スレッドを実行  
	}
	
	/**
	 * ダイアログを閉じる
	 */
	private void removeDialog()
	{
	    // サブスレッドを生成して実行  
	    new Thread(new Runnable()
	    {
	      // Same hand-off as showDialog: the dismissal runs on the main thread, where dlg is read
	      // and cleared.
	      @Override
	      public void run()
	      {
	        // メインスレッドで実行させるスレッドを登録  
	        mAlertHandler.post(new Runnable() {
				@Override
				public void run() 
				{
					// ダイアログを閉じる  
					if (dlg != null) 
					{
						dlg.dismiss();
						dlg = null;
						Log.i("NotificationActivity", "dlg is destroy");
					}
				}
	        });
	      }
	    }).start();  // <-- スレッドを実行  
	}
}
