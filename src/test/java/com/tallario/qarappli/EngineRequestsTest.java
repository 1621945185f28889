/*
 * Exercises the requests that the engine leaves in its shared key-value store. Each test sets keys
 * through TestEngine.set and runs frames of the AR3DViewController so that it polls them. It then
 * checks the dialogs, views and activities the controller opens and the keys it writes back. The
 * tests also show that each request is handled once: the controller clears or resets its request
 * key, so later frames open nothing more.
 */
package com.tallario.qarappli;

import static jp.co.ixvoNex.TestEngine.frames;
import static jp.co.ixvoNex.TestEngine.get;
import static jp.co.ixvoNex.TestEngine.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.tallario.billing.util.IabHelper;

import java.time.Duration;

import jp.co.ixvoNex.MainActivity;
import jp.co.ixvoNex.R;
import jp.co.ixvoNex.TestEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EngineRequestsTest {
	private MainActivity activity;
	private AR3DViewController ar;

	@Before
	public void setUp() {
		// The store is cleared before launching, so keys from an earlier test cannot trigger
		// requests.
		TestEngine.reset();
		activity = TestEngine.launch().get();
		ar = TestEngine.controller(activity);
		// One frame runs before any request is set.
		frames(ar, 1);
	}

	@Test
	public void localDialogShowsShiftJisTextOnceAndHandsBackTheButton() {
		set("LocalDialogType.2", "2");
		set("LocalDialogSJIS.2", "true");
		set("LocalDialogSubject.2", "お知らせ");
		set("LocalDialogBody.2", "本日は晴天なり");
		set("Localization.Cancel", "キャンセル");
		set("LocalDialogRequest", "2");
		// Keys for request 2 carry the number as their suffix. Two frames run, yet only one dialog
		// may appear.
		frames(ar, 2);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("本日は晴天なり", shadowOf(dialog).getMessage().toString());
		assertEquals("お知らせ", shadowOf(dialog).getTitle().toString());
		// Only the positive label is checked, and it reads OK.
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		// The negative button hands back 1 and removes LocalDialogRequest, so the next frame opens
		// no second dialog.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", get("LocalDialogResult.2"));
		assertNull(get("LocalDialogRequest"));
		frames(ar, 1);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void localDialogOfOneButtonReadsItsStringsAsTheyAre() {
		set("LocalDialogType.1", "1");
		set("LocalDialogSubject.1", "Title");
		set("LocalDialogBody.1", "Body");
		set("LocalDialogRequest", "1");
		frames(ar, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Body", shadowOf(dialog).getMessage().toString());
		// Type 1 has a single button: the negative one is not shown, and the positive one hands
		// back 0.
		assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", get("LocalDialogResult.1"));
	}

	@Test
	public void textInputHandsBackTheTextCutToItsMaximumLength() throws Exception {
		set("InputTextString", "hello");
		set("InputTextRequest", "10");
		frames(ar, 1);
		// The controller writes 0 over the request value 10 once the field is up, prefilled with
		// InputTextString.
		assertEquals("0", get("InputTextRequest"));
		EditText edit = ar.findViewById(R.id.editText);
		assertEquals("hello", edit.getText().toString());
		// the keyboard comes 100 ms after a worker thread asks for it
		for (int i = 0; i < 200 && !edit.hasFocus(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(edit.hasFocus());

		// The field gets 14 letters against the maximum of 10 from InputTextRequest. Done hands
		// back the first 10, sets InputTextResult to true and removes the field from the view.
		edit.setText("abcdefghijklmn");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("abcdefghij", get("InputTextString"));
		assertEquals("true", get("InputTextResult"));
		assertNull(ar.findViewById(R.id.editText));
	}

	@Test
	public void webUrlOpensTheBrowserOnce() {
		set("WebURL", "https://example.com/news");
		set("WebBrowserEnable", "true");
		// Two frames run but only one browser intent appears, because WebBrowserEnable is written
		// back as false after the first.
		frames(ar, 2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.com/news"), intent.getData());
		assertEquals("false", get("WebBrowserEnable"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void alertRetryCallsTheEngineAndClearsTheAlert() {
		set("Localization.ALERT3", "Network error");
		set("Localization.Retry", "Retry");
		set("AlertNo", "3");
		frames(ar, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network error", shadowOf(dialog).getMessage().toString());
		// The message comes from Localization.ALERT3, which matches AlertNo 3. The negative button
		// reads Close.
		assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// Retry sets retryHttpConnect to 1 and writes AlertNo back as 0.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", get("retryHttpConnect"));
		assertEquals("0", get("AlertNo"));

		set("AlertNo", "4");
		// No localized text is set for AlertNo 4. retryHttpConnect is not reset between the
		// alerts, so it still reads 1 from the retry above, and Close writes AlertNo back as 0.
		frames(ar, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", get("retryHttpConnect"));
		assertEquals("0", get("AlertNo"));
	}

	@Test
	public void abortFinishesTheActivity() {
		assertFalse(activity.isFinishing());
		set("AbortAppli", "true");
		frames(ar, 1);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void purchasesAreUnpaidUntilATestMarksTheProductBought() {
		assertEquals("true", get("IAPCanMakePurchase"));
		// The price handed back below equals this system property, keyed by the product ID.
		System.setProperty("billing.price.coin100", "¥120");
		set("IAPProductID", "coin100");
		set("IAPRequestProduct", "true");
		frames(ar, 1);
		assertEquals("false", get("IAPRequestProduct"));
		assertEquals("¥120", get("IAPPurchasePrice"));
		assertEquals("true", get("IAPProductFinish"));

		set("IAPRequestPurchase", "true");
		// Purchasing before markBought fails: the error flag is true and the finish flag is false.
		frames(ar, 1);
		assertEquals("true", get("IAPPaymentError"));
		assertEquals("false", get("IAPPaymentFinish"));

		set("IAPPaymentFlags", "true");
		// IAPPaymentFlags resets itself, the payment error and the product finish flag to false.
		frames(ar, 1);
		assertEquals("false", get("IAPPaymentFlags"));
		assertEquals("false", get("IAPPaymentError"));
		assertEquals("false", get("IAPProductFinish"));

		// Once the product is marked bought, the purchase finishes. It leaves a JSON receipt
		// naming the product and a non-empty date and signature.
		IabHelper.markBought("coin100");
		set("IAPRequestPurchase", "true");
		frames(ar, 1);
		assertEquals("true", get("IAPPaymentFinish"));
		assertEquals("false", get("IAPPaymentError"));
		assertTrue(get("IAPReceipt").contains("\"productId\":\"coin100\""));
		assertNotEquals("", get("IAPPurchaseDate"));
		assertNotEquals("", get("IAPSignature"));
	}
}
