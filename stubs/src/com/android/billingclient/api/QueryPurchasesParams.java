package com.android.billingclient.api;

/** Stand-in for Play Billing's QueryPurchasesParams (billing is not served here). */
public final class QueryPurchasesParams
{
	private QueryPurchasesParams() { }

	public static Builder newBuilder() { return new Builder(); }

	public static final class Builder
	{
		public Builder setProductType(String productType) { return this; }

		public QueryPurchasesParams build() { return new QueryPurchasesParams(); }
	}
}
