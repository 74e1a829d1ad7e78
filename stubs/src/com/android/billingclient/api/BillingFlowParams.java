package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's BillingFlowParams (billing is not served here). */
public final class BillingFlowParams
{
	final List<ProductDetailsParams> products;

	private BillingFlowParams(List<ProductDetailsParams> products) { this.products = products; }

	public static Builder newBuilder() { return new Builder(); }

	public static final class Builder
	{
		private List<ProductDetailsParams> products;

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> products) { this.products = products; return this; }

		/**
		 * Accepts a null or empty list, where the library's build throws.
		 */
		public BillingFlowParams build() { return new BillingFlowParams(products); }
	}

	public static final class ProductDetailsParams
	{
		final ProductDetails details;

		private ProductDetailsParams(ProductDetails details) { this.details = details; }

		public static Builder newBuilder() { return new Builder(); }

		public static final class Builder
		{
			private ProductDetails details;

			public Builder setProductDetails(ProductDetails details) { this.details = details; return this; }

			/**
			 * Accepts null details, where the library's build throws.
			 */
			public ProductDetailsParams build() { return new ProductDetailsParams(details); }
		}
	}
}
