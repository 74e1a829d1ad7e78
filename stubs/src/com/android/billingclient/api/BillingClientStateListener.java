package com.android.billingclient.api;

/** Stand-in for Play Billing's BillingClientStateListener (billing is not served here). */
public interface BillingClientStateListener
{
	void onBillingServiceDisconnected();
	void onBillingSetupFinished(BillingResult billingResult);
}
