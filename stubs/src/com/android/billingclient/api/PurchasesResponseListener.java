package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's PurchasesResponseListener (billing is not served here). */
public interface PurchasesResponseListener
{
	void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
