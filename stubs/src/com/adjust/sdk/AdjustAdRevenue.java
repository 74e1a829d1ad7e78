package com.adjust.sdk;

/** Stand-in for the Adjust SDK 5's AdjustAdRevenue (an attribution service, not served here). */
public class AdjustAdRevenue
{
	final String source;
	Double revenue;
	String currency;
	String adRevenueNetwork;

	public AdjustAdRevenue(String source) { this.source = source; }

	public void setRevenue(Double revenue, String currency)
	{
		this.revenue = revenue;
		this.currency = currency;
	}

	public void setAdRevenueNetwork(String adRevenueNetwork) { this.adRevenueNetwork = adRevenueNetwork; }
}
