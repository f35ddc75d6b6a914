/*
 * Runs the in-app billing flow of OOMainActivity against the store bound in GameTestBase, and
 * reads what reaches the native side from the result lists on ShadowOOMainActivity. Purchases are
 * JSON strings that are signed, if at all, with a newly made RSA key, so none of them verifies
 * under the app's own key. The tests use this to check the failure path. Separate tests cover
 * store response codes, product listing, the count and consuming of pending purchases,
 * Security.verifyPurchase and the receipt file.
 */
package net.mivofen.common.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mirovan.senkokuasukasea.GameTestBase;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import net.mivofen.common.OOMainActivity;
import net.mivofen.common.billing.util.Security;
import net.mivofen.nativelib.ShadowOOMainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 4 to 6: buying an item, listing products and pending purchases, and the billing rules. */
public class BillingTest extends GameTestBase {

	/**
	 * Static list that the shadow fills with each purchase result passed to the native side.
	 */
	private static final List<Integer> results = ShadowOOMainActivity.purchasingResults;

	private static KeyPair testKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A new pair on each call, so its signatures verify only under that pair's public key.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/**
	 * Signs the way Security.verifyPurchase checks: SHA1withRSA over UTF-8 bytes, with standard
	 * Base64 output that Android's default decoder reads.
	 */
	private static String sign(KeyPair key, String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key.getPrivate());
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	private static String purchase(String token, int state) {
		// For example, purchase("token-1", 0) gives
		// {"productId":"gem_100","purchaseState":0,"purchaseToken":"token-1"}.
		return "{\"productId\":\"gem_100\",\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token + "\"}";
	}

	private List<String> owned() {
		// Asks the store, at API version 3, for the inapp type and with no continuation token, for
		// the purchase data it still holds as owned.
		return store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	}

	private void storeResult(int resultCode, Intent data) {
		// Delivers a store result under the billing request code, as the return from the store's
		// screen would.
		shadowOf(activity).callOnActivityResult(OOAppBilling.REQUEST_CODE, resultCode, data);
	}

	@Test
	public void buyLaunchesTheStoreAndAnUnverifiablePurchaseGivesNoRetry() throws Exception {
		store.addProduct("gem_100", "¥120");

		fromNativeThread(() -> activity.iap_requestPurchasing("gem_100", 120, 7, 0.99));

		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		// 1001 is the request code the purchase screen is started with. No result reaches the
		// native side until the store answers.
		assertEquals(1001, request.requestCode);
		request.send();
		// Sending the intent sender starts the store's purchase activity, with the product id as
		// the sku extra.
		assertEquals("gem_100", shadowOf(app).getNextStartedActivity().getStringExtra("sku"));
		assertTrue(results.isEmpty());

		String data = purchase("token-1", 0);
		storeResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(testKey(), data)));

		assertEquals(Arrays.asList(OOBillingBase.NO_RETRY), results);
		assertEquals("", OOMainActivity.getPurchaseJson());
		assertEquals("", OOMainActivity.getPurchaseSignature());
		assertFalse(new File(activity.getFilesDir(), "receipt").exists());
	}

	@Test
	public void storeCodesMapToNativeCodes() {
		for (int code = 1; code <= 9; code++) {
			// Store codes 1 to 8 map to 13 plus the code, so 3 gives 16, and code 9 maps to
			// NO_RETRY.
			int expected = code == 9 ? OOBillingBase.NO_RETRY : 13 + code;
			results.clear();
			store.setFailureCode(code);
			// With a failure code set, the request itself reports one result, and each of the two
			// store results below adds another, whatever the activity result code.
			activity.iap_requestPurchasing("gem_100", 120, 7, 0.99);
			storeResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", code));
			storeResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", code));
			assertEquals("store code " + code, Arrays.asList(expected, expected, expected), results);
		}
		results.clear();
		// A cancel with no response code also gives NO_RETRY.
		storeResult(Activity.RESULT_CANCELED, new Intent());
		assertEquals(Arrays.asList(OOBillingBase.NO_RETRY), results);
	}

	@Test
	public void listsProducts() throws Exception {
		store.addProduct("gem_100", "¥120");
		store.addProduct("gem_500", "¥600");

		fromNativeThread(() -> {
			activity.iap_requestDetail(new String[] { "gem_100", "gem_500" });
			return null;
		});

		// Products reach the native side as one JSON object from id to price, in the order
		// requested.
		assertEquals(Arrays.asList("{\"gem_100\":\"¥120\",\"gem_500\":\"¥600\"}"), ShadowOOMainActivity.listingResults);
	}

	@Test
	public void noIdsOrAStoreErrorListsNothing() throws Exception {
		store.addProduct("gem_100", "¥120");
		// An empty id list and a store failure each report an empty string instead of a listing.
		activity.iap_requestDetail(new String[0]);
		store.setFailureCode(6);
		activity.iap_requestDetail(new String[] { "gem_100" });

		assertEquals(Arrays.asList("", ""), ShadowOOMainActivity.listingResults);
	}

	@Test
	public void pendingPurchasesAreCountedAndCleared() throws Exception {
		assertEquals(0, activity.isUntreatedTransaction());
		// These purchases have empty signatures. The count is not the number of purchases: no
		// purchases gave 0, and these two give 3.
		store.addOwnedPurchase(purchase("token-1", 0), "");
		store.addOwnedPurchase(purchase("token-2", 0), "");
		assertEquals(3, (int) fromNativeThread(() -> activity.isUntreatedTransaction()));

		// clearTransaction consumes every owned purchase, after which the store owns nothing and
		// the count is back to 0.
		fromNativeThread(() -> activity.clearTransaction());

		assertTrue(owned().isEmpty());
		assertEquals(0, activity.isUntreatedTransaction());
	}

	@Test
	public void oneUnverifiablePurchaseFailsAndOnlyStateZeroIsConsumed() throws Exception {
		String data = purchase("token-1", 0);
		// One purchase signed with an unrelated key counts as 2 and, since it fails verification,
		// leaves no purchase JSON for the native side.
		store.addOwnedPurchase(data, sign(testKey(), data));
		assertEquals(2, activity.isUntreatedTransaction());
		assertEquals("", OOMainActivity.getPurchaseJson());

		store.addOwnedPurchase(purchase("token-2", 1), "");
		// Only the state-0 purchase is consumed, and the state-1 purchase stays owned.
		activity.clearTransaction();
		assertEquals(Arrays.asList(purchase("token-2", 1)), owned());
		// a single purchase in another state counts as none and stays owned
		assertEquals(0, activity.isUntreatedTransaction());
		assertEquals(1, owned().size());
	}

	@Test
	public void verifyPurchaseAcceptsOnlyDataSignedByTheKeysOwner() throws Exception {
		KeyPair key = testKey();
		// verifyPurchase expects the public key as its X.509 encoding in Base64.
		String publicKey = Base64.getEncoder().encodeToString(key.getPublic().getEncoded());
		String data = purchase("token-1", 0);
		String signature = sign(key, data);

		assertTrue(Security.verifyPurchase(publicKey, data, signature));
		// Changed data, an empty signature and a key that is not Base64 X.509 each give false.
		assertFalse(Security.verifyPurchase(publicKey, purchase("token-2", 0), signature));
		assertFalse(Security.verifyPurchase(publicKey, data, ""));
		assertFalse(Security.verifyPurchase("not a key", data, signature));
		// The app's own key is private to OOAppBilling and is read by reflection; it must reject
		// data signed with the test key.
		Field appKey = OOAppBilling.class.getDeclaredField("BASE64_ENCODED_PUBLICKEY");
		appKey.setAccessible(true);
		assertFalse(Security.verifyPurchase((String) appKey.get(null), data, signature));
	}

	@Test
	public void receiptHoldsTheBase64BodyInBraces() throws Exception {
		// After two writes the file holds only the second, since each write replaces the file.
		OOAppBilling.getInstance().writeBase64Receipt("{\"orderId\":\"1\"}");
		OOAppBilling.getInstance().writeBase64Receipt("{\"orderId\":\"2\"}");

		String receipt = new String(Files.readAllBytes(new File(activity.getFilesDir(), "receipt").toPath()), StandardCharsets.UTF_8);
		// Expected content is the JSON's inner text without its outer braces, Base64-encoded and
		// then wrapped in braces again.
		String body = Base64.getEncoder().encodeToString("\"orderId\":\"2\"".getBytes(StandardCharsets.UTF_8));
		assertEquals("{" + body + "}", receipt);
	}
}
