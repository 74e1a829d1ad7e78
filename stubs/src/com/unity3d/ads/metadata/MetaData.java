package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Unity Ads' MetaData (an ad network, not served here): logs what is committed. */
public class MetaData
{
	private final Map<String, Object> values = new LinkedHashMap<>();

	public MetaData(Context context) { }

	public boolean set(String key, Object value) { values.put(key, value); return true; }

	public void commit() { Log.i("UnityAdsStandIn", "metadata " + values); }
}
