/*
 * Calls the engine-facing managers by name through TestEngine.call and checks what they return.
 * The calls cover files, assets and ZIP entries, image decoding, text drawing, cropping and
 * gallery saves, intents, the shutter sound, alerts, permissions, audio playback, device info,
 * orientation, and location with reverse geocoding. Yes-or-no results come back as the ints 1 or
 * 0. Most lookups that find nothing give null, while sizes give 0. Robolectric shadows supply
 * storage state, media info, sensor events, location fixes and geocoder answers, and a few private
 * fields are reached through reflection.
 */
package com.tallario.util;

import static jp.co.ixvoNex.TestEngine.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.tallario.util.audio.D100AudioPlayerN2J;
import com.tallario.util.device.D100DeviceInfo;
import com.tallario.util.location.D100LocationManager;
import com.tallario.util.location.D100LocationPlacemark;
import com.tallario.util.location.D100LocationPlacemarkManager;
import com.tallario.util.sensor.D100DeviceOrientation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.ixvoNex.MainActivity;
import jp.co.ixvoNex.TestEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Plays the engine: each call goes through the manager that the engine stand-in registered. */
@RunWith(RobolectricTestRunner.class)
public class N2JManagersTest {
	/**
	 * Names the manager for the calls prefixed FM, IC, GR, IN, SN, AL and PM.
	 */
	private static final String UTIL = "D100UtilN2JManager";
	private MainActivity activity;

	@Before
	public void setUp() {
		// TestEngine is reset before each launch, so no state from an earlier test carries over.
		TestEngine.reset();
		activity = TestEngine.launch().get();
	}

	private void idle() {
		// Runs whatever the managers posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a w×h bitmap filled with one colour and encodes it as PNG. PNG is lossless, so the
	 * quality of 100 has no effect.
	 */
	private static byte[] png(int w, int h, int color) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void filesInTheAppAssetsAndZip() throws Exception {
		byte[] data = "engine data".getBytes("UTF-8");
		assertEquals(1, call(UTIL, "FMdumpToFileAtOnce", "save.dat", data));
		assertArrayEquals(data, (byte[]) call(UTIL, "FMloadfileAtOnce", "save.dat"));
		assertEquals(1, call(UTIL, "FMtestExistance", "save.dat"));
		assertEquals(1, call(UTIL, "FMmkdir", "cache1"));
		// The root, named by the empty path, now holds save.dat and cache1. The listing order is
		// not fixed, hence the sort.
		assertEquals(2, call(UTIL, "FMgetNumberOfFiles", ""));
		String[] list = (String[]) call(UTIL, "FMgetFileList", "");
		Arrays.sort(list);
		assertArrayEquals(new String[] { "cache1", "save.dat" }, list);
		assertEquals(1, call(UTIL, "FMremove", "save.dat"));
		assertEquals(0, call(UTIL, "FMtestExistance", "save.dat"));
		// A removed file loads as null, and listing the empty cache1 gives null rather than an
		// empty array.
		assertNull(call(UTIL, "FMloadfileAtOnce", "save.dat"));
		assertNull(call(UTIL, "FMgetFileList", "cache1"));

		byte[] asset = (byte[]) call(UTIL, "FMloadResource", "web/indicator.png");
		assertEquals(asset.length, call(UTIL, "FMgetResourceFileSize", "web/indicator.png"));
		// 0x89 is the first byte of the PNG signature, so the asset bytes are a PNG.
		assertEquals((byte) 0x89, asset[0]);
		// A missing asset gives size 0 and null data.
		assertEquals(0, call(UTIL, "FMgetResourceFileSize", "web/none.png"));
		assertNull(call(UTIL, "FMloadResource", "web/none.png"));

		byte[] big = new byte[100000];
		// Seed 1 makes the 100000 bytes the same on every run, and random bytes barely compress,
		// so this entry stays large inside the archive.
		new java.util.Random(1).nextBytes(big);
		File zip = new File(activity.getCacheDir(), "contents.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("model/a.txt"));
			out.write(data);
			out.closeEntry();
			out.putNextEntry(new ZipEntry("model/big.bin"));
			out.write(big);
			out.closeEntry();
		}
		assertArrayEquals(data, (byte[]) call(UTIL, "FMloadFileFromZIPFile", zip.getPath(), "model/a.txt"));
		assertArrayEquals(big, (byte[]) call(UTIL, "FMloadFileFromZIPFile", zip.getPath(), "model/big.bin"));
		// A missing entry and a missing archive both give null.
		assertNull(call(UTIL, "FMloadFileFromZIPFile", zip.getPath(), "model/b.txt"));
		assertNull(call(UTIL, "FMloadFileFromZIPFile", zip.getPath() + ".none", "model/a.txt"));
	}

	@Test
	public void imagesDecodeDrawCropAndSaveToTheGallery() throws Exception {
		D100ImageN2J img = (D100ImageN2J) call(UTIL, "ICconvertPNG2ARGB", png(3, 2, Color.BLUE));
		assertEquals(3, img.width);
		assertEquals(2, img.height);
		// Pixels are stored row by row, so index 5 of a 3×2 image is the last pixel, at row 1,
		// column 2.
		assertEquals(Color.BLUE, img.argb[5]);
		// Bytes that are not an image still give an object, but its argb is null.
		assertNull(((D100ImageN2J) call(UTIL, "ICconvertImage2ARGB", new byte[] { 1, 2, 3 })).argb);

		// The returned pair is the width and height that size the white canvas below.
		int[] size = (int[]) call(UTIL, "GRgetStringSize", "AR", "", 20);
		assertTrue(size[0] > 0 && size[1] > 0);
		int[] white = new int[size[0] * size[1]];
		Arrays.fill(white, Color.WHITE);
		D100ImageN2J drawn = (D100ImageN2J) call(UTIL, "GRdrawString", white, size[0], size[1], "AR", 0, 0, "", 20, Color.BLACK, 1);
		int changed = 0;
		for (int p : drawn.argb) {
			changed += (p != Color.WHITE) ? 1 : 0;
		}
		// Some returned pixel is no longer white, yet the first pixel of the array passed in is
		// still white.
		assertTrue(changed > 0);
		assertEquals(Color.WHITE, white[0]);

		Bitmap src = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.RED);
		// The arguments read as x, y, width and height: starting at (1,1), a 2×3 crop ends at x 3
		// and y 4, inside the 4×4 source.
		Bitmap crop = (Bitmap) call(UTIL, "GRcrop", src, 1, 1, 2, 3);
		assertEquals(2, crop.getWidth());
		assertEquals(3, crop.getHeight());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With storage marked mounted, the write check gives 1.
		assertEquals(1, call(UTIL, "FMsdcardWriteReady"));
		// Saves the 3×2 pixels as a PNG under the folder named by the fourth argument and inserts
		// a MediaStore row. The row's size matches the length of the written file.
		assertEquals(1, call(UTIL, "GRsaveImageToSDCard", img.argb, 3, 2, "ixvoNex", 1, 100, 90));
		android.content.ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
		File saved = new File(values.getAsString(MediaStore.Images.Media.DATA));
		assertTrue(saved.getPath().startsWith(Environment.getExternalStorageDirectory() + "/ixvoNex/"));
		assertEquals(saved.length(), (long) values.getAsLong(MediaStore.Images.Media.SIZE));
	}

	@Test
	public void intentsOpenBrowserMailerAndDialer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		call(UTIL, "INopenBrowser", "https://example.com/");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://example.com/"), browser.getData());

		byte[] jpeg = png(2, 2, Color.GREEN);
		call(UTIL, "INopenMailer", "to@example.com", "Subject", "Text", jpeg, "photo.png");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("image/png", mail.getType());
		assertArrayEquals(new String[] { "to@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
		Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is written to a file whose length equals the number of bytes passed in.
		assertEquals(jpeg.length, new File(attached.getPath()).length());

		// One buffer holds both images, and the sizes array {3, length−3} splits it. The first
		// file gets 3 bytes and the second gets the rest.
		call(UTIL, "INopenMailerWithMultiImages", "", "S", "T", 2, new int[] { 3, jpeg.length - 3 }, jpeg, "p.jpg");
		Intent multi = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, multi.getAction());
		java.util.ArrayList<Uri> uris = multi.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(3, new File(uris.get(0).getPath()).length());
		assertEquals(jpeg.length - 3, new File(uris.get(1).getPath()).length());

		call(UTIL, "INopenPhone", "0312345678");
		Intent phone = shadowOf(activity).getNextStartedActivity();
		// The number is offered for dialling, not called: the intent is ACTION_DIAL with a tel:
		// URI.
		assertEquals(Intent.ACTION_DIAL, phone.getAction());
		assertEquals(Uri.parse("tel:0312345678"), phone.getData());
	}

	@Test
	public void shutterSoundSetsAndRestoresTheEnvironmentAndPlaysForItsDuration() throws Exception {
		AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// A silent ringer and music volume 2 are the settings the shutter preparation overrides
		// and SNresetEnvironment restores.
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		D100Sound snd = (D100Sound) call(UTIL, "SNcreateSoundObject");
		call(UTIL, "SNprepareToPlayShutter", snd);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
		// Music volume becomes 60 % of the maximum, cut to an int, so a maximum of 15 gives 9.
		assertEquals((int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.6), am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(1, call(UTIL, "SNisPreparedToPlayShutter", snd));
		call(UTIL, "SNresetEnvironment", snd);
		assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));

		// The number after the path is the play time in ms, as the timings below show. The two
		// samples get indexes 0 and 1.
		call(UTIL, "SNaddSoundFile", snd, "sound/shutter.wav", 100);
		call(UTIL, "SNaddSoundFile", snd, "sound/shutter.wav", 300);
		assertEquals(0, call(UTIL, "SNisSoundAdded", snd, 0));
		// the platform tells the sound pool that the samples loaded
		SoundPool pool = ReflectionHelpers.getField(snd, "mSoundPool");
		SoundPool.OnLoadCompleteListener loaded = ReflectionHelpers.getField(snd, "mLoadCompleteListener");
		// Sample IDs 1 and 2 report status 0, which means success. SNisSoundAdded gives 0 until
		// these calls arrive.
		loaded.onLoadComplete(pool, 1, 0);
		loaded.onLoadComplete(pool, 2, 0);
		assertEquals(1, call(UTIL, "SNisSoundAdded", snd, 0));
		// With nothing playing, the sound counts as done.
		assertEquals(1, call(UTIL, "SNplayHasDone", snd));
		// Sample 0 plays for 100 ms, so it is not done at once but is done after 150 ms. Sample 1
		// lasts 300 ms, so it is still playing at 150 ms.
		call(UTIL, "SNplay", snd, 0);
		assertEquals(0, call(UTIL, "SNplayHasDone", snd));
		Thread.sleep(150);
		assertEquals(1, call(UTIL, "SNplayHasDone", snd));
		call(UTIL, "SNplay", snd, 1);
		Thread.sleep(150);
		assertEquals(0, call(UTIL, "SNplayHasDone", snd));
		call(UTIL, "SNrelease", snd);
	}

	@Test
	public void alertAndToastShowTheirText() throws Exception {
		call(UTIL, "ALshowSimpleAlert", "Saved.");
		// Idling runs what the call posted to the main thread before the dialog and toast are
		// read.
		idle();
		assertEquals("Saved.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		call(UTIL, "ALshowSimpleToast", "Copied", 1000);
		idle();
		assertEquals("Copied", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void permissionCheckAndRequest() throws Exception {
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Index 0 stands for WRITE_EXTERNAL_STORAGE. While it is denied the check gives 0, and the
		// request passes code 12 through to the activity.
		assertEquals(0, call(UTIL, "PMcheckSelfPermission", 0));
		call(UTIL, "PMrequestPermissions", 0, 12);
		assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertEquals(1, call(UTIL, "PMcheckSelfPermission", 0));
	}

	@Test
	public void audioPlayerPlaysLoopsPausesAndStops() throws Exception {
		String path = new File(activity.getFilesDir(), "bgm.mp3").getPath();
		// Registers a 3000 ms clip with no preparation delay for this path, so the player can
		// prepare without a real file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		String audio = "D100AudioPlayerN2JManager";
		D100AudioPlayerN2J player = (D100AudioPlayerN2J) call(audio, "N2JcreateJavaObject");
		call(audio, "N2JsetData", player, path);
		assertEquals(3000, call(audio, "N2JgetDurationInMSec", player));
		call(audio, "N2JsetLoop", player, 1);
		call(audio, "N2Jplay", player);
		assertEquals(1, call(audio, "N2JisPlaying", player));
		assertEquals(1, call(audio, "N2JisLoop", player));
		// Advances the shadow clock 500 ms during playback, which is the position read after the
		// pause.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		call(audio, "N2Jpause", player);
		assertEquals(0, call(audio, "N2JisPlaying", player));
		assertEquals(500, call(audio, "N2JgetCurrentTimeInMSec", player));
		call(audio, "N2Jplay", player);
		// Stop rewinds: playback ends and the position returns to 0.
		call(audio, "N2Jstop", player);
		idle();
		assertEquals(0, call(audio, "N2JisPlaying", player));
		assertEquals(0, call(audio, "N2JgetCurrentTimeInMSec", player));
		call(audio, "N2JsetVolume", player, 0.5f);
		// The volume reads back exactly as it was set.
		assertEquals(0.5f, (float) call(audio, "N2JgetVolume", player), 0f);
		call(audio, "N2Jrelease", player);
	}

	@Test
	public void deviceInfoAndOrientation() throws Exception {
		String info = "D100DeviceInfoN2JManager";
		D100DeviceInfo dev = (D100DeviceInfo) call(info, "N2JcreateJavaObject");
		// The device code is Build.MODEL, and the OS version is Build.VERSION.RELEASE.
		assertEquals(Build.MODEL, call(info, "N2JgetDeviceCode", dev));
		assertEquals("1.0", call(info, "N2JgetVersion", dev));
		assertEquals("ixvoNex", call(info, "N2JgetAppliName", dev));
		assertEquals(Build.VERSION.RELEASE, call(info, "N2JgetOSVersion", dev));
		assertNotEquals(null, call(info, "N2JgetUAString", dev));

		String ori = "D100DeviceOrientationN2JManager";
		D100DeviceOrientation obj = (D100DeviceOrientation) call(ori, "N2JcreateJavaObject");
		call(ori, "N2Jprepare", obj);
		// the accelerometer reports gravity along x, as the sensor manager would
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Ten identical readings are fed straight to the listener. The result comes back as an
		// int, so it is compared by ordinal.
		for (int i = 0; i < 10; i++) {
			SensorEvent event = SensorEventBuilder.newBuilder().setSensor(accel).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setValues(new float[] { 9.8f, 0f, 0f }).build();
			obj.onSensorChanged(event);
		}
		assertEquals(D100DeviceOrientation.Orientation.LANDSCAPE_HomeButtonRight.ordinal(), call(ori, "N2JcurrentOrientation", obj));
		call(ori, "N2JsetIdle", obj);
	}

	@Test
	public void locationFixAndPlacemark() throws Exception {
		String loc = "D100LocationN2JManager";
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		D100LocationManager man = (D100LocationManager) call(loc, "LMcreateLocationManager");
		assertEquals(1, call(loc, "LMisGPSAvailable", man));
		// The slots are year, month, day, hour, minute, second, latitude, longitude and accuracy.
		// Before any fix all are zero except accuracy, which is -1.
		assertArrayEquals(new double[] { 0, 0, 0, 0, 0, 0, 0, 0, -1 }, (double[]) call(loc, "LMgetLastLocation", man), 0);
		call(loc, "LMsetUseGPS", man, 1);
		call(loc, "LMstartUpdatingLocation", man);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.68);
		fix.setLongitude(139.76);
		fix.setAccuracy(12f);
		Calendar at = Calendar.getInstance();
		at.set(2026, Calendar.MARCH, 4, 5, 6, 7);
		fix.setTime(at.getTimeInMillis());
		// simulateLocation hands the fix to the registered listener, and idling lets that callback
		// run.
		shadowOf(lm).simulateLocation(fix);
		idle();
		// The month slot counts from 1, so Calendar.MARCH, which is 2, reads back as 3.
		assertArrayEquals(new double[] { 2026, 3, 4, 5, 6, 7, 35.68, 139.76, 12 }, (double[]) call(loc, "LMgetLastLocation", man), 1e-9);
		call(loc, "LMstopUpdatingLocation", man);

		Address address = new Address(Locale.JAPAN);
		address.setLatitude(35.68);
		address.setLongitude(139.76);
		address.setCountryCode("JP");
		address.setCountryName("Japan");
		address.setAdminArea("Tokyo");
		address.setLocality("Chiyoda");
		D100LocationPlacemarkManager pm = (D100LocationPlacemarkManager) call(loc, "LPcreateLocationPlacemarkManager");
		// the geocoding service's answer
		shadowOf((Geocoder) ReflectionHelpers.getField(pm, "mGeocoder")).setFromLocation(Collections.singletonList(address));
		for (int n = 0; n < 2; n++) { // each request is looked up, the second too
			call(loc, "LPrequestPlacemark", pm, 35.68, 139.76);
			// Polls up to 500 times, 10 ms apart, while the state is 1, then expects state 2,
			// which marks a finished lookup.
			for (int i = 0; i < 500 && (int) call(loc, "LPcheckState", pm) == 1; i++) {
				Thread.sleep(10);
			}
			assertEquals(2, call(loc, "LPcheckState", pm));
		}
		D100LocationPlacemark place = (D100LocationPlacemark) call(loc, "LPgetPlacemarkResult", pm);
		assertEquals("JP", place.countryCode);
		// The state field holds the address's admin area.
		assertEquals("Tokyo", place.state);
		assertEquals("Chiyoda", place.locality);
		// A field the address lacks comes back as an empty string, not null.
		assertEquals("", place.thoroughfare);
	}
}
