/*
 * Wraps the in-app billing service (API version 3) behind one shared instance that binds to the
 * service, looks up product prices, launches purchases, checks their results and consumes owned
 * items. The binder delivered after bindService is used by every later request, so it must be
 * connected before any purchase, detail or owned-item query runs. A purchase takes two steps.
 * First, requestPurchase opens the store's purchase screen with REQUEST_CODE. Then the activity's
 * result goes to handleActivityResult, which verifies the signature, writes the receipt, sends
 * analytics events and hands the data to OOMainActivity. Purchase and listing outcomes are
 * reported through the base class's purchaseResult and listResult, while getisUntreatedTransaction
 * returns a status code instead.
 */
package net.mivofen.common.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mivofen.common.OOMainActivity;
import net.mivofen.common.billing.util.Security;
import net.mivofen.common.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton subclass of OOBillingBase: the private constructor and static instance mean all
 * callers share one billingService binding and the product fields set by the latest
 * requestPurchase.
 */
public class OOAppBilling extends OOBillingBase {
    
    // Debugging
    private static final String TAG = OOAppBilling.class.getSimpleName();

    // const
    private static final int API_VERSION = 3;

    /**
     * Set in onServiceConnected and reset to null in onServiceDisconnected; it stays null until
     * the asynchronous bind has delivered its binder.
     */
    private IInAppBillingService billingService = null;
    /**
     * Created by bindService; unbindService does nothing while it is still null.
     */
    private ServiceConnection serviceConnection = null;

    /**
     * Request code given to startIntentSenderForResult, so the purchase screen's result can be
     * told apart when it returns to the activity.
     */
    public static final int REQUEST_CODE = 1001;

    /**
     * Action used to bind the billing service; bindService also pins the intent to one package.
     */
    private static final String INTENT_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * Base64 key text passed to Security.verifyPurchase to check purchase signatures in
     * handleActivityResult and getisUntreatedTransaction.
     */
    private static final String BASE64_ENCODED_PUBLICKEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsg3g4m8ecJGQN5fOzzrebJQxcV3kR/lDY3YgPfLPHcdmSW+IJIuMug30jVsAojUXZBs38frsimdzKt0QlpbjImElhMGiQNTHlhmX/LSvePtioJXg4n4MugJAUTT6rynO0u/BuH2FKrWvJNwUiFKqBWLH/qZl/K0N98K3XCb5JBby8LUGs2r/1ugBoQE/Xhoq1DYzoIOwVdkStK1JrU4pcahEmdAttz94SXuMtPOTbElW5dZX9WxIHIUx0WH6oxs0ZWzJC+gYqdel8VE7PvIHCqdHgWovWAnZVmaeRLlzx6HXCCtVVg0NLFFMoPVHMUaMhPfCLr5ByRSrj2ZlBHjtVwIDAQAB";

    /**
     * Intent extra from which handleActivityResult reads the purchase signature.
     */
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    
    private static final String KEY_BUY_INTENT = "BUY_INTENT";
    private static final String KEY_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    /**
     * Intent extra holding the purchase JSON returned by the purchase screen.
     */
    private static final String KEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String KEY_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Paging token from getPurchases; the paging loops keep requesting while it is non-null.
     */
    private static final String KEY_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";


    private static final OOAppBilling instance = new OOAppBilling();

	private int price;
	/**
	 * Remembered from requestPurchase so handleActivityResult can report revenue; a second
	 * requestPurchase before the first result arrives overwrites it.
	 */
	private double priceUSD;
	/**
	 * Product ID from the latest requestPurchase, used in both analytics events sent on success.
	 */
	private String productShowId;

    public static OOAppBilling getInstance() {
        return instance;
    }

    private OOAppBilling() {
        super();    
    }

    /**
     * Binds with BIND_AUTO_CREATE. setCanPayment(PAYMENT_POSSIBLE) runs as soon as bindService
     * returns true, which is before onServiceConnected supplies the binder, so billingService can
     * still be null right after this returns. A false result or a SecurityException is only logged
     * and leaves canPayment as it was.
     */
    public void bindService() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The stub is dropped when the service connection is lost; only onServiceConnected
                // sets it again.
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                billingService = IInAppBillingService.Stub.asInterface(binder);
            }
        };

        try {
            Intent intent = new Intent(INTENT_ACTION);
            // setPackage limits the intent to the package com.android.vending, so only a service
            // in that package is bound.
            intent.setPackage("com.android.vending");
            boolean result = OOMainActivity.getActivity().bindService(intent, serviceConnection,
                    android.content.Context.BIND_AUTO_CREATE);
            if (result) {
                setCanPayment(PAYMENT_POSSIBLE);
                LogUtil.d(TAG, LogUtil.getMethodName(), "billingService bind success");
            } else {
                LogUtil.d(TAG, LogUtil.getMethodName(), "Could not bind to the MarketBillingService.");
            }
        } catch ( SecurityException e ) {
            LogUtil.e(TAG, LogUtil.getMethodName(), e);
        }
    }

    /**
     * Unbinds the connection made by bindService; billingService itself is not reset here.
     */
    public void unbindService() {
        if ( serviceConnection != null ) {
            OOMainActivity.getActivity().unbindService(serviceConnection);
        }
    }

    // コンソールストアへ、商品の購入リクエストをします。
    public void requestPurchase(String productId, int price, String playerId, double priceUSD) {
		// Stores priceUSD and the product ID for handleActivityResult, then asks for a buy intent
		// of type inapp with playerId as the developer payload. Response 0 opens the purchase
		// screen and reports nothing yet. Codes 1 to 8 map to their matching
		// OOINAPPPURCHASE_RESULT constants, and any other code maps to NO_RETRY. A RemoteException
		// or SendIntentException reports FAILURE.
		this.price = price;
		this.priceUSD = priceUSD;
		productShowId = productId;
        Bundle buyIntentBundle = null;
        try {
            buyIntentBundle = billingService.getBuyIntent(API_VERSION, OOMainActivity.getActivity().getPackageName(), productId,
                    "inapp", playerId);
            
        } catch (RemoteException e) {
            purchaseResult(FAILURE);
            return;
        }
        // Bundle.getInt returns 0 when RESPONSE_CODE is absent, so a bundle without it takes the
        // success path.
        int response = buyIntentBundle.getInt("RESPONSE_CODE");
        if (response == 0) {
            PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable(KEY_BUY_INTENT);
            try {
                // The flags, mask and extra flags are all 0, and the empty Intent serves as the
                // fill-in intent; the outcome arrives later in the activity's result callback.
                OOMainActivity.getActivity().startIntentSenderForResult(
                        pendingIntent.getIntentSender(),
                        REQUEST_CODE,
                        new Intent(),
                        0, 0, 0
                        );
            } catch (IntentSender.SendIntentException e) {
                purchaseResult(FAILURE);
                return;
            }
        }
        else if ( response == 6 ) {
            purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ERROR);
        }
        
        else if ( response == 1 ) {
            purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_USER_CANCELED);
        }
        
        else if ( response == 2 ) {
            purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE);
        }
        
        else if ( response == 3 ) {
            purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        }
        
        else if ( response == 4 ) {
            purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        }
        
        else if ( response == 5 ) {
            purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
        }
        
        else if ( response == 7 ) {
            purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
        }
        
        else if ( response == 8 ) {
            purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED);
        }
        
        else {
            // Codes outside 0 to 8, for example 9, are reported as NO_RETRY.
            purchaseResult(NO_RETRY);
        }
    }

    // コンソールストアへ、商品の詳細リクエストをします。
    public void requestDetail(String[] productIds) throws JSONException {
        // Queries the service for the given product IDs and reports, through listResult, one flat
        // JSON object that maps each productId to its price string. An empty array, a
        // RemoteException, a null bundle or a bundle without DETAILS_LIST each report an empty
        // string instead.
        ArrayList<String> skuList = new ArrayList<String>(Arrays.asList(productIds));
        if (skuList.size() == 0) {
            listResult("");
            return;
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = null;
        try {
            skuDetails = billingService.getSkuDetails(API_VERSION, OOMainActivity.getActivity().getPackageName(), "inapp",
                    querySkus);
        } catch (RemoteException e1) {
            listResult("");
            return;
        }
        if (skuDetails == null) {
            listResult("");
            return;
        }
        // With DETAILS_LIST missing, both branches report an empty string, so the response code
        // does not change the outcome.
        if (!(skuDetails.containsKey("DETAILS_LIST"))) {
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response != 0) {
                listResult("");
                return;
            }
            else {
                listResult("");
                return;
            }
        }
        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
        // For entries with productIds a and b priced 100 and 200 the result is
        // {"a":"100","b":"200"}; idx starts at 1, so a comma follows every entry except the last.
        String json="{";
        int idx = 1;
        for (String thisResponse : responseList) {
            JSONObject object = purchaseDataToJson(thisResponse);
            // getString throws JSONException when price or productId is missing; it propagates out
            // of requestDetail and no listResult is sent.
            String jsonV = object.getString("price");
            String jsonName = object.getString("productId");
            json = json + "\"" + jsonName + "\":" + "\"" + jsonV + "\"";
            if (idx != responseList.size()) {
                json = json + ",";
            }
            idx ++ ;
        }
        json = json + "}";
        listResult(json);
    }

    private void alreadyOwnedItem() {
        // --------------------------------------------
        // 未処理アイテムが有る場合には消費する
        // --------------------------------------------
        Bundle ownedItems;
        try {
            String continuationToken = null;
            do {
                ownedItems = billingService.getPurchases(API_VERSION, OOMainActivity.getActivity().getPackageName(),
                        "inapp", continuationToken);
    
                int response = ownedItems.getInt("RESPONSE_CODE");
    
                if (response == 0) {
                    List<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    
                    continuationToken = ownedItems.getString(KEY_INAPP_CONTINUATION_TOKEN);
    
                    for (int i = 0; i < ownedSkus.size(); ++i) {
                        String purchaseData = ownedSkus.get(i);
    
                        purchaseDataSendandJudge(purchaseData);
                    }
                }
                else if ( response == 6 ) {
                    purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ERROR);
                }
                
                else if ( response == 1 ) {
                    purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_USER_CANCELED);
                }
                
                else if ( response == 2 ) {
                    purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE);
                }
                
                else if ( response == 3 ) {
                    purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                }
                
                else if ( response == 4 ) {
                    purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
                }
                
                else if ( response == 5 ) {
                    purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
                }
                
                else if ( response == 7 ) {
                    purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
                }
                
                else if ( response == 8 ) {
                    purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED);
                }
                
                else {
                    purchaseResult(FAILURE);
                }
            } while (continuationToken != null);

        } catch (RemoteException e) {
            purchaseResult(FAILURE);
            return;
        }

    }

    // 購入データを確認する。
    protected boolean purchaseDataSendandJudge(String purchaseData) {
        // Parses one purchase JSON and, when purchaseState is 0, consumes it by its purchaseToken.
        // It returns true only when consumePurchase reports 0. Any other state, unparsable JSON
        // (null object), a missing field or a RemoteException leaves the result false, and the two
        // exceptions are logged.
        boolean retval = false;

        try {
            JSONObject object = purchaseDataToJson(purchaseData);

            if ( object != null ) {
                String purchaseToken = object.getString("purchaseToken");
    
                // 未処理のアイテムの購入状態をチェック
                int purchaseState = object.getInt("purchaseState");
                LogUtil.d(TAG, "purchaseDataSendandJudge:", "purchaseState");
    
                if (purchaseState == 0) {
                    // 購入済みのアイテムを消費する。
                    int response = billingService.consumePurchase(API_VERSION, OOMainActivity.getActivity().getPackageName(),
                            purchaseToken);
                    LogUtil.d(TAG, "consumePurchase", "response: " + response);
    
                    if ( response == 0 ) {
                        retval = true;
                    }
                }
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, LogUtil.getMethodName(), e);
        } catch (RemoteException e) {
            LogUtil.e(TAG, LogUtil.getMethodName(), e);
        }

        return retval;
    }

    // 購入処理結果の判定
    public void handleActivityResult(int resultCode, Intent intent) {
        
        // Turns the purchase screen's outcome into exactly one purchaseResult call. For RESULT_OK
        // with response 0 the signature is checked first; on failure it reports NO_RETRY and
        // nothing is stored. On success it writes the receipt, sends two analytics events,
        // replaces OOMainActivity's purchase info and reports SUCCESS. Codes 1 to 8 map to their
        // constants in both the OK and CANCELED branches; other codes, and result codes other than
        // OK or CANCELED, report NO_RETRY.
        if (resultCode == Activity.RESULT_OK) {
            // getIntExtra defaults to 0, so an OK result without RESPONSE_CODE is handled as a
            // completed purchase.
            int response = intent.getIntExtra("RESPONSE_CODE", 0);
            if (response == 0) {
                String purchaseData = intent.getStringExtra(KEY_INAPP_PURCHASE_DATA);
                String dataSignature = intent.getStringExtra(RESPONSE_INAPP_SIGNATURE);
                
                if (!Security.verifyPurchase(BASE64_ENCODED_PUBLICKEY, purchaseData, dataSignature)) {
                    purchaseResult(NO_RETRY);
                    return;
                }

                // The receipt is written only after the signature check has passed.
                writeBase64Receipt(purchaseData);

                Map<String, Object> eventValue = new HashMap<String, Object>();
                // Revenue is the USD amount from the latest requestPurchase, tagged with currency
                // USD.
                eventValue.put(AFInAppEventParameterName.REVENUE, priceUSD);
                // 付加情報用商品ID
                eventValue.put(AFInAppEventParameterName.CONTENT_ID, productShowId);
                // 通貨
                eventValue.put(AFInAppEventParameterName.CURRENCY, "USD");
                AppsFlyerLib.getInstance().trackEvent(OOMainActivity.getContext(), AFInAppEventType.PURCHASE, eventValue);

                Map<String, Object> eventValue2 = new HashMap<String, Object>();
                eventValue2.put("value", "1");
                
                // The event name embeds the product ID, for example eventbuysuccess:coin100 for
                // product coin100.
                String eventvalue = "eventbuysuccess:" + productShowId;
                
                AppsFlyerLib.getInstance().trackEvent(OOMainActivity.getContext(), eventvalue, eventValue2);

                // Earlier purchase info is cleared before the new JSON and signature are stored,
                // so no field from a previous purchase remains.
                OOMainActivity.clearPurchaseInfo();
                OOMainActivity.setPurchaseJson(purchaseData);
                OOMainActivity.setPurchaseSignature(dataSignature);
                purchaseResult(SUCCESS);
                return;
            }

            else if ( response == 6 ) {
                purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ERROR);
                return;
            }
            
            else if ( response == 1 ) {
                purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_USER_CANCELED);
                return;
            }
            
            else if ( response == 2 ) {
                purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE);
                return;
            }
            
            else if ( response == 3 ) {
                purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                return;
            }
            
            else if ( response == 4 ) {
                purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
                return;
            }
            
            else if ( response == 5 ) {
                purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
                return;
            }
            
            else if ( response == 7 ) {
                purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
                return;
            }
            
            else if ( response == 8 ) {
                purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED);
                return;
            }
            
            // Reached for OK results whose code lies outside 0 to 8.
            purchaseResult(NO_RETRY);
        }
        
        else if (resultCode == Activity.RESULT_CANCELED) {
            // Here the default 0 matches none of the branches, so a canceled result without
            // RESPONSE_CODE ends in NO_RETRY.
            int response = intent.getIntExtra("RESPONSE_CODE", 0);
            
            if ( response == 6 ) {
                purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ERROR);
                return;
            }
            
            else if ( response == 1 ) {
                purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_USER_CANCELED);
                return;
            }
            
            else if ( response == 2 ) {
                purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE);
                return;
            }
            
            else if ( response == 3 ) {
                purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                return;
            }
            
            else if ( response == 4 ) {
                purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
                return;
            }
            
            else if ( response == 5 ) {
                purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
                return;
            }
            
            else if ( response == 7 ) {
                purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
                return;
            }
            
            else if ( response == 8 ) {
                purchaseResult(OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED);
                return;
            }
            
            purchaseResult(NO_RETRY);
        }
        
        else {
            // Any result code other than RESULT_OK or RESULT_CANCELED.
            purchaseResult(NO_RETRY);
        }
    }

    /**
     * Returns null instead of throwing when the text is not valid JSON, so callers that use the
     * result directly must handle null.
     */
    private JSONObject purchaseDataToJson(String data) {
        JSONObject object = null;
        try {
            object = new JSONObject(data);
        } catch (JSONException e) {
            LogUtil.e(TAG, LogUtil.getMethodName(), e);
        }
        return object;
    }

    /**
     * Reads only the first page of owned inapp items, since no continuation token is passed. Zero
     * items, or a non-zero RESPONSE_CODE, gives 0. More than one item gives 3. With exactly one
     * item in state 0, a valid signature gives 1 and an invalid one gives 2. A single item in any
     * other state calls clearTransaction and gives 0. A RemoteException leaves the initial value
     * 2.
     */
    public int getisUntreatedTransaction() throws JSONException {

        int retval = 2;

        try {
            // --------------------------------------------
            // 現在の購入状態を取得する
            // 0:なし
            // 1:トランザクション有り
            // 2:取得失敗
            // 3:未処理アイテムが複数
            // --------------------------------------------
            
            String continuationToken = null;
            Bundle ownedItems = billingService.getPurchases(API_VERSION, OOMainActivity.getActivity().getPackageName(), "inapp",
                    continuationToken);
            
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                List<String> purchaseData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                // --------------------------------------------
                // 未処理アイテムが1つ有る場合に
                // --------------------------------------------
                if ( purchaseData.size() == 1 ) {
                    String data = purchaseData.get(0);
                    
                    JSONObject object = purchaseDataToJson(data);
                    
                    int purchaseState = object.getInt("purchaseState");

                    if (purchaseState == 0) {
                        // Same key as purchaseData. The signature list is read alongside it, so
                        // index 0 of each list belongs to the same purchase.
                        List<String> items = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        List<String> dataSignature = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        
                        String purchaseDataDetail = "";
                        String dataSignatureDetail = "";
                        
                        if ( items.size() >= 1 ) { 
                            purchaseDataDetail = items.get(0);
                        }
                        
                        if ( dataSignature.size() >= 1 ) {
                            dataSignatureDetail = dataSignature.get(0);
                        }
                        
                        if (!Security.verifyPurchase(BASE64_ENCODED_PUBLICKEY, purchaseDataDetail,
                                    dataSignatureDetail)) {
                            retval = 2;
                        }
                        else {
                            // A verified pending purchase is stored exactly as in
                            // handleActivityResult: receipt file first, then OOMainActivity's
                            // purchase JSON and signature.
                            writeBase64Receipt(purchaseDataDetail);
                            
                            OOMainActivity.clearPurchaseInfo();
                            OOMainActivity.setPurchaseJson(purchaseDataDetail);
                            OOMainActivity.setPurchaseSignature(dataSignatureDetail);
                            
                            retval = 1;
                        }
                    }
                    else {
                        // clearTransaction walks every page of owned items and consumes those
                        // whose purchaseState is 0.
                        clearTransaction();
                        retval = 0;
                    }
                }
                
                // --------------------------------------------
                // 未処理アイテムが０個の場合に
                // --------------------------------------------                
                else if ( purchaseData.size() == 0 ) {
                    retval = 0;
                }

                // --------------------------------------------
                // 未処理アイテムが複数有る場合はエラー扱い
                // --------------------------------------------
                else {
                    retval = 3;
                }
            }
            else {
                retval = 0;
            }
        }
        catch (RemoteException e) {
            
        }
        
        return retval;
    }

    /**
     * Pages through owned inapp items until INAPP_CONTINUATION_TOKEN comes back null, and hands
     * each item to purchaseDataSendandJudge, ignoring its boolean result. A non-zero response on
     * the first page ends the loop, because the token is still null. A RemoteException ends it
     * silently.
     */
    public void clearTransaction() {
        try {
            String continuationToken = null;
            do {
                Bundle ownedItems = billingService.getPurchases(API_VERSION,
                        OOMainActivity.getActivity().getPackageName(), "inapp", continuationToken);
                
                int response = ownedItems.getInt("RESPONSE_CODE");
                
                if (response == 0) {
                    List<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    // The token is read before consuming the items, so the next pass requests the
                    // following page.
                    continuationToken = ownedItems.getString(KEY_INAPP_CONTINUATION_TOKEN);
                    
                    for (int i = 0; i < ownedSkus.size(); ++i) {
                        String purchaseData = ownedSkus.get(i);
                        purchaseDataSendandJudge(purchaseData);
                    }
                }
            } while (continuationToken != null);
            
        } catch (RemoteException e) {

        }
    }
}
