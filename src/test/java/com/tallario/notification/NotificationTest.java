/*
 * Drives the notification service and activity end to end under Robolectric. Each test writes a
 * schedule file of fixed-size entries, starts MainService with a "type" extra naming the request,
 * and waits for the service's worker thread. It then checks the alarm manager, the entry copied to
 * the info file, and the activities, services and dialogs that were started. The static
 * MainService.isActive flag is shared by all tests and reset before each one. Each test arms the
 * alarm with setNotificationAlarm before it asks for a notification or a stop.
 */
package com.tallario.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.tallario.util.D100FileManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	private Application app;
	private AlarmManager am;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// MainService.isActive is static, so a value left by an earlier test would otherwise carry
		// into this one. The tests that expect the service to stop assert that it stays false.
		MainService.isActive = false;
	}

	/** One schedule entry as the engine writes it: year, month, day, h, m, s, subject, body. */
	private static byte[] entry(Calendar at, String subject, String body) throws Exception {
		// The record is 201 bytes: 9 bytes of time, a 64-byte subject field from offset 9 and a
		// 128-byte body field from offset 73. Bytes that a string does not fill stay zero.
		byte[] e = new byte[9 + 64 + 128];
		int y = at.get(Calendar.YEAR);
		// The year takes four bytes, most significant first.
		e[0] = (byte) (y >> 24);
		e[1] = (byte) (y >> 16);
		e[2] = (byte) (y >> 8);
		e[3] = (byte) y;
		// Calendar months count from 0, so March (2) is stored as 3.
		e[4] = (byte) (at.get(Calendar.MONTH) + 1);
		e[5] = (byte) at.get(Calendar.DAY_OF_MONTH);
		e[6] = (byte) at.get(Calendar.HOUR_OF_DAY);
		e[7] = (byte) at.get(Calendar.MINUTE);
		e[8] = (byte) at.get(Calendar.SECOND);
		byte[] s = subject.getBytes("UTF-8");
		// A subject over 64 UTF-8 bytes would run into the body field. A body over 128 Shift_JIS
		// bytes makes arraycopy throw.
		System.arraycopy(s, 0, e, 9, s.length);
		byte[] b = body.getBytes(Charset.forName("Shift_JIS"));
		System.arraycopy(b, 0, e, 9 + 64, b.length);
		return e;
	}

	private static Calendar fromNow(int hours) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, hours);
		// Zeroing the milliseconds lets trigger times be compared by whole second. A negative
		// count of hours gives an entry in the past.
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static void schedule(Context ctx, byte[]... entries) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The four-byte entry count has its high bytes zero, so only the low byte carries the
		// count and at most 255 entries can be encoded.
		out.write(new byte[] { 0, 0, 0, (byte) entries.length });
		for (byte[] e : entries) {
			out.write(e);
		}
		D100FileManager.dumpToFileAtOnce(ctx, "D100LocalNotification.dat", out.toByteArray());
	}

	private ServiceController<MainService> start(String type) throws Exception {
		ServiceController<MainService> sc = Robolectric.buildService(MainService.class, new Intent().putExtra("type", type));
		// startCommand with flags 0 and start id 1 hands the intent to onStartCommand.
		sc.create().startCommand(0, 1);
		// the service works on a thread of its own
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Waits up to 10 s for each thread whose name ends in _Service, so the alarm and files
			// exist before the checks. Idling the main looper afterwards runs anything that thread
			// posted back.
			if (t.getName().endsWith("_Service")) {
				t.join(10000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return sc;
	}

	/** The dialog that the activity's worker thread has the main thread show. */
	private static AlertDialog dialogShown(AlertDialog before) throws InterruptedException {
		// Polls up to 1000 times, 10 ms apart, until the latest dialog is no longer the one passed
		// in. Each round idles the main looper so the posted show can run. On timeout it returns
		// whatever is latest, which may be that same dialog.
		for (int i = 0; i < 1000 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void alarmIsArmedAtTheFirstFutureEntryOrTheServiceStops() throws Exception {
		Calendar future = fromNow(2);
		byte[] next = entry(future, "Event", "開始します");
		// The past entry comes first, so the service must skip it and arm for the second.
		schedule(app, entry(fromNow(-2), "Past", "old"), next);
		start("setNotificationAlarm");
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// the entry's second; the service leaves the current millisecond in it
		assertEquals(future.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
		// The chosen entry is copied byte for byte into the info file.
		assertArrayEquals(next, D100FileManager.loadfileAtOnce(app, "D100LocalNotificationInfo.dat"));
		assertTrue(MainService.isActive);

		MainService.isActive = false;
		// The schedule is written again with only a past entry. With nothing in the future, the
		// service stops itself and isActive stays false.
		schedule(app, entry(fromNow(-1), "Past", "old"));
		ServiceController<MainService> sc = start("setNotificationAlarm");
		assertTrue(shadowOf(sc.get()).isStoppedBySelf());
		assertFalse(MainService.isActive);
	}

	@Test
	public void alarmOpensTheNotificationWhoseButtonsLaunchTheAppOrClose() throws Exception {
		Calendar at = fromNow(1);
		schedule(app, entry(at, "Event", "開始します"), entry(fromNow(3), "Later", "後で"));
		start("setNotificationAlarm");
		start("requestNotification");
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("fromNotification", open.getStringExtra("type"));

		ActivityController<NotificationActivity> ac = Robolectric.buildActivity(NotificationActivity.class, open).setup();
		// Passing null means any dialog counts. The body reads back unchanged after its trip
		// through Shift_JIS.
		AlertDialog dialog = dialogShown(null);
		assertEquals("Event", shadowOf(dialog).getTitle().toString());
		assertEquals("開始します", shadowOf(dialog).getMessage().toString());
		// Showing the notification also starts the service again with setNotificationAlarm, to arm
		// the alarm once more.
		Intent rearm = shadowOf(app).getNextStartedService();
		assertEquals("setNotificationAlarm", rearm.getStringExtra("type"));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent launch = shadowOf(ac.get()).getNextStartedActivity();
		assertEquals("jp.co.ixvoNex.MainActivity", launch.getComponent().getClassName());
		// The launch extra is the entry's time as year/month/day hour:minute:second with no zero
		// padding, so March appears as 3, not 03.
		assertEquals(at.get(Calendar.YEAR) + "/" + (at.get(Calendar.MONTH) + 1) + "/" + at.get(Calendar.DAY_OF_MONTH) + " "
				+ at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE) + ":" + at.get(Calendar.SECOND),
				launch.getStringExtra("type"));
		assertTrue(ac.get().isFinishing());
		// destroying it dismisses the dialog, so that the next alarm shows its own
		ac.pause().stop().destroy();
		assertTrue(shadowOf(ac.get().klock).isEnabled());
		// Polls up to about 10 s until the first dialog closes, so that dialogShown below can tell
		// the second dialog apart from it.
		for (int i = 0; i < 1000 && dialog.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		ActivityController<NotificationActivity> second = Robolectric.buildActivity(NotificationActivity.class, open).setup();
		// The negative button only finishes the activity; it starts no activity at all.
		dialogShown(dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(second.get().isFinishing());
		assertNull(shadowOf(second.get()).getNextStartedActivity());
	}

	@Test
	public void stopCancelsTheArmedAlarm() throws Exception {
		schedule(app, entry(fromNow(1), "Event", "body"));
		start("setNotificationAlarm");
		assertTrue(shadowOf(am).getNextScheduledAlarm() != null);
		// requestStop cancels the pending alarm, so none stays scheduled.
		start("requestStop");
		assertNull(shadowOf(am).getNextScheduledAlarm());
	}

	@Test
	public void bootCompletedArmsTheAlarmAgain() throws Exception {
		Calendar at = fromNow(5);
		schedule(app, entry(at, "Event", "body"));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records startService, so the recorded request is run here through
		// start.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(MainService.class.getName(), service.getComponent().getClassName());
		assertEquals("setNotificationAlarm", service.getStringExtra("type"));
		start(service.getStringExtra("type"));
		// Seconds are compared because the service leaves the current millisecond in the trigger
		// time.
		assertEquals(at.getTimeInMillis() / 1000, shadowOf(am).getNextScheduledAlarm().getTriggerAtMs() / 1000);
	}
}
