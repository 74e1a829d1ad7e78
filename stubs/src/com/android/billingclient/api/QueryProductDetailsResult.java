package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's QueryProductDetailsResult (billing is not served here). */
public final class QueryProductDetailsResult
{
	private final List<ProductDetails> details;
	private final List<QueryProductDetailsParams.Product> unfetched;

	QueryProductDetailsResult(List<ProductDetails> details, List<QueryProductDetailsParams.Product> unfetched)
	{
		this.details = details;
		this.unfetched = unfetched;
	}

	public List<ProductDetails> getProductDetailsList() { return details; }

	public List<QueryProductDetailsParams.Product> getUnfetchedProductList() { return unfetched; }
}
