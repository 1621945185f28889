/*
 * Robolectric tests of the in-app web browser. TestEngine.call invokes the named N2J methods of
 * D100WebViewManagerN2J, and TestEngine.get reads back the values reported to the engine side.
 * show builds and opens the browser and returns it. Each test then calls the page's WebViewClient
 * callbacks directly and checks views, started intents, the clipboard and dialogs.
 */
package com.BelvaRex.fw_module.web;

import static jp.co.ixvoNex.TestEngine.call;
import static jp.co.ixvoNex.TestEngine.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tallario.qarappli.AR3DViewController;

import java.time.Duration;
import java.util.Date;

import jp.co.ixvoNex.MainActivity;
import jp.co.ixvoNex.TestEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Plays the engine through the registered manager, and the page engine through the WebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {
	/**
	 * Name used both for call and for the system property key, "qarappli." + WEB, under which the
	 * manager is found.
	 */
	private static final String WEB = "D100WebViewManagerN2J";
	/**
	 * Twenty-nine asset paths, handed to the manager as a single array.
	 */
	static final String[] TYPE_A = {
		"web/typeA/navbar.png", "web/typeA/close.png", "web/typeA/close_on.png", "web/typeA/action.png",
		"web/typeA/action_on.png", "web/typeA/toolbar.png", "web/typeA/back.png", "web/typeA/back_dis.png",
		"web/typeA/forward.png", "web/typeA/forward_dis.png", "web/typeA/reload.png", "web/typeA/rollover.png",
		"web/typeA/sheet_bg.png", "web/typeA/gray_l.png", "web/typeA/gray_c.png", "web/typeA/gray_r.png",
		"web/typeA/black_l.png", "web/typeA/black_c.png", "web/typeA/black_r.png", "web/typeA/rlov_l.png",
		"web/typeA/rlov_c.png", "web/typeA/rlov_r.png", "web/typeA/copy.png", "web/typeA/copy_on.png",
		"web/typeA/mail.png", "web/typeA/mail_on.png", "web/typeA/browser.png", "web/typeA/browser_on.png",
		"web/typeA/cancel.png" };
	private static final String URL = "https://example.com/top";
	private MainActivity activity;
	/**
	 * The AR controller that the browser is expected to be added to.
	 */
	private AR3DViewController ar;

	@Before
	public void setUp() {
		TestEngine.reset();
		activity = TestEngine.launch().get();
		ar = TestEngine.controller(activity);
	}

	private void idle() {
		// Runs the tasks posted to the main looper, such as the work N2Jshow posts, without moving
		// the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * typeA selects the typeA image set; otherwise typeB is used. The indicator image and type are
	 * set before N2Jshow, and idle lets the browser be built before it is read from the registered
	 * manager.
	 */
	private D100WebBrowser show(String[] typeA, String[] typeB) throws Exception {
		if (typeA != null) {
			call(WEB, "N2JsetImagePathsForTypeA", (Object) typeA);
		} else {
			call(WEB, "N2JsetImagePathsForTypeB", (Object) typeB);
		}
		call(WEB, "N2JsetImageForIndicator", "web/indicator.png");
		call(WEB, "N2JsetIndicatorType", 1);
		call(WEB, "N2Jshow", URL);
		idle();
		return ((D100WebViewManagerN2J) System.getProperties().get("qarappli." + WEB)).mBrowser;
	}

	private static WebView page(D100WebBrowser browser) {
		return browser.mWebView.mWebView;
	}

	private static WebViewClient client(D100WebBrowser browser) {
		return shadowOf(page(browser)).getWebViewClient();
	}

	@Test
	public void typeAShowsThePageWithItsTitleUrlAndHistory() throws Exception {
		// Set before show; the test checks that it reaches the page as mRequestPostString.
		call(WEB, "N2JsetPostData", "q=1");
		D100WebBrowser browser = show(TYPE_A, null);
		assertTrue(browser.getParent() == ar);
		assertEquals(View.VISIBLE, browser.mToolBarBase.getVisibility());
		assertEquals(View.VISIBLE, browser.mLoadingIndicatorBaseView.getVisibility());
		assertEquals("q=1", browser.mWebView.mRequestPostString);

		WebView page = page(browser);
		// With two history entries and the current one last, back is possible and forward is not.
		shadowOf(page).pushEntryToHistory("https://example.com/first");
		shadowOf(page).pushEntryToHistory(URL);
		// Plays a full load: start, load, finish. The labels are read only after onPageFinished.
		client(browser).onPageStarted(page, URL, null);
		page.loadUrl(URL);
		client(browser).onPageFinished(page, URL);
		assertEquals(page.getTitle(), browser.mTitleStringLabel.getText().toString());
		assertEquals(URL, browser.mUrlStringLabel.getText().toString());
		assertTrue(browser.mToolBarItem_goBackButton.isEnabled());
		assertFalse(browser.mToolBarItem_goForwardButton.isEnabled());
		// The indicator is hidden within 1000 ms of the finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.INVISIBLE, browser.mLoadingIndicatorBaseView.getVisibility());

		// Each toolbar button calls the WebView once.
		browser.mToolBarItem_goBackButton.performClick();
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		browser.mToolBarItem_reloadButton.performClick();
		assertEquals(1, shadowOf(page).getReloadInvocations());
	}

	@Test
	public void actionSheetCopiesMailsAndOpensTheUrl() throws Exception {
		D100WebBrowser browser = show(TYPE_A, null);
		WebView page = page(browser);
		page.loadUrl(URL);
		// The sheet is visible at once; idle lets its layout run so the cancel button has a
		// measured size.
		browser.mNavBarItem_actionButton.performClick();
		assertEquals(View.VISIBLE, browser.mActionSheetLayout.getVisibility());
		idle();
		View cancel = browser.mActionSheet_CancelButton;
		int[] at = new int[2];
		cancel.getLocationOnScreen(at);
		// The cancel button must lie inside its parent and end above the bottom of the screen.
		assertTrue(cancel.getHeight() > 0 && cancel.getBottom() <= ((View) cancel.getParent()).getHeight());
		assertTrue(at[1] + cancel.getHeight() <= activity.getResources().getDisplayMetrics().heightPixels);

		browser.mActionSheet_CopyButton.performClick();
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(URL, cm.getPrimaryClip().getItemAt(0).getText().toString());

		browser.mActionSheet_MailButton.performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The subject is the page title in corner brackets, and the body is that line followed by
		// the URL; "webViewOnActionMailURL" being "1" means the engine side was told about the
		// mail.
		assertEquals("「" + page.getTitle() + "」", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("「" + page.getTitle() + "」\n" + URL, mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("1", get("webViewOnActionMailURL"));

		// Opening in the browser starts a VIEW intent for the URL and reports
		// "webViewOnActionOpenBrowser".
		browser.mActionSheet_BrowserButton.performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(URL), view.getData());
		assertEquals("1", get("webViewOnActionOpenBrowser"));
		// After an action, the sheet slides out and is hidden within 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, browser.mActionSheetLayout.getVisibility());

		browser.mNavBarItem_actionButton.performClick();
		browser.mActionSheet_CancelButton.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, browser.mActionSheetLayout.getVisibility());

		// shown again while the hide still slides out
		browser.mNavBarItem_actionButton.performClick();
		browser.mActionSheet_CancelButton.performClick();
		// The sheet is shown again before its hide ends; after 500 ms it must still be visible,
		// with the cancel button still attached.
		browser.mNavBarItem_actionButton.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, browser.mActionSheetLayout.getVisibility());
		assertTrue(browser.mActionSheet_CancelButton.getParent() != null);

		// a button laid out before it has images
		new com.tallario.util.D100ExtendableButton(activity).layout(0, 0, 100, 40);
	}

	@Test
	public void pageLinksOpenOnlyWhatABrowserMay() throws Exception {
		D100WebBrowser browser = show(TYPE_A, null);
		WebView page = page(browser);
		assertTrue(client(browser).shouldOverrideUrlLoading(page, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.scanner", intent.getPackage());
		assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertNull(intent.getComponent());
	}

	@Test
	public void loadErrorRetriesAtFirstThenAsksAndNoCloses() throws Exception {
		D100WebBrowser browser = show(TYPE_A, null);
		WebView page = page(browser);
		String second = "https://example.com/second";
		// A first connection error gets no dialog; within 1000 ms the failed URL is loaded again.
		client(browser).onReceivedError(page, WebViewClient.ERROR_CONNECT, "unreachable", second);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(second, shadowOf(page).getLastLoadedUrl());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Moves the last retry time back by 4001 ms, so the next error is treated as coming after
		// the quick-retry period and shows the dialog.
		browser.mRetryTime -= 4001;
		client(browser).onReceivedError(page, WebViewClient.ERROR_CONNECT, "unreachable", second);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("通信エラー", shadowOf(dialog).getTitle().toString());
		// The negative button closes the browser: "webViewOnClose" is reported and the browser
		// leaves its parent.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("1", get("webViewOnClose"));
		assertNull(browser.getParent());
	}

	@Test
	public void quickRetryKeepsThePostDataOnlyForTheFirstUrl() throws Exception {
		call(WEB, "N2JsetPostData", "q=1");
		D100WebBrowser browser = show(TYPE_A, null);
		WebView page = page(browser);
		// new String gives a distinct object equal to URL, so the browser must recognise the top
		// URL by its content, not by identity.
		client(browser).onReceivedError(page, WebViewClient.ERROR_CONNECT, "unreachable", new String(URL));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Retrying the top URL keeps both its post data and the top URL.
		assertEquals("q=1", browser.mWebView.mRequestPostString);
		assertEquals(URL, browser.mWebView.mTopUrlStr);

		String second = "https://example.com/second";
		// An error on any other URL drops the post data before that URL is reloaded.
		client(browser).onReceivedError(page, WebViewClient.ERROR_CONNECT, "unreachable", second);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNull(browser.mWebView.mRequestPostString);
		assertEquals(second, shadowOf(page).getLastLoadedUrl());

		// once the retried pages have loaded, the next page starts the indicator again
		client(browser).onPageStarted(page, URL, null);
		client(browser).onPageFinished(page, URL);
		client(browser).onPageStarted(page, second, null);
		client(browser).onPageFinished(page, second);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertEquals(View.INVISIBLE, browser.mLoadingIndicatorBaseView.getVisibility());
		client(browser).onPageStarted(page, "https://example.com/third", null);
		assertEquals(View.VISIBLE, browser.mLoadingIndicatorBaseView.getVisibility());
	}

	/**
	 * Records whether proceed was called; cancel does nothing, so the tests check proceed alone.
	 */
	private static class RecordingHandler extends SslErrorHandler {
		boolean proceeded;

		@Override
		public void proceed() {
			proceeded = true;
		}

		@Override
		public void cancel() {
		}
	}

	@Test
	public void sslErrorProceedsOnlyOnTrustedHosts() throws Exception {
		// The host is added before show, so the browser has it from the start.
		call(WEB, "N2JaddSSLTrustedHost", "trusted.example.com");
		D100WebBrowser browser = show(TYPE_A, null);
		WebView page = page(browser);
		// One certificate serves all three errors; only the host and the added error types differ.
		SslCertificate cert = new SslCertificate("self", "self", new Date(0), new Date());
		RecordingHandler trusted = new RecordingHandler();
		// An SSL_UNTRUSTED error on a host added through N2JaddSSLTrustedHost proceeds without a
		// dialog.
		client(browser).onReceivedSslError(page, trusted, new SslError(SslError.SSL_UNTRUSTED, cert, "https://trusted.example.com/"));
		idle();
		assertTrue(trusted.proceeded);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		RecordingHandler other = new RecordingHandler();
		// The same error on a host that was not added does not proceed and shows the
		// security-error dialog.
		client(browser).onReceivedSslError(page, other, new SslError(SslError.SSL_UNTRUSTED, cert, "https://other.example.com/"));
		idle();
		assertFalse(other.proceeded);
		assertEquals("セキュリティエラー", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		RecordingHandler mismatch = new RecordingHandler();
		SslError error = new SslError(SslError.SSL_UNTRUSTED, cert, "https://trusted.example.com/");
		// A host that was added but also has SSL_IDMISMATCH does not proceed either.
		error.addError(SslError.SSL_IDMISMATCH);
		client(browser).onReceivedSslError(page, mismatch, error);
		assertFalse(mismatch.proceeded);
	}

	@Test
	public void typeBHasNoToolbarAndBackWithoutHistoryCloses() throws Exception {
		// Type B takes four image paths and builds no toolbar.
		D100WebBrowser browser = show(null, new String[] {
				"web/typeB/bar.png", "web/typeB/close.png", "web/typeB/close_on.png", "web/typeB/logo.png" });
		assertTrue(browser.getParent() == ar);
		assertNull(browser.mToolBarBase);
		// The URL is loaded directly, with no post data set.
		assertEquals(URL, shadowOf(page(browser)).getLastLoadedUrl());
		// A back key with no page history closes the browser, reports "webViewOnClose" and removes
		// the browser from its parent.
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("1", get("webViewOnClose"));
		assertNull(browser.getParent());
	}
}
