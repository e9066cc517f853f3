/*
 * Runs in-app billing through IabHelper from one process-wide singleton. Setup checks whether the
 * Play Store app is present, then builds the helper and its listeners. Purchases, inventory
 * queries and consumes are started on the UI thread, and every outcome reaches the game as a
 * JSONObject posted to the static mHandler with what MSG_FROM_INAPP. The flag mHasSentAllPay lets
 * only one request run at a time: PayPurchase and QueryInventoryAsync clear it, and each listener
 * path that ends a request sets it again. InitInAppWithKey or InitInApp must run before any other
 * call, and Destroy disposes the helper.
 */
package com.pelnenex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.utils.EventSender;
import com.utils.GameResultType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppManage {
	private IabHelper mHelper;// 负责与GooglePlayService进行计费等操作的消息处理器
	private Context mcontext;
	private Activity mainActivity;
	/**
	 * True means no request is pending. It starts true so the first PayPurchase or
	 * QueryInventoryAsync can go ahead.
	 */
	private boolean mHasSentAllPay = true;// 标记是否已经发送完全部商品数据

	// 是否可购买InApp
	private boolean bCanBuyInApp = true;

	/**
	 * PayPurchase sets this before any of its checks, so it holds the value from the latest call
	 * even if that call was refused. NotifyPayResult and the IReceivedInventoryListener both read
	 * it.
	 */
	private int mLvSum = 0;// 最近一次购买获得的关卡总数
	/**
	 * Only the setup callback sets this to true. PayPurchase, QueryInventoryAsync and ConsumePay
	 * refuse to run until then; they do not queue the call.
	 */
	private Boolean mInitSuccess = false;

	// 本地保存购买成功未发放的商品
	private ArrayList<Purchase> m_hasNotSendPurchase = new ArrayList<Purchase>();

	/**
	 * The private constructor and the eager static instance leave sharedInstance as the only way
	 * to get this class.
	 */
	private InAppManage() {
	}

	private static InAppManage instance = new InAppManage();

	public static InAppManage sharedInstance() {
		return instance;
	}

	/**
	 * InitInApp throws if the key still contains the placeholder text, so InitInAppWithKey or
	 * setPublicKey must supply a real key first.
	 */
	private String mbase64EncodedPublicKey = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";

	/**
	 * Store availability is decided once here by looking up the Play Store package. When it is
	 * missing, every billing method after this returns early.
	 */
	public void InitInAppWithKey(Activity context, String base64EncodedPublicKey, Boolean debug) {
		mbase64EncodedPublicKey = base64EncodedPublicKey;
		// step1: 判断是否支持Google Play等商店
		bCanBuyInApp = isPkgInstalled(context, "com.android.vending");
		InitInApp(context, debug);
	}

	/**
	 * Calling this directly skips the store check, so bCanBuyInApp keeps whatever value it already
	 * has, which is true by default.
	 */
	public void InitInApp(Activity context, Boolean debug) {
		mcontext = context;
		mainActivity = context;
		// The contexts are stored before this return, so alert and gotoGooglePlay still work when
		// no store is installed.
		if (!bCanBuyInApp) {
			return;
		}

		// step1: 校验PublicKey的合法性
		if (mbase64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
			throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
		}
		if (mcontext.getPackageName().startsWith("com.example")) {
			throw new RuntimeException("Please change the sample's package name! See README.");
		}

		// step2: 创建一个新的IabHelper, 并利用public key进行校验
		mHelper = new IabHelper(mcontext, mbase64EncodedPublicKey);
		mHelper.enableDebugLogging(debug);// 是否打印调试信息

		// IabHelper启动时的准备工作
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// Setup finishes asynchronously, so billing calls made before this callback are
			// refused.
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;
				mInitSuccess = true;

				// IAB is fully set up. In debug mode, get an inventory of stuff we
				// own.
				if (mIsDebug)
					QueryInventoryAsync();
			}
		});

		// Resetting here reopens a gate left closed by a request that never finished before
		// re-initialization.
		mHasSentAllPay = true;

		// 重写IabHelper.QueryInventoryFinishedListener
		// 完成查询复位mHasSentAllPay,若有商品已经支付成功但尚未发放则開始发放
		mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			// The queue is cleared before sendOwnProduct refills it, so a purchase found by an
			// earlier query is not queued twice.
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) {
					mHasSentAllPay = true;
					return;
				}

				// Is it a failure?
				if (result.isFailure()) {
					complain("Failed to query inventory: " + result);
					mHasSentAllPay = true;
					return;
				}

				m_hasNotSendPurchase.clear();
				sendOwnProduct(inventory);
			}
		};

		// 重写IabHelper.OnIabPurchaseFinishedListener
		// 完成支付后将复位mHasSentAllPay
		mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			// On failure, setWaitScreen posts paystate 4 and the gate reopens. On success,
			// paystate 0 is posted and the gate stays closed; it reopens when the consume started
			// through PayGoogle finishes, or through PayErrorInfo or checkError.
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

				// if we were disposed of in the meantime, quit.
				if (mHelper == null) {
					mHasSentAllPay = true;
					return;
				}

				if (result.isFailure()) {
					complainWithNoAlert("Error purchasing: " + result);
					setWaitScreen(purchase);
					mHasSentAllPay = true;
					return;
				}
				if (!verifyDeveloperPayload(purchase)) {
					complain("Error purchasing. Authenticity verification failed.");
					setWaitScreen(purchase);
					mHasSentAllPay = true;
					return;
				}

				sendPurchaseProduct(purchase);
			}
		};

		// 重写IabHelper.OnConsumeFinishedListener
		// 完成消耗当前周期购买的道具后若仍有未发放的商品则开始继续发放，并发送消耗结果
		mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase, IabResult result) {

				// nextProduct runs before the disposal check, so a queued purchase is still
				// posted. The gate reopens only when the queue is empty. For example, if a query
				// found three purchases, one is sent and two are queued; the first consume sends
				// the second, the next consume sends the third, and the third consume reopens the
				// gate.
				if (!nextProduct()) {
					mHasSentAllPay = true;
				}
				// if we were disposed of in the meantime, quit.
				if (mHelper == null)
					return;

				// Both branches post the same message, so the game tells success from failure by
				// the result text.
				if (result.isSuccess()) {
					try {
						sendConsumeResult(result.toString(), purchase.getSku());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						sendConsumeResult(result.toString(), purchase.getSku());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	// 发送第一件已购商品，其余的留待逐个发放
	void sendOwnProduct(Inventory inventory) {
		if (!bCanBuyInApp)
			return;

		// Only the first verified purchase is posted now. Each later one is queued, so the game
		// receives one delivery per consume cycle.
		boolean hasSend = false;
		for (Purchase purchase : inventory.getAllPurchases()) {
			if (purchase == null)
				continue;

			if (verifyDeveloperPayload(purchase)) {
				if (!hasSend) {
					hasSend = true;
					sendPurchaseProduct(purchase);
				} else {
					m_hasNotSendPurchase.add(purchase);
				}
			}
		}

		// When nothing was sent, no consume will follow to reopen the gate, so it is reopened
		// here.
		if (!hasSend)
			mHasSentAllPay = true;
	}

	/**
	 * Posts the head of the queue and then removes it. Returning true tells the consume listener
	 * to keep the gate closed for that delivery's own consume.
	 */
	boolean nextProduct() {
		boolean ret = false;
		if (!bCanBuyInApp)
			return ret;

		if (m_hasNotSendPurchase.size() > 0) {
			Purchase purchase = m_hasNotSendPurchase.get(0);
			sendPurchaseProduct(purchase);
			m_hasNotSendPurchase.remove(0);
			ret = true;
		}
		return ret;
	}

	/**
	 * The JSON, signature and item type in this paystate 0 message are the three values PayGoogle
	 * needs to rebuild the Purchase.
	 */
	private void sendPurchaseProduct(Purchase purchase) {
		if (!bCanBuyInApp)
			return;

		try {
			sendPayInfo(0, purchase.getOrderId(), purchase.getSku(), purchase.getOriginalJson(),
					purchase.getSignature(), purchase.getItemType(), purchase.getDeveloperPayload());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds a Purchase and consumes it. Every path returns true. If the JSON fails to parse,
	 * nothing is consumed and the gate is left as it was.
	 */
	public boolean PayGoogle(String itemType, String json, String signature) {

		if (!bCanBuyInApp)
			return true;

		try {
			Purchase purchase = new Purchase(itemType, json, signature);
			ConsumePay(purchase);
		} catch (JSONException unused) {
			// 支付错误
		}
		return true;
	}

	/**
	 * Reopens the gate without consuming anything; the info text is ignored.
	 */
	public boolean PayErrorInfo(String info) {
		mHasSentAllPay = true;
		return true;
	}

	public boolean checkError() {
		mHasSentAllPay = true;
		complain("Error purchasing. Authenticity verification failed.");
		return true;
	}

	/**
	 * The host Activity's onActivityResult must forward here so the helper can finish a purchase
	 * flow started with RC_REQUEST. Returns false before setup or after Destroy.
	 */
	public boolean ActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null)
			return false;
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public void setPublicKey(String _mbase64EncodedPublicKey) {
		mbase64EncodedPublicKey = _mbase64EncodedPublicKey;
	}

	public void RemoveWaitScreen(boolean b) {

	}

	/**
	 * Returns true when the query is posted and also when no store is installed. Returns false
	 * when setup is unfinished, the helper is gone, or another request is pending.
	 */
	public boolean QueryInventoryAsync() {

		if (!bCanBuyInApp)
			return true;

		if (!mInitSuccess) {
			return false;
		}
		if (mHelper == null || mainActivity == null)
			return false;// 端口没开启

		// 限制发包调用, 如需支持多线程调用,请取消下列限制, 并处理多线程阻塞问题
		if (!mHasSentAllPay)
			return false;// 还有未处理的请求
		// The gate closes before posting, so a second call that arrives before the query callback
		// is refused.
		mHasSentAllPay = false;
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

		return true;
	}

	public boolean PayPurchase(String sku, final String payload, int lvSum) {

		mLvSum = lvSum;
		if (!bCanBuyInApp) {
			complain("Google Play Store is not installed!");
			return true;
		}

		if (mHelper == null || mainActivity == null || !mInitSuccess)
			return false;// 端口没开启

		// 限制发包调用, 如需支持多线程调用,请取消下列限制, 并处理多线程阻塞问题
		if (!mHasSentAllPay) {
			// A refused purchase is reported both as a toast and as a paystate 4 message with zero
			// fields.
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mcontext, "wait a moment for pay again", Toast.LENGTH_LONG).show();
				}
			});

			try {
				sendPayInfo(4, "0", "0", "0", "0", "0", "0");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return false;// 还有未处理的请求
		}
		mHasSentAllPay = false;

		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The result type is set on the same UI-thread pass that launches the flow.
				GameResultType.setResultType(GameResultType.ActivityResultType.payType);
				mHelper.launchPurchaseFlow(mainActivity, sku, RC_REQUEST, mPurchaseFinishedListener, payload);
			}
		});

		return true;
	}

	void complain(String message) {
		RemoveWaitScreen(false);// 发生错误显示结果
		alert("Error: " + message);
	}

	void complainWithNoAlert(String message) {
		RemoveWaitScreen(false);
	}

	/**
	 * Posting to the UI thread lets callers on any thread show the dialog. Calls made before
	 * initialization do nothing.
	 */
	void alert(final String messageStr) {
		// 未初始化时没有可用的Activity
		if (mainActivity == null)
			return;
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder bld = new AlertDialog.Builder(mcontext);
				bld.setMessage(messageStr);
				bld.setNeutralButton("OK", null);

				bld.create().show();
			}
		});
	}

	/**
	 * The purchase argument is ignored. It posts the same zero-field paystate 4 message as a
	 * refused PayPurchase.
	 */
	void setWaitScreen(Purchase purchase) {
		try {
			sendPayInfo(4, "0", "0", "0", "0", "0", "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Verifies the developer payload of a purchase; every purchase is accepted.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

	/**
	 * Opens the store page for this app's own package name. Returns false before initialization.
	 */
	public boolean gotoGooglePlay() {
		if (mcontext == null)
			return false;

		final String mAddress = "market://details?id=" + mcontext.getPackageName();
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse(mAddress));
		mcontext.startActivity(marketIntent);

		return true;
	}

	/**
	 * Nulling mHelper is what the listeners' null checks detect as disposal. Later billing calls
	 * return false or do nothing.
	 */
	public void Destroy() {
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}

	/**
	 * Overwrites the named file under the external storage root, using the platform default
	 * charset. Failures are only printed.
	 */
	public void saveFile(final String str, final String filename) {
		// 以sdcard为相对路径
		File file = new File(Environment.getExternalStorageDirectory(), filename);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			byte bytes[] = str.getBytes();
			fos.write(bytes);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every billing message goes to whatever Handler is set here. While it is null, all send
	 * methods skip their message without error.
	 */
	static public final int MSG_FROM_INAPP = 3000;
	static public Handler mHandler = null;
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	private static final int RC_REQUEST = 10001; // 请求码
	private static boolean mIsDebug = false;
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;// 消耗成功的listener

	/**
	 * 通过mHandler返回支付情况
	 * 
	 * @param paystate
	 *            0-支付成功，4-支付未完成
	 * @throws JSONException
	 */
	protected void sendPayInfo(int paystate, String orderId, String sku, String json, String signature,
			String itemType, String payload) throws JSONException {
		// Joins seven key/value pairs with commas, wraps them with EventSender.formatMsg tagged by
		// this method's name, and parses the result into a JSONObject. A JSONException from
		// parsing propagates to the caller.
		if (mHandler != null) {
			String Params = String.format("%s,%s,%s,%s,%s,%s,%s",
					EventSender.formatKeyVal("paystate", String.valueOf(paystate)),
					EventSender.formatKeyVal("orderId", orderId), EventSender.formatKeyVal("sku", sku),
					EventSender.formatKeyVal("json", json), EventSender.formatKeyVal("signature", signature),
					EventSender.formatKeyVal("itemType", itemType), EventSender.formatKeyVal("payload", payload));

			String msgStr = EventSender.formatMsg("InAppManage::sendPayInfo", Params);
			JSONObject jObj = new JSONObject(msgStr);

			Message msg = Message.obtain(mHandler);
			msg.what = MSG_FROM_INAPP;
			msg.obj = jObj;
			mHandler.sendMessage(msg);
		}

	}

	/**
	 * Same message shape as sendPayInfo, with only the result text and product id.
	 */
	protected void sendConsumeResult(String result, String productId) throws JSONException {
		if (mHandler != null) {
			String Params = String.format("%s,%s", EventSender.formatKeyVal("result", result),
					EventSender.formatKeyVal("productid", productId));

			String msgStr = EventSender.formatMsg("InAppManage::sendConsumeResult", Params);
			JSONObject jObj = new JSONObject(msgStr);

			Message msg = Message.obtain(mHandler);
			msg.what = MSG_FROM_INAPP;
			msg.obj = jObj;
			mHandler.sendMessage(msg);
		}

	}

	/*
	 * ConsumePay -- 消费商品
	 * 
	 */
	private void ConsumePay(Purchase purchase) {
		if (!bCanBuyInApp)
			return;

		if (mHelper == null || mainActivity == null || !mInitSuccess)
			return;

		// The game is told the sku and mLvSum before the consume begins, whichever path follows.
		NotifyPayResult(purchase);

		GameResultType.setResultType(GameResultType.ActivityResultType.payType);

		// When a listener is registered, the inventory is queried first so the consume callback
		// can hand over SkuDetails for this sku.
		if(mReceivedInventoryListener != null) {
			QueryInventoryFinishedWithSkuListener skuListener = new QueryInventoryFinishedWithSkuListener();
			skuListener.mPurchase = purchase;
			mHelper.queryInventoryAsync(skuListener);
			return;
		}

		// The consume starts only when the helper reports no async operation in progress.
		// Otherwise this call ends without consuming.
		if (!mHelper.getAsyncInProgress())
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			});
	}

	/**
	 * Carries the purchase into the inventory callback. If the query fails, the gate reopens
	 * without any consume.
	 */
	private class QueryInventoryFinishedWithSkuListener implements IabHelper.QueryInventoryFinishedListener {
		public Purchase mPurchase = null;

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isFailure()) {
				mHasSentAllPay = true;
				return;
			}

			final MyOnConsumeFinishedListener consumeFinishedListener = new MyOnConsumeFinishedListener();
			consumeFinishedListener.mPurchase = mPurchase;
			consumeFinishedListener.mSkuDetails = inv.getSkuDetails(mPurchase.getSku());
			if (!mHelper.getAsyncInProgress())
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						mHelper.consumeAsync(mPurchase, consumeFinishedListener);
					}
				});
		}
	}

	/**
	 * Works like mConsumeFinishedListener, but after posting the consume result it also passes the
	 * stored SkuDetails and purchase to the registered listener.
	 */
	private class MyOnConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
		public Purchase mPurchase = null;
		public SkuDetails mSkuDetails = null;

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			if (!nextProduct()) {
				mHasSentAllPay = true;
			}
			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			try {
				sendConsumeResult(result.toString(), purchase.getSku());
				// Passes the stored mPurchase, not the purchase argument of the callback.
				onReceivedInventoryFinished(mSkuDetails, mPurchase);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 接口IReceivedInventoryListener说明
	 消耗完成时在UI线程调用此接口，提供商品的SkuDetails、purchase和最近一次购买的lvSum
	 */

	public interface IReceivedInventoryListener {
		void onReceivedInventoryListener(SkuDetails skuDetails, Purchase purchase, int lvSum);
	}

	private IReceivedInventoryListener mReceivedInventoryListener;

	/**
	 * Registering a listener changes ConsumePay's path: every consume is then preceded by an
	 * inventory query.
	 */
	public void setReceivedInventoryListener(IReceivedInventoryListener receivedInventoryListener) {
		mReceivedInventoryListener = receivedInventoryListener;
	}

	private void onReceivedInventoryFinished(final SkuDetails skuDetails, final Purchase purchase) {
		if(mReceivedInventoryListener != null) {
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					mReceivedInventoryListener.onReceivedInventoryListener(skuDetails, purchase, mLvSum);
				}
			});
		}
	}

	/**
	 * Any exception, including one from formatting or JSON parsing, drops the message silently.
	 */
	private void NotifyPayResult(Purchase purchase) {
		if (mHandler != null) {
			String Params;
			try {
				Params = String.format("%s,%s", EventSender.formatKeyVal("sku", purchase.getSku()),
						EventSender.formatKeyVal("lvSum", mLvSum));

				String msgStr = EventSender.formatMsg("InAppManage::payResult", Params);
				JSONObject jObj = new JSONObject(msgStr);

				Message msg = Message.obtain(mHandler);
				msg.what = MSG_FROM_INAPP;
				msg.obj = jObj;
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				return;
			}

		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a missing package, which leaves packageInfo
	 * null and the result false.
	 */
	private boolean isPkgInstalled(Activity context, String pkgName) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo != null;
	}
}
