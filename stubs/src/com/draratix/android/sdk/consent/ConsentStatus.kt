// Stand-in for the DraraTix SDK (an ad network, not served here): its consent values.
package com.draratix.android.sdk.consent

enum class ConsentStatus { CONSENT_STATUS_UNKNOWN, CONSENT_GIVEN, CONSENT_DECLINED }
