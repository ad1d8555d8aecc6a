/*
 * Drives the activity under Robolectric and checks its web view settings, loading dialog, link
 * handling, call confirmation, the JavaScript "phone" bridge, and the menu and back keys. setUp
 * builds a fully started activity before each test and keeps its web view and that view's shadow.
 * Later tests use the shadow to read the last loaded URL, fetch the installed clients and count
 * goBack calls. Helpers at the end pass key presses to onKeyDown, press dialog buttons and drain
 * the main looper, and read the next started intent, so dialog and call checks only see work that
 * has actually run.
 */
package com.beldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BeldevexActivityTest {
	/**
	 * Base for every expected page address; the activity must load SITE plus a page name, so a
	 * host or path change there must be mirrored here.
	 */
	static final String SITE = "http://www.vendor.example/app/";

	BeldevexActivity activity;
	WebView webView;
	ShadowWebView shadowWebView;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so the first page load and
		// the loading dialog already exist when each test begins.
		activity = Robolectric.buildActivity(BeldevexActivity.class).setup().get();
		webView = activity.findViewById(R.id.webview);
		shadowWebView = shadowOf(webView);
	}

	@Test
	public void launchLoadsTheSiteUnderTheWelcomeViewAndLoadingDialog() {
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertFalse(webView.getSettings().getAllowFileAccess());
		assertTrue(webView.getSettings().supportZoom());
		assertEquals(SITE + "index.php", shadowWebView.getLastLoadedUrl());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.menu).getVisibility());
		// The newest dialog right after launch is taken to be the loading dialog, so startup must
		// show nothing after it.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals("正在努力加载数据...", shadowOf((AlertDialog) loading).getMessage().toString());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("welcome_played", false));
	}

	@Test
	public void progressAboveSixtyHidesTheWelcomeViewAndLoadingDialog() {
		Dialog loading = ShadowDialog.getLatestDialog();
		// 60 is the boundary: at exactly 60 nothing changes, and only 61 hides both the welcome
		// view and the dialog, so the threshold check must stay strictly greater than 60.
		shadowWebView.getWebChromeClient().onProgressChanged(webView, 60);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome).getVisibility());
		assertTrue(loading.isShowing());
		shadowWebView.getWebChromeClient().onProgressChanged(webView, 61);
		assertEquals(View.GONE, activity.findViewById(R.id.welcome).getVisibility());
		assertFalse(loading.isShowing());
	}

	@Test
	public void aLinkLoadsInTheWebViewBehindANewLoadingDialog() {
		Dialog first = ShadowDialog.getLatestDialog();
		// True means the client handled the link itself; the URL then shows as last loaded, and a
		// new dialog, not the launch one, is showing.
		assertTrue(client().shouldOverrideUrlLoading(webView, SITE + "item.php?id=7"));
		assertEquals(SITE + "item.php?id=7", shadowWebView.getLastLoadedUrl());
		Dialog loading = ShadowDialog.getLatestDialog();
		assertNotSame(first, loading);
		assertTrue(loading.isShowing());
	}

	@Test
	public void aTelLinkAsksBeforeCalling() {
		assertTrue(client().shouldOverrideUrlLoading(webView, "tel:12345"));
		// The last loaded URL is still index.php, proving a tel link never reaches the web view.
		assertEquals(SITE + "index.php", shadowWebView.getLastLoadedUrl());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("正在呼叫..", shadowOf(ask).getTitle().toString());
		assertEquals("您是否要呼叫 12345 ? ", shadowOf(ask).getMessage().toString());
		click(ask, DialogInterface.BUTTON_POSITIVE, "呼叫");
		assertCalled("tel:12345");

		// Second round: the negative button must close the prompt without starting any activity.
		client().shouldOverrideUrlLoading(webView, "tel:12345");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE, "取消");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theSitesPhoneBridgeAsksOnTheUiThreadBeforeCallingTelNumbersOnly() throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Object phone = shadowWebView.getJavascriptInterface("phone");
		Method call = phone.getClass().getMethod("call", String.class);
		// The bridge must not show the prompt directly; the newest dialog is unchanged until the
		// main looper is idled, so the prompt is posted to the UI thread.
		call.invoke(phone, "tel:10086");
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您是否要呼叫 10086 ? ", shadowOf(ask).getMessage().toString());
		click(ask, DialogInterface.BUTTON_POSITIVE, "呼叫");
		assertCalled("tel:10086");

		// A value without the tel: scheme is ignored, so no new dialog appears even after idling.
		call.invoke(phone, "sms:10086");
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		// Passing this link through the client raises a new loading dialog; recording it as newest
		// lets the next check detect that a repeated bridge call now shows no prompt.
		client().shouldOverrideUrlLoading(webView, "http://other.example/");
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		call.invoke(phone, "tel:10086");
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(loading, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theMenuKeyShowsThenHidesTheMenu() {
		View menu = activity.findViewById(R.id.menu);
		assertTrue(key(KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertTrue(key(KeyEvent.KEYCODE_MENU));
		assertEquals(View.GONE, menu.getVisibility());
	}

	@Test
	public void theBackKeyHidesTheMenuElseGoesBackWhenItCan() {
		View menu = activity.findViewById(R.id.menu);
		// The shadow only counts goBack calls, so setCanGoBack chooses which branch the back key
		// takes.
		shadowWebView.setCanGoBack(true);
		key(KeyEvent.KEYCODE_MENU);
		// While the menu is open, back only closes it; goBack is not called.
		assertTrue(key(KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(0, shadowWebView.getGoBackInvocations());

		assertTrue(key(KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowWebView.getGoBackInvocations());

		shadowWebView.setCanGoBack(false);
		// With no history, back is still consumed and the activity does not finish.
		assertTrue(key(KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowWebView.getGoBackInvocations());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void eachPageItemLoadsItsPageAndHidesTheMenu() {
		// Parallel arrays: item i must load SITE plus pages[i]; the menu is reopened each round
		// because every click closes it.
		int[] items = { R.id.history, R.id.favorite, R.id.feedback, R.id.about, R.id.update };
		String[] pages = { "browse.php", "collection.php", "feedback.php", "about.php", "update.php" };
		for (int i = 0; i < items.length; i++) {
			key(KeyEvent.KEYCODE_MENU);
			assertTrue(activity.findViewById(items[i]).performClick());
			assertEquals(SITE + pages[i], shadowWebView.getLastLoadedUrl());
			assertEquals(View.GONE, activity.findViewById(R.id.menu).getVisibility());
		}
		assertFalse(activity.isFinishing());
	}

	@Test
	public void exitFinishesTheActivity() {
		key(KeyEvent.KEYCODE_MENU);
		activity.findViewById(R.id.exit).performClick();
		assertTrue(activity.isFinishing());
	}

	WebViewClient client() {
		return shadowWebView.getWebViewClient();
	}

	boolean key(int keyCode) {
		// Calls onKeyDown directly, so the returned boolean is the activity's own answer on
		// whether it consumed the key.
		return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	void click(AlertDialog dialog, int which, String label) {
		// Checking the label first makes swapped buttons fail here rather than at the call check.
		assertEquals(label, dialog.getButton(which).getText().toString());
		dialog.getButton(which).performClick();
		// Button handlers may post work; idling runs it before the caller looks for a started
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void assertCalled(String number) {
		// getNextStartedActivity removes the intent it returns, so each check sees only the call
		// started since the previous one.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, started.getAction());
		assertEquals(number, started.getDataString());
	}
}
