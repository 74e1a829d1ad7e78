package com.bytedance.sdk.openadsdk.api.init;

/** Stand-in for Pangle's PAGConfig (an ad network, not served here): its presence only. */
public class PAGConfig
{
}
