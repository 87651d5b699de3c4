/*
 * Bridges native code and a store billing helper held in the static mHelper. Static entry points
 * move each request onto the UI thread, where setup, product queries, purchases, consumption and
 * the check for held purchases go to GodGameIabHelper. Each helper callback then posts its answer
 * to native code through setProductInfo, setPurchaseDone or setOldPurchaseTransaction on the GL
 * thread. Receipts are JSON arrays built by generatePurchaseArray. Until setup creates the helper,
 * and again after onDestroy, the product, purchase, consume and held-purchase calls do nothing.
 */
package com.sylelor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.sylelor.purchaseV3.GodGameIabHelper;
import com.sylelor.purchaseV3.GodGamePurchase;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GSPurchase
{
	public final static boolean DEBUG_LOG = false;

	/**
	 * Set by the constructor and used for resource strings, the sign-in dialog and starting the
	 * add-account activity.
	 */
	private static Context mContext;
	/**
	 * Non-cancelable builder reused for every sign-in dialog.
	 */
	private static AlertDialog.Builder alertDialogBuilder;
	
    private static native void setProductInfo(String identifiers, int mark);
    private static native void setPurchaseDone(String receipt, String identifier, String error);
    private static native void setOldPurchaseTransaction(String receipts, String identifier);
    
    private static GSPurchase instance;
    
	public interface GSPurchaseFinishedListener
	{
		public void onPurchaseFinished(String receipt, String identifier, String error, GodGamePurchase godgamePurchase);
	}
	
	/**
	 * Creates the singleton if needed and runs setup on the UI thread.
	 */
	private static void init()
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				GSPurchase.getInstance().setup();			
			}
		});
	}

	/**
	 * identifiers must be a String array, or the cast throws before anything is posted; mark comes
	 * back unchanged with the product info.
	 */
	private static void fetchProductInfo(Object identifiers, final int mark)
	{
		final String[] productIDArray = (String[]) identifiers;
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				requestSku(productIDArray, mark);
			}
		});
	}

	/**
	 * payload is passed on as buyItem's itemType argument, and the listener's result is posted to
	 * the GL thread for setPurchaseDone.
	 */
	private static void purchase(final String identifier, final String payload)
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {

			@Override
			public void run() {
				GSPurchase.buyItem(identifier, payload, new GSPurchaseFinishedListener() {

					@Override
					public void onPurchaseFinished(final String receipt, final String identifier, final String error, GodGamePurchase godgamePurchase) {
						GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {

							@Override
							public void run() {
								GSPurchase.setPurchaseDone(receipt, identifier, error);
							}
						});
					}

				});
			}
		});
	}

	/**
	 * receipt is passed to consumeItem as its itemSku argument.
	 */
	private static void finishTransaction(final String receipt, final boolean bSuccess)
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				consumeItem(receipt, bSuccess);
			}
		});
	}

	public static void checkPurchase()
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				GSPurchase.getInstance().checkOldPurchase();
			}
		});
	}

	/**
	 * Overwrites the static instance, context and dialog builder, so building a second object
	 * redirects every static call to its context.
	 */
	protected GSPurchase(Context context)
	{
		mContext = context;
		instance = this;
		alertDialogBuilder = new AlertDialog.Builder(context);  
		alertDialogBuilder.setCancelable(false);
	}

	/**
	 * Builds the instance lazily from the game instance's context on first use.
	 */
	public static GSPurchase getInstance()
	{
         if ( instance == null)
             instance = new GSPurchase(GSGameInstance.getSharedInstance().getContext());

         return instance;
    }
	
	public void onResume()
	{
		// Re-reports held purchases only when the helper exists, already holds at least one
		// purchase and no purchase flow is running.
		if(mHelper != null && mHelper.getGodGamePurchaseList().size() != 0 && !mHelper.getIsPurchasing())
		{
			checkOldPurchase();
		}
	}
	
	public void onDestroy()
	{
		// From here until setup runs again, calls that need the helper do nothing.
		if(mHelper != null)
    	{
    		mHelper.onDestroy();
    		mHelper = null;
    	}
	}

	
	/**
	 * Returns a two-element array: each purchase's original JSON goes in the first inner array and
	 * its signature at the same index in the second. One purchase with JSON j and signature s
	 * gives [[j],[s]].
	 */
	private static JSONArray generatePurchaseArray(List<GodGamePurchase> godgamePurchases)
	{
		JSONArray jsonArray = new JSONArray();
		JSONArray signatureArray = new JSONArray();
		
		GodGamePurchase godgamePurchase;
		for(int i=0;i<godgamePurchases.size();i++)
		{
			godgamePurchase = godgamePurchases.get(i);
			jsonArray.put(godgamePurchase.getOriginalJson());
			signatureArray.put(godgamePurchase.getSignature());
		}
		
		JSONArray receipt = new JSONArray();
		receipt.put(jsonArray);
		receipt.put(signatureArray);
		return receipt;
	}
	
	public static String generateIabPurchase(String purchaseData, String signature)
	{
		// Both values are URL-encoded, so an '&' or '=' inside them cannot break the signedData
		// and signature fields.
		return String.format("signedData=%s&signature=%s", URLEncoder.encode(purchaseData), URLEncoder.encode(signature));
	}



    public static GodGameIabHelper getIabHelper()
    {
        return mHelper;
    }


	
	public static boolean getV3Enable()
	{
		return true;
	}


	private static GodGameIabHelper mHelper;

	/**
	 * Replaces any existing helper. An OK response code means setup succeeded; held purchases
	 * are then reported to native code.
	 */
	public void setup()
	{
		mHelper = new GodGameIabHelper(mContext, "");

		try
		{
			mHelper.startSetup(new GodGameIabHelper.OnIabSetupFinishedListener() {

				@Override
				public void onIabSetupFinished(BillingResult result) {

					// The helper may have been cleared by onDestroy before setup finished; the
					// result is then dropped.
					if (mHelper == null) return;

					if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						logDebug("GSPurchase/setup/Setup Setup/Successful.");
						checkOldPurchase();

					} else {
						logDebug("GSPurchase/setup/Setup Setup/Error checking for billing v3 support.");
					}
				}

			});
		} catch (IllegalStateException e) {
			// A setup that throws IllegalStateException is only logged, which leaves mHelper set
			// and nothing reported.
			e.printStackTrace();
		}

	}

    private void checkOldPurchase(){
		if (mHelper != null) {
			mHelper.queryPurchases(new GodGameIabHelper.QueryInventoryFinishedListener() {

				@Override
				public void onQueryInventoryFinished() {

						// All held purchases go to native code as one receipt, labelled with the
						// first purchase's sku.
						List<GodGamePurchase> godgamePurchases = mHelper.getGodGamePurchaseList();
						final JSONArray jAllArray = generatePurchaseArray(godgamePurchases);

						final String productID = godgamePurchases.get(0).getSku();
						GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {

							@Override
							public void run() {
								setOldPurchaseTransaction(jAllArray.toString(), productID);
							}
						});
					}
			});
		}

	}

	/**
	 * Sends the details of the products the store knows, as a JSON array (empty when none), with
	 * the caller's mark. Does nothing when the helper is null.
	 */
	public static void requestSku(String[] productIDs, final int mark)
		{
			if(mHelper == null)
				return;
			mHelper.querySkuDetails(Arrays.asList(productIDs), new GodGameIabHelper.QuerySkuDetailsFinishedListener() {

				@Override
				public void onQuerySkuDetailsFinished(List<SkuDetails> skuDetailsList) {
					final JSONArray products = new JSONArray();
					// A product whose JSON does not parse is left out, and the rest are still
					// sent.
					for (SkuDetails skuDetails : skuDetailsList) {
						try {
							products.put(new JSONObject(skuDetails.getOriginalJson()));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {

						@Override
						public void run() {
							setProductInfo(products.toString(), mark);
						}
					});
				}
			});
		}


		public static void buyItem(final String sku, String itemType, final GSPurchaseFinishedListener callback)
		{
			// Without a helper nothing is launched and the callback is never called.
			if(mHelper != null)
			{
				mHelper.launchPurchaseFlow(sku, itemType, new GodGameIabHelper.OnIabPurchaseFinishedListener()
				{
					@Override
					public void onIabPurchaseFinished(BillingResult result, GodGamePurchase purchase)
					{
						int responseCode = result.getResponseCode();
						String debugMessage = result.getDebugMessage();

						// On success the receipt holds this one purchase, in the same layout
						// checkOldPurchase sends, and the error is empty; an OK result with no
						// purchase reports nothing.
						if (responseCode == BillingClient.BillingResponseCode.OK)
						{
							if (purchase != null)
							{
								List<GodGamePurchase> purchaseList = new ArrayList<GodGamePurchase>();
								purchaseList.add(purchase);

								JSONArray jAllArray = generatePurchaseArray(purchaseList);

								logDebug("GSPurchase/onIabPurchaseFinished/儲值成功 responseCode:"+responseCode+",debugMessage:"+debugMessage);
								logDebug("GSPurchase/onIabPurchaseFinished()/回傳給server的json:"+jAllArray.toString());
								callback.onPurchaseFinished(jAllArray.toString(), sku, "", purchase);
							}

						}
						else
						{
							// Starts as a single space, so a failure that sets no message, such as
							// SERVICE_DISCONNECTED or an unknown code with an empty debug message,
							// still passes a non-empty error along with the empty receipt.
							String errorMsg = " ";

							switch (responseCode)
							{
								case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
									// A lost billing connection also asks the user to add a Google
									// account.
									showLoginGoogleAccountDialog();
									logDebug("GSPurchase/onIabPurchaseFinished/儲值失敗 responseCode:"+responseCode+",debugMessage:"+debugMessage);
									break;
								case BillingClient.BillingResponseCode.USER_CANCELED:
									errorMsg = mContext.getString(R.string.godgame_purchase_google_cancel);
									break;
								case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
									errorMsg = mContext.getString(R.string.godgame_purchase_google_unavailable);
									break;
								case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
									errorMsg = mContext.getString(R.string.godgame_purchase_google_item_unavailable);
									break;
								case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
									errorMsg = mContext.getString(R.string.godgame_purchase_has_unfinished);
									break;

								default:
									if (!debugMessage.equals("")) {
										errorMsg = debugMessage;
									}
									break;
							}

							logDebug("GSPurchase/onIabPurchaseFinished/儲值失敗 responseCode:"+responseCode+",debugMessage:"+debugMessage);
							callback.onPurchaseFinished("", sku, errorMsg, purchase);
						}
					}


			});
			}
		}
		
	private static void showLoginGoogleAccountDialog()
	{
		// A new dialog is created from the shared builder each time.
		AlertDialog alert = alertDialogBuilder.create();
		// A null message makes the cancel button only dismiss the dialog.
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.dialog_cancel), (Message)null);
		alert.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity; the
				// extra limits the add-account screen to Google accounts.
				Intent signInIntent = new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				signInIntent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});	     
				mContext.startActivity(signInIntent);
			}
		});
		alert.show();
	}

	public static void consumeItem(String itemSku, boolean isSuccess)
	{
		if(mHelper != null)
			mHelper.consume(itemSku, isSuccess);
	}
	
	private static void logDebug(String msg)
	{
	}
}
