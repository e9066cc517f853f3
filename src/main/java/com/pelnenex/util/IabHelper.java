/*
 * Binds to Play's billing service, then runs the inventory query, the purchase flow and
 * consumption against it, checking every purchase with the constructor's key. startSetup has to
 * connect first, because the other operations call mService directly. Only one operation may run
 * at a time. flagStartAsync sets mAsyncInProgress and throws if it is already set. The flag is
 * cleared on the main thread just before the listener runs, either by runAsync's posted callback
 * or, for a purchase, by handleActivityResult or launchPurchaseFlow's failure path. Each outcome
 * travels as an IabResult that carries Play's code or one of the helper's negative codes.
 */
package com.pelnenex.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Client of Google Play's in-app billing service, version 3: setup, inventory, the purchase flow
 * and consumption. Each purchase must carry a valid signature (SHA1withRSA over its JSON) by the
 * key given to the constructor. An async call does its service work on a worker thread; its
 * listener runs on the main thread once getAsyncInProgress() is false again.
 */
public class IabHelper {
	/**
	 * These are Play's own response codes, and IabResult.isSuccess compares against this one only.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * These are negative codes the helper makes itself, kept apart from the small positive codes
	 * Play returns.
	 */
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	/**
	 * This is the only item type passed to the service, so every query, buy and consume here deals
	 * with one-time in-app items.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * This billing API version is sent on every service call, including the isBillingSupported
	 * check at setup.
	 */
	private static final int API_VERSION = 3;
	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Worker results are posted through this handler, so the flag reset and the listeners run on
	 * the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Set when the service connects and nulled on disconnect or dispose; operations call it
	 * without a null check.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * True from the start of an operation until just before its listener is called.
	 */
	private boolean mAsyncInProgress = false;
	/**
	 * launchPurchaseFlow stores these so handleActivityResult can tell its own result from others.
	 * A null listener means no purchase is pending.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context outlives any activity, so binding the service and reading the
		// package name hold no activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The intent names its package explicitly because newer platform versions refuse to bind
		// an implicit service intent.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// The response starts as BAD_RESPONSE, so a null binder reports failure rather
				// than success.
				int response = IABHELPER_BAD_RESPONSE;
				try {
					if (mService != null)
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("Billing service connected, response " + response);
				// This runs from the connection callback on the main thread, some time after
				// startSetup has returned.
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 is not supported."));
			}

			public void onServiceDisconnected(ComponentName name) {
				// Only the binder is dropped here; mServiceConn stays so that dispose can still
				// unbind.
				mService = null;
			}
		};
		// If no service answers the intent, or the bind is refused, the listener gets
		// BILLING_UNAVAILABLE at once. The connection is cleared so dispose won't unbind something
		// that was never bound.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		// On a second call mServiceConn is already null, so the call only clears fields.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		// With the purchase listener gone, a later handleActivityResult answers false even for the
		// purchase's own request code.
		mPurchaseListener = null;
	}

	public boolean getAsyncInProgress() {
		return mAsyncInProgress;
	}

	/**
	 * This runs on the caller's thread before any work starts, so a second operation fails at once
	 * with IllegalStateException instead of waiting in line.
	 */
	private void flagStartAsync() {
		if (mAsyncInProgress)
			throw new IllegalStateException("Another in-app billing operation is in progress.");
		mAsyncInProgress = true;
	}

	/**
	 * The work runs on a new thread named TAG, and its result goes to done on the main thread.
	 * AppHost.settle finds these workers by that thread name.
	 */
	private void runAsync(final Supplier<IabResult> work, final Consumer<IabResult> done) {
		flagStartAsync();
		new Thread(() -> {
			final IabResult result = work.get();
			mMainHandler.post(() -> {
				// The flag is cleared before done runs, so done may start the next operation
				// itself.
				mAsyncInProgress = false;
				logDebug(result.toString());
				done.accept(result);
			});
		}, TAG).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		// The flag stays set while Play's purchase screen is open and is only cleared by
		// handleActivityResult. Any other operation started in the meantime throws.
		flagStartAsync();
		IabResult failure;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP,
					extraData);
			// Play answers with a code in the bundle, and only code 0 comes with a BUY_INTENT.
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// These are stored only once a buy intent exists, so a failed launch leaves no
				// pending purchase for handleActivityResult to claim.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// The method returns with the listener still pending; the outcome arrives later
				// through the activity's onActivityResult and handleActivityResult.
				return;
			}
			failure = new IabResult(response, "Unable to buy item " + sku);
		} catch (Exception e) {
			// Any exception here, including a null mService, bundle or intent, is reported as
			// REMOTE_EXCEPTION.
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to start the purchase of " + sku + ": " + e);
		}
		// On failure the flag and listener are undone before reporting, so the listener can retry
		// at once.
		mPurchaseListener = null;
		mAsyncInProgress = false;
		listener.onIabPurchaseFinished(failure, null);
	}

	/** Finishes the purchase flow with Play's answer; false when the result is not for it. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Another request code, or no pending purchase (none launched, already answered or
		// disposed), leaves the result to other handlers.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// These are cleared before the listener runs, so the same result can't be handled twice
		// and the listener may start a new purchase.
		mPurchaseListener = null;
		mAsyncInProgress = false;
		// With no data the screen closed without answering, which counts as a cancel. A missing
		// RESPONSE_CODE extra defaults to OK.
		int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED
				: data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// For example, RESULT_CANCELED with RESPONSE_CODE absent (0) becomes USER_CANCELED (1),
		// while an error code Play set is kept as it is.
		if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		Purchase purchase = null;
		// Only an OK answer is parsed. Bad JSON hands the listener a null purchase with
		// BAD_RESPONSE. A failed signature still hands it the parsed purchase, with
		// VERIFICATION_FAILED.
		if (response == BILLING_RESPONSE_RESULT_OK) {
			try {
				purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"),
						data.getStringExtra("INAPP_DATA_SIGNATURE"));
				if (!verifyPurchase(purchase))
					response = IABHELPER_VERIFICATION_FAILED;
			} catch (Exception e) {
				response = IABHELPER_BAD_RESPONSE;
			}
		}
		// The message is the same for every outcome, so listeners tell outcomes apart by the code
		// alone.
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase finished."), purchase);
		return true;
	}

	/** Lists the owned items, each verified, and the details of their SKUs. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// The worker fills this inventory in place, and the listener gets it even when the query
		// fails, possibly partly filled.
		final Inventory inv = new Inventory();
		runAsync(() -> queryInventory(inv), result -> listener.onQueryInventoryFinished(result, inv));
	}

	private IabResult queryInventory(Inventory inv) {
		String packageName = mContext.getPackageName();
		try {
			String continueToken = null;
			// Play returns owned items in pages. Each page's INAPP_CONTINUATION_TOKEN is passed
			// back until a page comes without one.
			do {
				Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
				int response = owned.getInt("RESPONSE_CODE");
				if (response != BILLING_RESPONSE_RESULT_OK)
					return new IabResult(response, "Error refreshing inventory (querying owned items).");
				ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The two lists run in parallel: signature i belongs to data i. One bad signature
				// fails the whole query, and the purchases added before it stay in the inventory.
				for (int i = 0; i < purchaseData.size(); i++) {
					Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData.get(i), signatures.get(i));
					if (!verifyPurchase(purchase))
						return new IabResult(IABHELPER_VERIFICATION_FAILED, "Bad signature on " + purchase.getSku());
					// Purchases are keyed by SKU, so when a SKU repeats, the later purchase is the
					// one kept.
					inv.mPurchases.put(purchase.getSku(), purchase);
				}
				continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continueToken != null);

			// Details are requested only for owned SKUs, so an empty inventory skips this call and
			// ends up with no details.
			if (!inv.mPurchases.isEmpty()) {
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(inv.mPurchases.keySet()));
				Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
				int response = details.getInt("RESPONSE_CODE");
				if (response != BILLING_RESPONSE_RESULT_OK)
					return new IabResult(response, "Error refreshing inventory (querying SKU details).");
				// Details are keyed by the productId in each returned JSON, so an owned SKU that
				// Play sends no details for has none in the inventory.
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					SkuDetails skuDetails = new SkuDetails(json);
					inv.mSkuDetails.put(skuDetails.mSku, skuDetails);
				}
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		} catch (Exception e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
		}
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		runAsync(() -> {
			try {
				// The purchase is consumed by the purchaseToken read from its JSON, and Play's
				// code goes to the listener unchanged.
				int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
				return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ")
						+ purchase.getSku());
			} catch (Exception e) {
				return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming " + purchase.getSku() + ": " + e);
			}
		}, result -> listener.onConsumeFinished(purchase, result));
	}

	/**
	 * The key is decoded and built anew on every call. Any exception while decoding the key or the
	 * signature, or while verifying, logs a warning and counts as not verified rather than being
	 * thrown.
	 */
	private boolean verifyPurchase(Purchase purchase) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The check runs over the exact JSON string Play sent, as UTF-8 bytes, so that text
			// has to reach this point unchanged.
			sig.update(purchase.getOriginalJson().getBytes("UTF-8"));
			return sig.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Purchase signature verification failed: " + e);
			return false;
		}
	}
}
