/*
 * Holds the shared result codes, the payment-availability flag and the helpers used by billing
 * subclasses such as OOAppBilling: writing the receipt file after a verified purchase, and passing
 * purchase and listing outcomes to OOMainActivity's native callbacks.
 */
package net.mivofen.common.billing;

import android.util.Base64;

import net.mivofen.common.OOMainActivity;
import net.mivofen.common.utils.FileUtil;

public class OOBillingBase {

    /**
     * Generic codes passed to purchaseResult. The store-specific codes below start at 5, so they
     * never overlap these five values.
     */
    public static final int SUCCESS	= 0x0;					// 購入処理成功
    public static final int FAILURE	= 0x1;					// 購入処理失敗“エラー”
    public static final int RE_FAILURE = 0x2;				// 購入処理失敗“エラー”
    public static final int NO_RETRY = 0x3;					// 購入処理失敗“エラー”：リトライ不可
    public static final int YES_RETRY = 0x4;				// 購入処理失敗“エラー”：リトライ可

    // 購入可否
    public static final int PAYMENT_NOT_POSSIBLE = 0x0;		// 購入処理：不可.
    /**
     * Values held by canPayment.
     */
    public static final int PAYMENT_POSSIBLE = 0x1;			// 購入処理：可

    // RESULT_OK : リクエストが正常
    // RESULT_USER_CANCELED : ユーザーがリクエストをキャンセル
    public static final int OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_USER_CANCELED = 14;

    // RESULT_SERVICE_UNAVAILABLE : ネットワーク障害
    public static final int OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 15;

    // RESULT_BILLING_UNAVAILABLE : 支払い機能が利用不可のAPI請求タイプ
    public static final int OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 16;

    // RESULT_ITEM_UNAVAILABLE : アイテムが利用不可
    public static final int OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 17;

    // RESULT_DEVELOPER_ERROR : 無効な引数をAPIに供給
    public static final int OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 18;

    // RESULT_ERROR : 致命的なエラーが発生
    public static final int OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ERROR = 19;

    // RESULT_ITEM_ALREADY_OWNED : アイテムは、ユーザーが既に所有しています
    public static final int OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 20;

    // RESULT_ITEM_NOT_OWNED : アイテムは、ユーザーが所有していません
    public static final int OOINAPPPURCHASE_RESULT_ANDROID_BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 21;

    // ANDROIDキャンセル
    public static final int OOINAPPPURCHASE_RESULT_ANDROID_CANCEL = 22;

    // iOS
    public static final int OOINAPPPURCHASE_RESULT_IOS_SKErrorUnknown = 5;
    public static final int OOINAPPPURCHASE_RESULT_IOS_SKErrorClientInvalid = 6;
    public static final int OOINAPPPURCHASE_RESULT_IOS_SKErrorPaymentCancelled = 7;
    public static final int OOINAPPPURCHASE_RESULT_IOS_SKErrorPaymentInvalid = 8;
    public static final int OOINAPPPURCHASE_RESULT_IOS_SKErrorPaymentNotAllowed = 9;
    public static final int OOINAPPPURCHASE_RESULT_IOS_SKErrorStoreProductNotAvailable = 10;
    public static final int OOINAPPPURCHASE_RESULT_IOS_SKErrorCloudServicePermissionDenied = 11;
    public static final int OOINAPPPURCHASE_RESULT_IOS_SKErrorCloudServiceNetworkConnectionFailed = 12;
    public static final int OOINAPPPURCHASE_RESULT_IOS_validProduct = 13;

    private static final String PURCHASE_FILE_NAME = "receipt";

    /**
     * Starts as PAYMENT_NOT_POSSIBLE until a subclass sets it, as OOAppBilling.bindService does
     * after a successful bind.
     */
    private int canPayment = PAYMENT_NOT_POSSIBLE;

    /**
     * Drops the first and last characters (the outer braces of a JSON object), Base64-encodes the
     * inner text without line breaks, and writes it wrapped in braces to the private file receipt.
     * For {"a":1} the inner text "a":1 becomes ImEiOjE=, so the file holds {ImEiOjE=}. Input
     * shorter than two characters makes substring throw.
     */
    public void writeBase64Receipt(String orgPurchaseJson) {

        String bodyPurchaseJson = (orgPurchaseJson.substring(1, orgPurchaseJson.length() - 1));
        
        bodyPurchaseJson = Base64.encodeToString(bodyPurchaseJson.getBytes(),Base64.NO_WRAP);

        FileUtil.writePrivate(PURCHASE_FILE_NAME, "{" + bodyPurchaseJson + "}");
    }

    // 購入処理結果の通知
    public void purchaseResult(int result) {
        // Hands one of the result constants above to the main activity's native callback.
        OOMainActivity.getActivity().nativePurchasingResult(result);
    }

    // 商品一覧取得結果の通知
    public void listResult(String json) {
        // Receives either the price JSON built by OOAppBilling.requestDetail or an empty string on
        // failure.
        OOMainActivity.getActivity().nativeListingResult(json);
    }
    
    public int getCanPayment() {
        return canPayment;
    }

    public void setCanPayment(int canPayment) {
        this.canPayment = canPayment;
    }
}
