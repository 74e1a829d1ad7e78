package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for Play Billing's BillingClient (billing is not served here). It answers unpaid:
 * product details come from catalogue.json beside it, every purchase flow ends as USER_CANCELED
 * and no purchase is owned. Consuming an owned purchase removes it. Listeners are called on the main thread, as the real client does.
 */
public class BillingClient
{
	public interface BillingResponseCode
	{
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int SERVICE_UNAVAILABLE = 2;
		int BILLING_UNAVAILABLE = 3;
		int ITEM_UNAVAILABLE = 4;
		int DEVELOPER_ERROR = 5;
		int ERROR = 6;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
		int NETWORK_ERROR = 12;
	}

	public interface ProductType
	{
		String INAPP = "inapp";
	}

	private static final String TAG = "BillingStandIn";
	private final Handler main = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener listener;
	private final Map<String, ProductDetails> catalogue;
	private final List<Purchase> owned = new ArrayList<>();
	private boolean ready = false;

	private BillingClient(PurchasesUpdatedListener listener)
	{
		this.listener = listener;
		this.catalogue = readCatalogue();
	}

	public static Builder newBuilder(Context context) { return new Builder(); }

	public static final class Builder
	{
		private PurchasesUpdatedListener listener;

		public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

		public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

		public Builder enableAutoServiceReconnection() { return this; }

		/**
		 * Builds without checks; the real build() throws when no listener was set or pending
		 * purchases were not enabled.
		 */
		public BillingClient build() { return new BillingClient(listener); }
	}

	public void startConnection(BillingClientStateListener stateListener)
	{
		main.post(() -> {
			ready = true;
			stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
		});
	}

	public boolean isReady() { return ready; }

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener)
	{
		List<ProductDetails> found = new ArrayList<>();
		List<QueryProductDetailsParams.Product> unfetched = new ArrayList<>();
		for(QueryProductDetailsParams.Product product : params.products){
			// Details come from catalogue.json rather than from Play; ids it lacks come back as
			// unfetched products.
			ProductDetails details = catalogue.get(product.productId);
			if(details != null) found.add(details); else unfetched.add(product);
		}
		main.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), new QueryProductDetailsResult(found, unfetched)));
	}

	/** The flow starts, and the user leaves it without paying. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		Log.i(TAG, "purchase flow for " + params.products.get(0).details.getProductId());
		// Every flow posts USER_CANCELED with null purchases, where the real client opens Play's
		// purchase screen and reports what the user did.
		main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
		return result(BillingResponseCode.OK);
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener)
	{
		main.post(() -> {
			boolean consumed = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
			responseListener.onConsumeResponse(result(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
		});
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener)
	{
		// Nothing here adds to owned, so this always reports no purchases, unlike the real client,
		// which returns the account's current purchases.
		main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(owned)));
	}

	private static BillingResult result(int code)
	{
		return new BillingResult(code, "");
	}

	private static Map<String, ProductDetails> readCatalogue()
	{
		Map<String, ProductDetails> products = new HashMap<>();
		try(InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")){
			JSONArray entries = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for(int i = 0; i < entries.length(); i++){
				JSONObject entry = entries.getJSONObject(i);
				long micros = entry.getLong("priceMicros");
				String currency = entry.getString("currency");
				NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
				format.setCurrency(Currency.getInstance(currency));
				String id = entry.getString("productId");
				products.put(id, new ProductDetails(id, entry.getString("description"),
						new ProductDetails.OneTimePurchaseOfferDetails(micros, format.format(micros / 1_000_000d), currency)));
			}
		} catch (Exception e) {
			Log.e(TAG, "catalogue.json cannot be read: " + e);
		}
		return products;
	}
}
