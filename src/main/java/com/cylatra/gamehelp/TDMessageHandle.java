/*
 * Relays purchase messages between the game's native side and the in-app billing helper through
 * one shared instance. Native commands are dispatched by function name to InAppManage calls in
 * handleInAppManageMessage. Billing results arrive in HandleMsgFromNativeJava and go back to
 * native code as formatted events through the stored EventSender. setEventSender must be called
 * before any sending or querying method, because the sender starts as null.
 */
package com.cylatra.gamehelp;

import com.pelnenex.util.InAppManage;
import com.utils.EventFromCPP;
import com.utils.EventSender;

import org.json.JSONException;
import org.json.JSONObject;

public class TDMessageHandle {
	private TDMessageHandle() {
		mEventSender=null;
	}
	/**
	 * Created eagerly when the class loads; the private constructor stops other classes from
	 * creating more instances.
	 */
	private static TDMessageHandle instance = new TDMessageHandle();
	private EventSender mEventSender;
	public void setEventSender(EventSender eventsender){
		mEventSender=eventsender;
	}
	public static TDMessageHandle sharedInstance() {
		return instance;
	}

	/**
	 * getString and getJSONObject throw JSONException when the function or params key is missing,
	 * so such a message is printed and not forwarded. Unknown function names are ignored.
	 */
	public void HandleMsgFromNativeJava(JSONObject jObj) {
		if (jObj == null) {
			return;
		}
		try {
			String Function = jObj.getString(EventFromCPP.KEY_FUNCTION);
			JSONObject params = jObj
					.getJSONObject(EventFromCPP.KEY_PARAMS);
			switch (Function) {
			case "InAppManage::sendPayInfo":
				this.sendPayInfo(params.toString());
				break;
			case "InAppManage::sendConsumeResult":
				this.sendConsumeResult(params.toString());
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the opt getters, so absent keys give an empty string or 0 instead of throwing. A null
	 * params object skips even the calls that take no arguments.
	 */
	public void handleInAppManageMessage(String function, JSONObject params){
		if (params==null) {
			return;
		}
		switch (function) {
		case "InAppManage::PayPurchase":
			InAppManage.sharedInstance().PayPurchase(params.optString("sku"),params.optString("payload"),params.optInt("lvSum"));
			break;
			
		case "InAppManage::PayErrorInfo":
			InAppManage.sharedInstance().PayErrorInfo(params.optString("errorInfo"));
			break;
		case "InAppManage::QueryInventoryAsync":
			InAppManage.sharedInstance().QueryInventoryAsync();
			break;
		case "InAppManage::gotoGooglePlay":
			InAppManage.sharedInstance().gotoGooglePlay();
			break;
		case "InAppManage::PayGoogle":
            InAppManage.sharedInstance().PayGoogle(params.optString("itemType"),params.optString("purchaseInfo"),params.optString("signature"));
            break;
		case "InAppManage::checkError":
            InAppManage.sharedInstance().checkError();
            break;
		default:
			break;
		}
	}
	
	public String getInAppPublicKey(){
		// Asks the native side synchronously for the key and returns whatever getCPPInfo returns.
		String msg = EventSender.formatMsg("GameKey::InAppPublicKey", "");
		return this.mEventSender.getCPPInfo(msg);
	}

	/**
	 * Params is the JSON text of the params object taken from a billing result message.
	 */
	public void sendPayInfo(String Params) {
		String msg = EventSender.formatMsgWithNot(
				"CPayAdapter::sendPayInfo", Params);
		this.mEventSender.sendEventToCPP(msg);
	}

	public void sendConsumeResult(String Params) {
		String msg = EventSender.formatMsgWithNot(
				"CPayAdapter::sendConsumeResult", Params);
		this.mEventSender.sendEventToCPP(msg);
	}
}
