/*
 * Starts MainService with type "setNotificationAlarm" whenever this receiver gets a broadcast, so
 * the next notification alarm gets armed.
 */
package com.tallario.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MainReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		System.out.println("MainReceiver");
		Intent i = new Intent(context, MainService.class);
		i.putExtra("type", "setNotificationAlarm");
		context.startService(i);
		
	}
}
