package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's AdValue (an ad service, not served here): what an impression earned. */
public final class AdValue
{
	private final int precisionType;
	private final String currencyCode;
	private final long valueMicros;

	public AdValue(int precisionType, String currencyCode, long valueMicros)
	{
		this.precisionType = precisionType;
		this.currencyCode = currencyCode;
		this.valueMicros = valueMicros;
	}

	public long getValueMicros() { return valueMicros; }

	public String getCurrencyCode() { return currencyCode; }

	public int getPrecisionType() { return precisionType; }
}
