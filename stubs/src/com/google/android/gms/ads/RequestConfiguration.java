package com.google.android.gms.ads;

import java.util.List;

/** Stand-in for the Google Mobile Ads SDK's RequestConfiguration (an ad service, not served here). */
public class RequestConfiguration
{
	public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;

	final List<String> testDeviceIds;

	private RequestConfiguration(List<String> testDeviceIds) { this.testDeviceIds = testDeviceIds; }

	public List<String> getTestDeviceIds() { return testDeviceIds; }

	public static class Builder
	{
		private List<String> testDeviceIds;

		public Builder setTestDeviceIds(List<String> testDeviceIds) { this.testDeviceIds = testDeviceIds; return this; }

		public RequestConfiguration build() { return new RequestConfiguration(testDeviceIds); }
	}
}
