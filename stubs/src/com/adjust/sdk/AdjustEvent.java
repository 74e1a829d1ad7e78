package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the Adjust SDK 5's AdjustEvent (an attribution service, not served here). */
public class AdjustEvent
{
	final String eventToken;
	final Map<String, String> callbackParameters = new LinkedHashMap<>();

	public AdjustEvent(String eventToken) { this.eventToken = eventToken; }

	public void addCallbackParameter(String key, String value) { callbackParameters.put(key, value); }
}
