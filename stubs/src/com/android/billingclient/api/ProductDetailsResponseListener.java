package com.android.billingclient.api;

/** Stand-in for Play Billing's ProductDetailsResponseListener (billing is not served here). */
public interface ProductDetailsResponseListener
{
	void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
