// Stand-in for the Play Store's billing service. It answers unpaid: no products and no owned
// purchases until a caller adds them. It makes no keys and signs nothing.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves billing calls from products and purchases kept in memory; unlike the Play Store, it
 * ignores the API version and package name, and getPurchases ignores the item type.
 */
public class StandInStore extends IInAppBillingService.Stub {

	public static final int RESULT_OK = 0;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, String> prices = new LinkedHashMap<String, String>();
	private final ArrayList<String> purchaseData = new ArrayList<String>();
	private final ArrayList<String> signatures = new ArrayList<String>();
	/** A code other than RESULT_OK makes every call fail with it, as a store in trouble does. */
	private int failureCode = RESULT_OK;

	public StandInStore(Context context) {
		this.context = context;
	}

	public void addProduct(String productId, String price) {
		prices.put(productId, price);
	}

	public void addOwnedPurchase(String data, String signature) {
		purchaseData.add(data);
		signatures.add(signature);
	}

	public void setFailureCode(int code) {
		failureCode = code;
	}

	private Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (failureCode != RESULT_OK) {
			return response(failureCode);
		}
		// Unlike the Play Store, an SKU that is already owned still gets a buy intent, not an
		// already-owned code.
		if (!prices.containsKey(sku)) {
			return response(RESULT_ITEM_UNAVAILABLE);
		}
		Intent purchase = new Intent("com.android.vending.billing.PURCHASE");
		purchase.putExtra("sku", sku);
		purchase.putExtra("developerPayload", developerPayload);
		Bundle bundle = response(RESULT_OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		if (failureCode != RESULT_OK) {
			return response(failureCode);
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku)) {
				Map<String, String> detail = new LinkedHashMap<String, String>();
				// Details hold only productId, type and price, which are fewer fields than the
				// Play Store sends.
				detail.put("productId", sku);
				detail.put("type", type);
				detail.put("price", prices.get(sku));
				details.add(new JSONObject(detail).toString());
			}
		}
		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		if (failureCode != RESULT_OK) {
			return response(failureCode);
		}
		// Everything fits on one page, so no INAPP_CONTINUATION_TOKEN is given.
		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchaseData));
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (failureCode != RESULT_OK) {
			return failureCode;
		}
		for (int i = 0; i < purchaseData.size(); i++) {
			try {
				if (purchaseToken.equals(new JSONObject(purchaseData.get(i)).optString("purchaseToken"))) {
					purchaseData.remove(i);
					signatures.remove(i);
					return RESULT_OK;
				}
			} catch (JSONException e) {
				// data that is not JSON has no token to match
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
