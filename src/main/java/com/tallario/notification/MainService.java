/*
 * Schedules one local notification at a time from a binary file and opens NotificationActivity
 * when it fires. Each start command is dispatched by its "type" extra to a Runnable on a new
 * thread. setAlarm reads D100LocalNotification.dat, arms an AlarmManager alarm for the first entry
 * still in the future and saves that entry to D100LocalNotificationInfo.dat. notif launches the
 * activity, and cancelAlarm cancels the pending alarm. The static state and isActive fields are
 * shared by these threads, onDestroy and other classes, and state decides whether onDestroy
 * restarts the service.
 */
package com.tallario.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.tallario.util.D100FileManager;

import java.util.Calendar;

public class MainService extends Service
{
	/**
	 * Values for state; only MS_STATE_SET_ALARM makes onDestroy restart the service.
	 */
	private static final int MS_STATE_VOID 				= 0;
	private static final int MS_STATE_SET_ALARM			= 1;
	private static final int MS_STATE_CALL_NOTIFICATION	= 2;
	private static final int MS_STATE_CALL_CANCEL		= 3;
	
	/**
	 * It is static, so it lasts across service instances, and it is set on the calling thread
	 * before each worker starts.
	 */
	public static int state = MS_STATE_SET_ALARM;
	private NotificationManager mManager;
	/**
	 * Created by setAlarm and cancelled by cancelAlarm; being static, it outlives any one service
	 * instance.
	 */
	private static PendingIntent alarmSender;
	/**
	 * Set true only when setAlarm arms an alarm; a stop request does nothing while it is false.
	 */
	public static boolean isActive = false;	//サービス稼働中かどうか
	
	/**
	 * Used only as the lock that serializes setAlarm and cancelAlarm, since onBind returns null
	 * and no client receives it.
	 */
	private final IBinder binder = new Binder() {
	     @Override 
	     protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
	         return super.onTransact(code, data, reply, flags);
	     }
	};
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	/**
	 * Each comparison of the "type" extra sits in its own try block, so a missing extra leaves
	 * that flag false. Stop and notification requests return START_NOT_STICKY; every other type,
	 * unknown ones included, returns START_REDELIVER_INTENT.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		System.out.println("MainService " + intent.getExtras().getString("type"));
		int comReturn = Service.START_NOT_STICKY;
		boolean bStop		= false;
        try 
        {
            bStop = intent.getExtras().getString("type").equals("requestStop");
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        
        if(bStop)
        {
        	System.out.println("MainService Call Stop");
        	{
        		if(isActive)
        		{	
        			state = MS_STATE_CALL_CANCEL;
        			Thread thr = new Thread(null, cancelAlarm, "Stop_Service");
                	thr.start();
        		}
        	}
        }
        else
        {
        	boolean bNotif = false;
            try 
            {
                bNotif = intent.getExtras().getString("type").equals("requestNotification");
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            
            if(bNotif)
            {
            	state = MS_STATE_CALL_NOTIFICATION;
            	Thread thr = new Thread(null, notif, "Notification_Service");
            	thr.start();
            }
            else
            {
            	boolean bSetAlarm = false;
		        try 
		        {
		        	bSetAlarm = intent.getExtras().getString("type").equals("setNotificationAlarm");
		        } 
		        catch (Exception e) 
		        {
		            e.printStackTrace();
		        }
		        if(bSetAlarm)
		        {
		        	// Set before the thread starts so that onDestroy restarts the service while an
		        	// alarm is pending.
		        	state = MS_STATE_SET_ALARM;
		        	Thread thr = new Thread(null, setAlarm, "AlarmService_Service");
		        	thr.start();
		        }
		        System.out.println("MainService onStartCommand Finish");
		        comReturn = Service.START_REDELIVER_INTENT;
            }
        }
		return comReturn;
	}
	
	/**
	 * Destroying the service while state is still MS_STATE_SET_ALARM starts it again to re-arm.
	 * The notification, cancel and nothing-to-arm paths change state first, so their stopSelf ends
	 * it for good.
	 */
	public void onDestroy() 
	{
		System.out.println("MainService onDestroy");
		if(state == MS_STATE_SET_ALARM)
		{
			Intent i = new Intent(this, MainService.class);
			i.putExtra("type", "setNotificationAlarm");
			startService(i);
			System.out.println("MainService restart");	
		}
		
	}
	
	private Runnable notif = new Runnable() { 
		@Override
		public void run() 
		{
			System.out.println("MainService Call NotificationActivity");
			try 
			{
				Intent intent = new Intent();
		        intent.setClassName(MainService.this, "com.tallario.notification.NotificationActivity");
		        intent.putExtra("type", "fromNotification");
		        // NEW_TASK is required when an activity is started from a service context.
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(intent);
			}
			catch (Exception e) 
			{
			    e.printStackTrace();
			}
			// The fired alarm is spent; NotificationActivity starts the service again to arm the
			// next entry.
			isActive = false;
			stopSelf();
		}
	};
	
	private Runnable cancelAlarm = new Runnable() { 
		@Override
		public void run() 
		{
			// Takes the same lock as setAlarm so a cancel cannot interleave with arming.
			synchronized (binder) 
    		{
			// タイマー解除
		    AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		    am.cancel(alarmSender);
		    isActive = false;
		    
			stopSelf();
			System.out.println("MainService Stop");
			}
		}
	};
	
	private Runnable setAlarm = new Runnable() { 
		@Override
		public void run() 
		{
			synchronized (binder)
			{
			if(D100FileManager.testExistance(MainService.this, "D100LocalNotification.dat")) 
			{
				// this run arms anew: only an entry found below makes the service active
				isActive = false;
				byte[] data = D100FileManager.loadfileAtOnce(MainService.this, "D100LocalNotification.dat");
				System.out.println("FileSize=" + data.length);
				/*ファイル読み込み*/
				int p = 0;
				// Layout: a 4-byte big-endian count, then 201-byte entries (4-byte big-endian
				// year; one byte each for month, day, hour, minute, second; 64-byte subject;
				// 128-byte body). The second entry starts at 4 + 201 = 205.
				int registNum = toInt(new byte[]{data[0], data[1], data[2], data[3]}, 1);
				p += 4;
				for(int i=0; i<registNum; i++)
				{
					int YYYY = toInt(new byte[]{data[p+0], data[p+1], data[p+2], data[p+3]}, 1);
					int MM		= data[p+4];
					int DD		= data[p+5];
					int hh		= data[p+6];
					int mm		= data[p+7];
					int ss		= data[p+8];
					
					//アラートの時間がすでに経過しているかどうかチェック
					long now = System.currentTimeMillis();
					long next;
					Calendar cal = Calendar.getInstance();
					cal.set(YYYY, MM-1 /*Calendar.MONTHは0-11なので*/, DD, hh, mm, ss);
					next = cal.getTimeInMillis();
					// Entries are checked in file order, and the first one still in the future is
					// armed, which need not be the earliest.
					if(now >= next)
					{
						//経過済みのエントリは飛ばす（日時9バイト＋件名64＋本文128）
						p += 9+64+128;
						continue;
					}
					
					System.out.println("SetAlartm " + YYYY + "/" + MM + "/" + DD + " " + hh + ":" + mm + ":" + ss);
					// Alarmを指定
	        		Intent intent = new Intent(MainService.this, MainService.class);
	        		intent.putExtra("type", "requestNotification");
	         		// Request code 0 with the same intent yields the same PendingIntent, and
	         		// AlarmManager.set replaces any alarm already set for it, so only one alarm is
	         		// pending.
	         		alarmSender = PendingIntent.getService(MainService.this, 0, intent, 0);
	        		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
	        		am.set(AlarmManager.RTC_WAKEUP , next, alarmSender); 
		        		
	        		// The whole entry is saved for NotificationActivity to display.
	        		byte[] info = new byte[ 9 + 64 + 128 ];
	        		System.arraycopy(data, p, info, 0, info.length);
	        		D100FileManager.dumpToFileAtOnce(MainService.this, "D100LocalNotificationInfo.dat", info);
	        		isActive = true;
	        		break;
				}
				// No future entry was found, so state is cleared to keep onDestroy from restarting
				// the service.
				if(isActive == false)
				{
					isActive = false;
					state = MS_STATE_VOID;
					stopSelf();
				}
			}
			else
			{
				isActive = false;
				state = MS_STATE_VOID;
				stopSelf();
			}
			}
		}
	};
	
	/**
	 * endian 1 puts data0 in the high byte; for 0, 0, 1, 255 the result is 256 + 255 = 511.
	 */
	private int toInt(int data0, int data1, int data2, int data3, int endian)
	{
		int val = 0;
			
		if(endian==1)
		{
			//ビックエンディアン
			val = (data0<<8*3) + (data1<<8*2) + (data2<<8*1) + data3;
		}
		else
		{
			val = (data3<<8*3) + (data2<<8*2) + (data1<<8*1) + data0;
		}
			
		return val;
	}
	/**
	 * Reads only the first four elements. Java bytes are signed, so 256 is added to negatives, and
	 * byte -1 becomes 255.
	 */
	private int toInt(byte[] data, int endian)
	{
		int _0 = data[0];
		int _1 = data[1];
		int _2 = data[2];
		int _3 = data[3];
			
		if(_0<0)_0 += 256;
		if(_1<0)_1 += 256;
		if(_2<0)_2 += 256;
		if(_3<0)_3 += 256;
		return toInt(_0, _1, _2, _3, endian);
	}
}
