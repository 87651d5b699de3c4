/*
 * Hosts the in-game purchase web page. A single instance owns a WebView, and static entry points
 * reach it by hopping onto the UI thread. The page talks back through a JavaScript object named
 * godgame, whose commands start Google Play purchases, open SMS or popup windows, and report
 * results to the Cocos2d-x script side as GS.dispatchCustomEvent calls run on the GL thread. Only
 * setWebViewMargins creates the WebView, so showWebView or setMargins must run before loadURL.
 * Each purchase outcome goes to the page's return URL twice: as a background GET and as a WebView
 * navigation.
 */
package com.sylelor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sylelor.purchaseV3.GodGamePurchase;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GSPurchaseLayout extends RelativeLayout {
	/**
	 * Set by the constructor; every static entry point dereferences it, so a layout must be
	 * constructed before any of them is called.
	 */
	private static GSPurchaseLayout s_instance = null;
	private GSWebView mWebView = null;
	/**
	 * Non-null only while a popup window opened by the page is shown; closePopupWebView clears it.
	 */
	private GSWebViewPopupLayout mWebViewPopupLayout = null;
	private ProgressDialog mProgressDialog;
	private AlertDialog.Builder mAlertDialogBuilder;
	private Context mContext;
	/**
	 * 60dp converted to pixels; used as the side padding of popups, with a fifth of it at top and
	 * bottom.
	 */
	private int mWebViewPopupPadding;
	/**
	 * Supplies the rnd query value, 0 to 49999, added to each redirect URL.
	 */
	private SecureRandom mGameRandom;

	public static GSPurchaseLayout getInstance() {
		return s_instance;
	}

	/**
	 * Returns 8, or 9 when GSPurchase reports V3 enabled.
	 */
	public static int getPaymentBit_() {

		return (GSPurchase.getInstance().getV3Enable() ? 1 : 0) + 8;
	}

	/**
	 * Positions, shows and loads in one UI-thread step; margins come first because they create the
	 * WebView if none exists yet.
	 */
	public static void showWebView(final String url, final float left, final float top,
			final float right, final float bottom) {
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				s_instance.setWebViewMargins(left, top, right, bottom);
				s_instance.setIsVisible(0);
				s_instance.webViewLoadURL(url);
			}
		});
	}

	public static void setMargins(final float left, final float top, final float right,
			final float bottom) {
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				s_instance.setWebViewMargins(left, top, right, bottom);
			}
		});
	}

	public static void loadURL(final String url) {
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				s_instance.webViewLoadURL(url);
			}
		});
	}

	public static void setWebViewVisible(final boolean visible) {
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				// setIsVisible hides on a positive argument, so visible=false maps to 1 and
				// visible=true to 0.
				s_instance.setIsVisible(!visible ? 1 : 0);
			}
		});
	}

	private static void evalJSString(final String jsString) {
		GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString(jsString);
			}
		});
	}

	/**
	 * Calls GS.dispatchCustomEvent in the script engine on the GL thread. Only event_data is
	 * escaped; event_name is inserted as given. For example, data it's becomes 'it\'s' in the
	 * generated call, and null or empty data gives the one-argument form.
	 */
	private static void dispatchCustomEvent(final String event_name, final String event_data) {
		GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				String jsString = null;
				if (event_data != null && event_data.length() > 0) {
					// has data; escape it so it stays inside the JS string literal
					String event_data_esc = event_data.replace("\\", "\\\\")
							.replace("'", "\\'").replace("\n", "\\n")
							.replace("\r", "\\r");
					jsString = String
							.format(Locale.ENGLISH,
									"GS.dispatchCustomEvent('%s', '%s');",
									event_name, event_data_esc);
				} else {
					// without data
					jsString = String.format(Locale.ENGLISH,
							"GS.dispatchCustomEvent('%s');", event_name);
				}

				Cocos2dxJavascriptJavaBridge.evalString(jsString);
			}
		});
	}

	public GSPurchaseLayout(final Context context) {
		super(context);
		// Inflate the layout
		LayoutInflater factory = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this view; the WebView itself is added later by recreateWebView.
		factory.inflate(R.layout.sylelor_cocos2d_web_layout, this);
		s_instance = this;

		mContext = context;
		mWebViewPopupPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 60, getResources()
						.getDisplayMetrics());

		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(context
				.getString(R.string.godgame_purchase_loading_content));

		mAlertDialogBuilder = new AlertDialog.Builder(context);
		mAlertDialogBuilder.setCancelable(false);

		try {
			mGameRandom = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
		}

		// Starts hidden; showWebView or setWebViewVisible(true) reveals it.
		this.setVisibility(GONE);
	}

	/**
	 * Inverted flag: a positive value hides the layout (GONE), and zero or a negative value shows
	 * it.
	 */
	public void setIsVisible(int show) {
		if (show > 0) {
			this.setVisibility(GONE);
		} else {
			this.setVisibility(VISIBLE);
		}
	}

	public boolean getIsVisible() {
		return this.getVisibility() == VISIBLE;
	}

	/**
	 * Margins are pixels truncated to int, so 12.9 becomes 12. The cast to
	 * RelativeLayout.LayoutParams holds because addView placed the WebView in this RelativeLayout.
	 */
	public void setWebViewMargins(float left, float top, float right,
			float bottom) {

		if (mWebView == null) {
			recreateWebView();
		}
		// get the current row layout params
		RelativeLayout.LayoutParams layoutItem = (RelativeLayout.LayoutParams) mWebView
				.getLayoutParams();
		// set margins
		layoutItem.setMargins((int) left, (int) top, (int) right, (int) bottom);
		// set row layout params to current row
		mWebView.setLayoutParams(layoutItem);
	}

	/**
	 * Calls WebView.onResume by reflection, swallowing any failure, including one caused by a null
	 * mWebView. When the layout is hidden, GSPurchase's own onResume is also called.
	 */
	public void onResume() {
		try {
			Class.forName("android.webkit.WebView")
					.getMethod("onResume", (Class[]) null)
					.invoke(mWebView, (Object[]) null);
		} catch (Exception e) {
		}

		if (!this.getIsVisible()) {
			GSPurchase.getInstance().onResume();
		}
	}

	/**
	 * Counterpart of onResume that pauses the WebView by reflection, ignoring any failure.
	 */
	public void onPause() {
		try {
			Class.forName("android.webkit.WebView")
					.getMethod("onPause", (Class[]) null)
					.invoke(mWebView, (Object[]) null);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (mWebView != null) {
			mWebView.destroy();
		}
	}

	/**
	 * Destroys any existing WebView before building a fresh one, so at most one is attached. The
	 * listener closes a popup when back is pressed while key swallowing is off.
	 */
	private void recreateWebView() {

		if (mWebView != null) {
			removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}

		mWebView = new GSWebView(mContext);
		mWebView.setWebViewListener(new GSWebView.IGSWebViewListener() {
			@Override public void sendString(String value) {}

			@Override
			public void onKeyDownSwallowKeyNO() {
				closePopupWebView();
			}
		});
		addView(mWebView);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		// Set real size
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		mWebView.getSettings().setRenderPriority(
				WebSettings.RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setWebViewClient(new GSPurchaseWebViewClient());
		mWebView.setWebChromeClient(new GSPurchaseWebChromeClient());
		// Pages call godgame.runOnAndroidJavaScript with a JSON command string, handled by
		// GSPurchaseJSInterface.
		mWebView.addJavascriptInterface(new GSPurchaseJSInterface(), "godgame");
		mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		mWebView.requestFocus(View.FOCUS_DOWN);

		// Focus is requested on touch so that text fields in the page can take keyboard input.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN
						|| action == MotionEvent.ACTION_UP) {
					if (!v.hasFocus()) {
						v.requestFocus();
					}
				}
				return false; // 回傳true表示我們已經處理完成此事件，WebView無需再處理，所以就不會displpay
								// keyboard
			}
		});

	}

	/**
	 * An empty URL is ignored, and mWebView must already exist. Swallowing is switched back on so
	 * that back presses reach the game view.
	 */
	public void webViewLoadURL(String url) {
		if (url.length() == 0) {
			return;
		}
		mWebView.requestFocus(View.FOCUS_DOWN);
		mWebView.clearView();
		mWebView.setSwallowKey(true);
		mWebView.loadUrl(url);

	}

	/**
	 * Does nothing unless both productId and payload are non-empty. The listener treats empty
	 * purchaseData as failure. In either branch the redirect URL is first fired as a background
	 * GET whose response is ignored, then loaded in the WebView.
	 */
	public void purchaseGooglePlay(String productId, String payload,
			final String successUrl, final String failUrl) {
		if (productId.length() > 0 && payload.length() > 0) {
			GSPurchase.getInstance().buyItem(productId, payload,
					new GSPurchase.GSPurchaseFinishedListener() {
						@Override
						public void onPurchaseFinished(String purchaseData,
								String dataSignature, String errorMsg,
								GodGamePurchase purchaseInfo) {
							String redirectUrl = "";
							if (purchaseData.length() == 0) {
								// 購買失敗
								if (failUrl.length() > 0) {
									// failUrl is concatenated with no separator of its own. For
									// example, failUrl pay/fail? with errorMsg no funds gives
									// pay/fail?success=0&msg=no+funds&rnd=4711.
									redirectUrl = String.format(
											Locale.ENGLISH, "%s%s%d", failUrl,
											"success=0&msg="
													+ URLEncoder
															.encode(errorMsg)
													+ "&rnd=",
											mGameRandom.nextInt(50000));

									// New a GET request
									OkHttpClient client = new OkHttpClient();
									Request request = new Request.Builder()
											.url(redirectUrl).build();

									client.newCall(request).enqueue(
											new Callback() {
												@Override
												public void onResponse(
														Call call,
														Response response)
														throws IOException {
												}

												@Override
												public void onFailure(
														Call call, IOException e) {
												}
											});
								}
								// The alert is shown even when failUrl is empty and nothing is
								// loaded.
								AlertDialog alertDialog = mAlertDialogBuilder
										.create();
								alertDialog.setMessage(errorMsg);
								alertDialog.setButton(
										AlertDialog.BUTTON_NEGATIVE,
										GSPurchaseLayout.this.getContext()
												.getString(android.R.string.ok),
										(Message) null);
								alertDialog.show();
							} else {
								// 購買成功
								if (successUrl.length() != 0) {
									String dataSignature_url = generateGooglePurchaseData(
											purchaseInfo.getOriginalJson(),
											purchaseInfo.getSignature());
									// Trace: successUrl done, payload X, nextInt 7 and token T
									// give done?X?signedData=...&signature=...&rnd=7&token=T,
									// because dataSignature_url already starts with the payload
									// and its own question mark.
									redirectUrl = String.format(
											Locale.ENGLISH, "%s?%s&rnd=%d%s",
											successUrl, dataSignature_url,
											mGameRandom.nextInt(50000),
											"&token=" + purchaseInfo.getToken());

									// New a GET request
									OkHttpClient client = new OkHttpClient();
									Request request = new Request.Builder()
											.url(redirectUrl).build();

									client.newCall(request).enqueue(
											new Callback() {
												@Override
												public void onResponse(
														Call call,
														Response response)
														throws IOException {
												}

												@Override
												public void onFailure(
														Call call, IOException e) {
												}
											});
								}
							}

							// Stays empty when the matching return URL was empty, which leaves the
							// page as it is.
							if (redirectUrl.length() > 0) {
								mWebView.loadUrl(redirectUrl);
							}
						}
					});
		}
	}

	/**
	 * Builds payload?signedData=<json>&signature=<sig> from the first order's developer payload,
	 * with both values URL-encoded. Returns null on bad JSON, when there is no first order, or
	 * when there is no payload. The do-while(false) lets each check break straight to the return.
	 */
	private static String generateGooglePurchaseData(String originalJson,
			String signature) {
		String result = null;

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(originalJson);
			JSONArray orders = jsonObject.optJSONArray("orders");
			if (orders == null) {
				// Play Billing's purchase JSON has no orders array: the purchase is its own order,
				// bought with the payload as its obfuscated account id.
				orders = new JSONArray().put(new JSONObject().put("developerPayload",
						jsonObject.optString("obfuscatedAccountId", null)));
			}

			do {
				if (orders.length() <= 0) {
					break;
				}

				JSONObject order = orders.optJSONObject(0);

				if (order == null) {
					break;
				}

				String payload = order.optString("developerPayload", null);
				if (payload == null) {
					break;
				}

				// Drops everything up to and including the first G, so abcG123 becomes 123. A
				// payload without G is kept whole, and a trailing G leaves an empty string.
				int i = payload.indexOf('G');
				if (i >= 0) {
					try {
						payload = payload.substring(i + 1);
					} catch (IndexOutOfBoundsException e) {
					}
				}

				String purchaseDataESC = URLEncoder.encode(originalJson);
				String dataSignatureESC = URLEncoder.encode(signature);

				result = String.format("%s?signedData=%s&signature=%s",
						payload, purchaseDataESC, dataSignatureESC);

			} while (false);

		} catch (JSONException e) {
		}

		return result;
	}

	/**
	 * Returns true if a popup was removed, and restores key swallowing so that back goes to the
	 * game again.
	 */
	private boolean closePopupWebView() {
		if (mWebViewPopupLayout != null) {
			s_instance.removeView(mWebViewPopupLayout);
			mWebViewPopupLayout = null;
			mWebView.setSwallowKey(true);
			return true;
		}

		return false;
	}

	private final class GSPurchaseWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false keeps every navigation inside this WebView.
			return false;
		}

	}

	private final class GSPurchaseWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			// A hidden layout never shows the loading dialog and dismisses one left open.
			if (s_instance.getVisibility() == View.GONE) {
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();

				return;
			}

			// Shows the modal dialog while progress is below 100 and dismisses it at 100.
			if (newProgress == 100) {
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			} else {
				if (!mProgressDialog.isShowing())
					mProgressDialog.show();
			}
		}

		/**
		 * Answers a new-window request from the page by hosting the new WebView in a full-size
		 * popup layout. The popup is padded 60dp at the sides and 12dp at top and bottom. Only one
		 * popup is tracked, so a second request replaces the field.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			mWebViewPopupLayout = new GSWebViewPopupLayout(view.getContext());
			mWebViewPopupLayout.setPadding(mWebViewPopupPadding,
					mWebViewPopupPadding / 5, mWebViewPopupPadding,
					mWebViewPopupPadding / 5);
			mWebViewPopupLayout.setWebViewTransport(
					(WebView.WebViewTransport) resultMsg.obj, new OnClickListener() {
						@Override
						public void onClick(View v) {
							closePopupWebView();
						}
					});

			s_instance.addView(mWebViewPopupLayout, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// Send the WebView reference to the new window
			resultMsg.sendToTarget();

			// With swallowing off, back presses on the main WebView close the popup through the
			// listener.
			mWebView.setSwallowKey(false);

			return true;
		}
	}

	/**
	 * Parses the JSON argument on the UI thread and branches on its cmd field. Any JSONException,
	 * such as one from a missing required key, silently abandons the rest of the command.
	 */
	private final static class GSPurchaseJSInterface {
		@JavascriptInterface
		public void runOnAndroidJavaScript(final String data) {
			GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
				@Override
				public void run() {

					String value;
					Context context = GSGameInstance.getSharedInstance()
							.getContext();
					JSONObject jsonObj = null;
					try {
						jsonObj = new JSONObject(data);
						value = jsonObj.getString("cmd");

						if (value.equals("browser")) {

							value = jsonObj.getString("url");

							s_instance.mWebView.loadUrl(value);

						} else if (value.equals("set_gmoney")) {

							// The gmoney value is forwarded as the event data string.
							dispatchCustomEvent("NotifyJavaUpdateMoney",
									jsonObj.getString("gmoney"));

						} else if (value.equals("smsapp")) {

							String body = jsonObj.getString("body");
							String phone = jsonObj.getString("phone");

							// Opens an SMS composer addressed to phone with the body pre-filled;
							// an alert is shown when no app can handle it.
							Intent smsIntent = new Intent(
									Intent.ACTION_SENDTO,
									Uri.parse(String.format(Locale.ENGLISH,
											"smsto:%s", phone)));
							smsIntent.putExtra("sms_body", body).putExtra(
									"compose_mode", true);

							try {
								context.startActivity(smsIntent);
							} catch (ActivityNotFoundException ex) {
								AlertDialog alertDialog = s_instance.mAlertDialogBuilder
										.create();
								alertDialog.setMessage(context
										.getString(R.string.godgame_purchase_sms_not_support));
								alertDialog.setButton(
										AlertDialog.BUTTON_NEGATIVE,
										context.getString(android.R.string.ok),
										(Message) null);
								alertDialog.show();
							}

						} else if (value.equals("android_payment")) {

							String ret_url = jsonObj.getString("ret_url");
							String fail_url = jsonObj.getString("fail_url");
							String productId = jsonObj.getString("productId");
							String payload = jsonObj.getString("payload");

							s_instance.purchaseGooglePlay(productId, payload,
									ret_url, fail_url);

						} else if (value.equals("del_purchase")) {

						} else if (value.equals("consume_purchase")) {

							String productId = jsonObj.getString("productId");
							GSPurchase.consumeItem(productId, false);

						} else if (value.equals("finish_bill")) {

							// getInt throws if success is missing, which skips this branch and the
							// final NotifyRemovePurchaseWebView event.
							if (1 == jsonObj.getInt("success")) {
								// send_back is optional. When present, the game is told to send
								// finish_bill [value] over its socket before the success event.
								String send_back = "";
								try {
									send_back = jsonObj.getString("send_back");
								} catch (Exception ex3) {
									ex3.printStackTrace();
								}
								if (send_back.length() > 0) {
									dispatchCustomEvent("NotifySendSocket",
											"finish_bill [" + send_back + "]");
								}
								dispatchCustomEvent("NotifyPurchaseSuccess",
										null);

							} else {
								String errMsg = jsonObj.getString("reason");
								if (errMsg != null && errMsg.length() > 0) {
									AlertDialog alertDialog = s_instance.mAlertDialogBuilder
											.create();
									alertDialog.setMessage(errMsg);
									alertDialog.setButton(
											AlertDialog.BUTTON_NEGATIVE,
											s_instance.mContext
													.getString(android.R.string.ok),
											(Message) null);
									alertDialog.show();
								}
							}
							// Sent after either outcome so that the script side removes this web
							// view.
							dispatchCustomEvent("NotifyRemovePurchaseWebView",
									null);

						} else if (value.equals("go_play")) {

						}

					} catch (JSONException e) {
					}

				}
			});

		}
	}

}
