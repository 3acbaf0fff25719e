package com.evrorex.ui.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evrorex.service.util.ABUrlEncoder;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;

import java.util.concurrent.CountDownLatch;

/**
 * The "evrorex" object of the app's web pages. Links rewritten by ActionHandler.updateHTMLEvents
 * call performAction with an encoded action, and confirm replaces the page's own confirm dialog.
 */
public class JavaScriptInterface {

	private final BaseActivity baseActivity;
	private final WebView webView;

	public JavaScriptInterface(BaseActivity baseActivity, WebView webView) {
		this.baseActivity = baseActivity;
		this.webView = webView;
	}

	/**
	 * Runs an encoded action (evrorex://... or module://...) for the current module. Called on the
	 * page's script thread, so the action is posted to the UI thread.
	 */
	@JavascriptInterface
	public void performAction(String encodedAction) {
		final String action = ABUrlEncoder.decode(encodedAction);
		baseActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleEvroRexUrl(action, baseActivity, webView);
			}
		});
	}

	/**
	 * Asks the question in an OK/Cancel dialog and answers true for OK. The script thread waits for
	 * the answer; called on the UI thread, where it cannot wait, it answers false.
	 */
	@JavascriptInterface
	public boolean confirm(final String message) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return false;
		}
		final boolean[] answer = new boolean[1];
		final CountDownLatch answered = new CountDownLatch(1);
		baseActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(baseActivity)
						.setMessage(message)
						.setPositiveButton(ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								answer[0] = true;
							}
						})
						.setNegativeButton(ConfigHelper.localize("button_cancel_message"), null)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								answered.countDown();
							}
						})
						.show();
			}
		});
		try {
			answered.await();
		} catch (InterruptedException e) {
			Log.e("JavaScriptInterface", e.getMessage(), e);
			Thread.currentThread().interrupt();
		}
		return answer[0];
	}

	/**
	 * Runs an evrorex: link of a page as an action of the current module.
	 */
	public static void handleEvroRexUrl(String url, BaseActivity baseActivity, WebView webView) {
		ActionHandler.getInstance().handleAction(baseActivity, Session.getInstance().getCurrentModule(), url);
	}
}
