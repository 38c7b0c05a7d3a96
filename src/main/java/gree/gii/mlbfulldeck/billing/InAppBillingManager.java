/*
 * Connects the Cordova billing plugin to the BillingController library and reports purchase
 * outcomes back to JavaScript. setup creates one shared instance, which registers itself as the
 * billing observer and installs a configuration and a signature validator. requestPurchase then
 * maps the JavaScript product ID to a store ID, stores the caller's callback ID and starts the
 * purchase. When the library checks order data, the validator posts it with the user ID to the
 * game server and accepts it only on a non-empty 200 response. The library's response callback
 * then answers the stored callback ID with success or error and clears it.
 */
package gree.gii.mlbfulldeck.billing;

import android.app.Activity;

import gree.gii.mlbfulldeck.R;
import gree.gii.mlbfulldeck.auth.AuthUser;
import gree.gii.mlbfulldeck.plugin.PluginHelper;
import gree.gii.mlbfulldeck.utility.Utility;
import gree.gii.mlbfulldeck.utility.message.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;
import net.robotmedia.billing.security.ISignatureValidator;

import org.apache.cordova.api.PluginResult;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class InAppBillingManager extends AbstractBillingObserver {  
	private static final String TAG = InAppBillingManager.class.getName();
	private static final String bundleId = "gree.gii.mlbfulldeck";
	
	/**
	 * Volatile, together with the synchronized setup, so the instance created in setup is visible
	 * to threads that later read it in requestPurchase and in the observer callbacks.
	 */
	private static volatile InAppBillingManager mInstance;
	
	/**
	 * Set by setup, replaced by each requestPurchase, and cleared to null after each purchase
	 * response.
	 */
	private String mTransCallbackId;	//transaction callback ID
	private InAppBillingPlugin mInAppBillingPlugin;	//InApp Billing plugin that loads this billing manager
	
	/**
	 * Set when a purchase starts and cleared by either purchase callback; it is only read in the
	 * requestPurchase log line.
	 */
	private static boolean inProgress = false; //no request is in-progress 
	

	private static final byte[] SALT = new byte[] { 
		(byte) 0,(byte) 0,(byte) 0,(byte) 0, 
		(byte) 0,(byte) 0,(byte) 0, (byte) 0, 
		(byte) 0,(byte) 0,(byte) 0, (byte) 0, 
		(byte) 0,(byte) 0,(byte) 0,(byte) 0, 
		(byte) 0,(byte) 0 
	};
	private static final BillingController.IConfiguration CONFIG = new BillingController.IConfiguration() {

		@Override
		public byte[] getObfuscationSalt() {
			return SALT;
		}

		@Override
		public String getPublicKey() {
			return null;
		}
	};

	/**
	 * Implement {@link ISignatureValidator} to validate order data.
	 */
	private final ISignatureValidator signatureValidator = new ISignatureValidator() {
				@Override
				public boolean validate(String orderData, String signature) {
					Logger.i(TAG,"InAppBillingManager validate: signedData = " + orderData + ", signature = " + signature);
					
					boolean validateResult = false;	// validation result, true if validation successful
					
					// Runs a blocking HTTP POST to the game URL built from the iap_path string;
					// any failure while building, executing or reading the request leaves
					// validateResult false, so the order is rejected.
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(Utility.getGameURL(activity, activity.getString(R.string.iap_path)));
					List<NameValuePair> inAppPurchaseData = getNameValuePair(signature, orderData);
					try {
						httpPost.setEntity(new UrlEncodedFormEntity(inAppPurchaseData));
						try {
							HttpResponse resp = httpClient.execute(httpPost);
							validateResult = validateIAP(resp);
						} catch (Exception e){
							e.printStackTrace();
						}
					} catch (UnsupportedEncodingException e){
						Logger.w(TAG, e.toString());
					} catch (ParseException e) {
						Logger.w(TAG, e.toString());
					}	
					return validateResult;
				}
			};
	
			
	/**
	 * Installs this observer, CONFIG and signatureValidator globally on BillingController, so
	 * later library callbacks and signature checks are routed through this instance.
	 */
	public InAppBillingManager(InAppBillingPlugin plugin) {
		super(plugin.cordova.getActivity());
		mInAppBillingPlugin = plugin;
		BillingController.registerObserver(this);
		BillingController.setConfiguration(CONFIG);
		BillingController.setSignatureValidator(signatureValidator);	
	}
	
	//	Acquire validation from game server
	private boolean validateIAP(HttpResponse resp) {
		boolean validateResult = false;
		
		Logger.i(TAG,"response executed: getStatusCode: " + resp.getStatusLine().getStatusCode() + ", response entity:" + resp.getEntity().toString());
		
		// Stays null when there is no entity or reading it fails, which makes the check below
		// fail; a 200 response whose body is "   " also fails, because it trims to length 0.
		String responseBody = null;
		if (resp != null && resp.getEntity() != null) {
			try {
				responseBody = EntityUtils.toString(resp.getEntity());
			} catch (IOException e) {
				Logger.w(TAG, e.toString());
			} catch (ParseException e) {
				Logger.w(TAG, e.toString());
			}
		}
		
		// Validation succeeds if http status code is "OK" and the response has a non-empty entity
		if (resp != null 
			&& resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK
			&& responseBody != null
			&& responseBody.trim().length() > 0) {
		    validateResult = true;
		    Logger.i(TAG,"response true: " + resp.toString());
		}
		else {
		    validateResult = false;
		    Logger.i(TAG,"response false: " + resp.toString());
		}
		return validateResult;
	}
	
	/**
	 * Form fields sent for validation: the signature, the raw order data and the userId of the
	 * user that AuthUser.createNewUser builds from the activity.
	 */
	private List<NameValuePair> getNameValuePair(String signature,String orderData){
		AuthUser authUser = AuthUser.createNewUser(activity);
	    List<NameValuePair> nvp = new ArrayList<NameValuePair> (2);
	    nvp.add(new BasicNameValuePair("inappsignature", signature));
	    nvp.add(new BasicNameValuePair("orderdata", orderData));
	    nvp.add(new BasicNameValuePair("userId", authUser.userId));
		return nvp;
	}
	
	/**
	 * Singleton.
	 */
	public synchronized static void setup(InAppBillingPlugin plugin, String iCallbackId) {
		// Only the first call builds the instance and registers it with BillingController; later
		// calls just replace the stored callback ID.
		if (mInstance == null){
			mInstance = new InAppBillingManager(plugin);			
		} 
		mInstance.mTransCallbackId = iCallbackId;	
	}
	
	/**
	 * Requires setup to have run so that mInstance is non-null. The plugin passes a lowercased ID
	 * and matching ignores case, so "gree.gii.mlbfulldeck.item.baseball_diamond660" becomes
	 * "gree.gii.mlbfulldeck.items.baseball_diamond_660"; an unrecognized ID is logged and sent on
	 * unchanged apart from lowercasing.
	 */
	public static void requestPurchase(Activity iActivity, String iProductId,String iCallbackId) {
		//Convert back to product ID sent in JavaScript
		if (iProductId.equalsIgnoreCase("gree.gii.mlbfulldeck.item.Baseball_Diamond_120")){
			iProductId = "gree.gii.mlbfulldeck.items.baseball_diamond_120";
		} else if (iProductId.equalsIgnoreCase("gree.gii.mlbfulldeck.item.Baseball_Diamond_320")){
			iProductId = "gree.gii.mlbfulldeck.items.baseball_diamond_320";
		} else if (iProductId.equalsIgnoreCase("gree.gii.mlbfulldeck.item.Baseball_Diamond660")){
			iProductId = "gree.gii.mlbfulldeck.items.baseball_diamond_660";
		} else if (iProductId.equalsIgnoreCase("gree.gii.mlbfulldeck.item.Baseball_Diamond_1700")){
			iProductId = "gree.gii.mlbfulldeck.items.baseball_diamond_1700";
		} else if (iProductId.equalsIgnoreCase("gree.gii.mlbfulldeck.item.Baseball_Diamond3500")){
			iProductId = "gree.gii.mlbfulldeck.items.baseball_diamond_3500";
		} else if (iProductId.equalsIgnoreCase("gree.gii.mlbfulldeck.item.Baseball_Diamond7500")){
			iProductId = "gree.gii.mlbfulldeck.items.baseball_diamond_7500";
		} else {
			Logger.e(TAG,"Unrecognized productId: " + iProductId,true);
		}
		
		Logger.i(TAG,"requestPurchase: itemId = " + iProductId + ", inProgress = " + inProgress);
		
		// The purchase's own callback ID replaces the one from setup, so onRequestPurchaseResponse
		// answers this request.
		mInstance.mTransCallbackId = iCallbackId;
		
		inProgress = true;
		// The library answers asynchronously through onRequestPurchaseResponse and
		// onPurchaseStateChanged.
		BillingController.requestPurchase(iActivity, iProductId.toLowerCase(), true, mInstance.mTransCallbackId);
	}
	
	@Override
	public final void onBillingChecked(boolean supported) {
		Logger.i(TAG, "onBillingChecked: " + supported);
		
	}
	
	@Override
	public final void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
		Logger.i(TAG,
                "onPurchaseStateChanged: itemId=" + itemId + ", state=" + state + ", state name:" + state.name());
		// Stored transactions for this item are fetched only to be logged; nothing is sent to
		// JavaScript from here.
		List<Transaction> transactions = BillingController.getTransactions(activity, itemId);
		if (!transactions.isEmpty()) {
			Logger.i(TAG,"transactions=" + transactions.toString());
		}
		Logger.i(TAG,state.toString());
		inProgress = false;
	}

	@Override
    public final void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
		Logger.i(TAG, "onRequestPurchaseResponse: itemId=" + itemId + ", response: " + response);
		
		// Only RESULT_OK reports success, carrying the response name; every other code reports a
		// generic error.
		try {
			switch (response) {
				case RESULT_OK:			
					mInAppBillingPlugin.success(PluginHelper.getPluginResultWithString(TAG, PluginResult.Status.OK, false, response.name()), mInstance.mTransCallbackId);
					break;
				
				default:
					mInAppBillingPlugin.error(PluginHelper.getPluginResult(TAG, PluginResult.Status.ERROR, false), mInstance.mTransCallbackId);
					break;
				}
			} finally {
				// Clearing in finally drops the ID even if the plugin call throws, so a later
				// response cannot be delivered to a callback that was already answered.
				mInstance.mTransCallbackId = null;
			}

		inProgress = false;
    }

	@Override
	public final void onSubscriptionChecked(boolean supported) {
		Logger.i(TAG, "onSubscriptionChecked: " + supported);
		
		
	}


}
