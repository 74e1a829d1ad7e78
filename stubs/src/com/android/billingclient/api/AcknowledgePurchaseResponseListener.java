package com.android.billingclient.api;

/** Stand-in for Play Billing's AcknowledgePurchaseResponseListener (billing is not served here). */
public interface AcknowledgePurchaseResponseListener
{
	void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
