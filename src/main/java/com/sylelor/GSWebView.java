/*
 * Extends WebView so that the back key is always consumed here. Depending on the swallow flag set
 * by GSPurchaseLayout, a back press either closes a popup through the listener or is passed on to
 * the game's GL surface view. Static helpers open a URL or a mailto link in external activities.
 */
package com.sylelor;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

public class GSWebView extends WebView {
	/**
	 * True by default, so back goes to the game; GSPurchaseLayout sets it false while a popup is
	 * open.
	 */
	private Boolean mSwallowKey = true;
	private IGSWebViewListener listener = null;

	public GSWebView(Context context) {
		super(context);
	}

	public void setWebViewListener(IGSWebViewListener _listener) {
		listener = _listener;
	}

	public void setSwallowKey(Boolean swallowKey) {
		mSwallowKey = swallowKey;
	}

	/**
	 * Back is reported as handled even with no listener, in which case nothing else happens.
	 * Exceptions from the GL view lookup are ignored.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			try {
				if (listener != null) {
					if (!mSwallowKey) {
						listener.onKeyDownSwallowKeyNO();
					} else {
						GSGameInstance
								.getSharedInstance()
								.getGLSurfaceView()
								.onKeyUp(keyCode, event);
					}
				}
			} catch (Exception e) {
			}

			return true;
		} else
			return super.onKeyUp(keyCode, event);
	}

	public static void openUrl(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		GSGameInstance.getSharedInstance().getContext().startActivity(intent);
	}

	/**
	 * Turns a mailto URI into an email send intent, passing CC only when one is present.
	 */
	public static void mailTo(String mailto) {
		MailTo mt = MailTo.parse(mailto);
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
		i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
		i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
		i.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? null : new String[] { mt.getCc() });
		i.setType("message/rfc822");
		GSGameInstance.getSharedInstance().getContext().startActivity(i);
	}

	public interface IGSWebViewListener {
		public void sendString(String value);

		public void onKeyDownSwallowKeyNO();
	}
}
