/*
 * Handles the Cordova actions sent from JavaScript for in-app billing and forwards purchase work
 * to InAppBillingManager. setup must run first: it reads a transaction callback ID and creates the
 * shared manager. After that, makePurchase starts a purchase whose outcome arrives later through
 * the manager, using that call's callback ID. getPendingTransactions lists product IDs of
 * transactions the library has stored, while requestProductsData and updateTransaction do no work.
 */
package gree.gii.mlbfulldeck.billing;

import gree.gii.mlbfulldeck.Constants;
import gree.gii.mlbfulldeck.plugin.PluginHelper;
import gree.gii.mlbfulldeck.utility.message.Logger;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.model.Transaction;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingPlugin extends Plugin {
	private static final String TAG = InAppBillingPlugin.class.getName();
	
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
 		Logger.i(TAG,PluginHelper.getExecuteString(action, data, callbackId));
		
		PluginResult pluginResult = null;
		if (action.equals("setup")) {
			pluginResult = setup(data);
        } else if (action.equals("makePurchase")) {
        	pluginResult = makePurchase(data,callbackId);
		} else if (action.equals("requestProductsData")) {
			// Answers NO_RESULT without contacting the library.
			pluginResult = new PluginResult(Status.NO_RESULT);    	
        } else if (action.equals("updateTransaction")) {
        	pluginResult =  updateTransaction(data);
        } else if (action.equals("getPendingTransactions")) {
			pluginResult = getPendingTransactions();
		} else {
			Logger.i(TAG,"InAppPurchasePlugin - Action not found for \'" + action + "\'");
			pluginResult = new PluginResult(Status.INVALID_ACTION);
		}
		return pluginResult;
	}
	
	/**
	 * A missing or empty transCallbackId returns JSON_EXCEPTION and leaves the manager uncreated.
	 */
	private PluginResult setup(JSONArray data) {
		final String transCallbackId = parseTransCallbackId(data);
		if (transCallbackId == null){
			Logger.i(TAG,"Failed to parse transCallbackId");
			return new PluginResult(Status.JSON_EXCEPTION, "Failed to parse transCallbackId.");
		}
		
		InAppBillingManager.setup(InAppBillingPlugin.this, transCallbackId);
		
		return new PluginResult(Status.OK, "In app purchase is enabled on this device");
	}
	
	/**
	 * Expects data like [{"productId":"..."}], and the ID is lowercased before mapping. The
	 * immediate NO_RESULT only acknowledges the call, because the real result comes from
	 * onRequestPurchaseResponse through callbackId. A missing object or key returns JSON_EXCEPTION
	 * before any purchase starts.
	 */
	private PluginResult makePurchase(JSONArray data,String callbackId) {
		PluginResult pluginResult = null;
		
		try {
			JSONObject productIdObj = data.getJSONObject(0);
			InAppBillingManager.requestPurchase(cordova.getActivity(), productIdObj.getString("productId").toLowerCase(), callbackId);
			
			pluginResult = PluginHelper.getPluginResult(TAG, Status.NO_RESULT, true);
		} catch (JSONException e) {
			Logger.w(TAG, "JSONException makePurchase", e);
			pluginResult = new PluginResult(Status.JSON_EXCEPTION, "JSONException makePurchase");
		} 
		return pluginResult;
	}
	
	private PluginResult updateTransaction(JSONArray data ) {
		
		return new PluginResult(Status.OK);
		
	}
	
	public PluginResult getPendingTransactions() {
		JSONArray pending = new JSONArray();
		// An entry that fails to serialize is logged and skipped, so the array can be shorter than
		// the transaction list.
		for (Transaction transaction : BillingController.getTransactions(cordova.getActivity())) {
			try {
				pending.put(new JSONObject().put(Constants.Application.BILLING_PRODUCT_ID, transaction.productId));
			} catch (JSONException e) {
				Logger.w(TAG, "JSONException getPendingTransactions", e);
			}
		}
		return new PluginResult(Status.OK, pending);
	}
	
	/**
	 * Parse transCallbackId from JSONArray.
	 * 
	 * @param data
	 * @return null if failed to parse.
	 */
	private String parseTransCallbackId(JSONArray data) {
		// For [{"transCallbackId":"abc"}] this returns "abc"; null or empty data, a missing key,
		// or an empty string give null.
		String result = null;
		if (data != null && data.length() > 0) {
			try {
				String transCallbackId = data.getJSONObject(0).getString("transCallbackId");
				if (transCallbackId != null && transCallbackId.length() > 0) {
					result = transCallbackId;
				}
			} catch (JSONException e) {
				Logger.w(TAG, "Failed to parse transCallbackId", e);
			}
		}
		return result;
	}

}
