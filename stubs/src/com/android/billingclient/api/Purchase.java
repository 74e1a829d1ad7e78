package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Play Billing's Purchase (billing is not served here), read from its JSON as the
 * real one is. The stand-in client owns none.
 */
public final class Purchase
{
	public static final class PurchaseState
	{
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;

		private PurchaseState() { }
	}

	private final String json;
	private final JSONObject data;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		json = jsonPurchaseInfo;
		data = new JSONObject(jsonPurchaseInfo);
	}

	public int getPurchaseState() { return data.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE); }

	public String getOriginalJson() { return json; }

	public boolean isAcknowledged() { return data.optBoolean("acknowledged", false); }

	public List<String> getProducts() { return Collections.singletonList(data.optString("productId")); }

	public String getPurchaseToken() { return data.optString("purchaseToken"); }

	public String getOrderId() { return data.optString("orderId"); }
}
