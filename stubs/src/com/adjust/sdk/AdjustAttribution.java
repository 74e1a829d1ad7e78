package com.adjust.sdk;

/** Stand-in for the Adjust SDK 5's AdjustAttribution (an attribution service, not served here). */
public class AdjustAttribution
{
	public String trackerToken;
	public String trackerName;
	public String network;
	public String campaign;
	public String adgroup;
	public String creative;
	public String clickLabel;
	public String costType;
	public Double costAmount;
	public String costCurrency;
}
