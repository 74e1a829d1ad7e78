package com.android.billingclient.api;

/** Stand-in for Play Billing's ProductDetails (billing is not served here): one catalogue entry. */
public final class ProductDetails
{
	private final String productId;
	private final String description;
	private final OneTimePurchaseOfferDetails offer;

	/**
	 * Takes the fields directly, where the library parses them from the product's JSON.
	 */
	ProductDetails(String productId, String description, OneTimePurchaseOfferDetails offer)
	{
		this.productId = productId;
		this.description = description;
		this.offer = offer;
	}

	public String getProductId() { return productId; }

	public String getDescription() { return description; }

	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return offer; }

	public static final class OneTimePurchaseOfferDetails
	{
		private final long priceAmountMicros;
		private final String formattedPrice;
		private final String priceCurrencyCode;

		OneTimePurchaseOfferDetails(long priceAmountMicros, String formattedPrice, String priceCurrencyCode)
		{
			this.priceAmountMicros = priceAmountMicros;
			this.formattedPrice = formattedPrice;
			this.priceCurrencyCode = priceCurrencyCode;
		}

		public long getPriceAmountMicros() { return priceAmountMicros; }

		public String getFormattedPrice() { return formattedPrice; }

		public String getPriceCurrencyCode() { return priceCurrencyCode; }
	}
}
