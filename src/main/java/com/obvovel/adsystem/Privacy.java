/*
 * Tracks the user's privacy consent for the ad system. It loads consent state from Google's User
 * Messaging Platform, shows the consent and privacy-options forms, and works out an ad
 * configuration from the IAB TCF strings kept in the default shared preferences. Initialize starts
 * the consent update, sets up Device with a callback for the advertising ID, and replays
 * permission requests queued before it ran. A popup request that arrives before consent info has
 * loaded is stored as a flag and replayed once the load succeeds. Each consent load and each popup
 * close pushes the derived consent to Firebase Analytics through reflection, then notifies every
 * IPrivacy delegate. Three monitors guard shared state: initializationLock,
 * advertisingIdReceivedLock and the instance itself.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Privacy implements
        AdSystem.IAdSystemNotification,
        Communicator.ICommunicator {

    @NonNull private static final String TAG = "AdSystem: Privacy";

    /**
     * Holds a permission request made before Initialize, so it can be replayed later with the same
     * success and failure callbacks.
     */
    public static class PendingPermissionRequest {
        final String permission;
        final Runnable success;
        final Runnable failure;

        public PendingPermissionRequest(String p, Runnable s, Runnable f) {
            permission = p;
            success = s;
            failure = f;
        }
    }

    /**
     * The numeric codes are the values exchanged through GetCode and FromCode, so they must stay
     * stable and distinct.
     */
    public enum EGDPRConsentStatus {
        UNKNOWN(0),
        REQUIRED(1),
        NOT_REQUIRED(2),
        OBTAINED(3);

        @Keep
        public int GetCode() { return code; }

        private int code;

        EGDPRConsentStatus(int code) {
            this.code = code;
        }

        public String GetName() {
            switch (this) {
                case UNKNOWN: return "UNKNOWN";
                case REQUIRED: return "REQUIRED";
                case NOT_REQUIRED: return "NOT REQUIRED";
                case OBTAINED: return "OBTAINED";
                default: return "UNEXPECTED";
            }
        }

        /**
         * Maps an int back to its constant; any value outside 0..3 yields null rather than a
         * default, so callers must handle null.
         */
        @Keep
        public static EGDPRConsentStatus FromCode(int code) {
            switch (code) {
                case 0: return UNKNOWN;
                case 1: return REQUIRED;
                case 2: return NOT_REQUIRED;
                case 3: return OBTAINED;
                default: return null;
            }
        }
    }

    /**
     * Ordered from most to least permissive ads; code 0 (PERSONALIZED) is also what
     * TrySendConsentParamsToFirebase checks for ad personalization.
     */
    public enum EGoogleAdsConfiguration {
        PERSONALIZED(0),
        NONPERSONALIZED(1),
        LIMITED(2),
        NONE(3);

        @Keep
        public int GetCode() { return code; }

        private int code;

        EGoogleAdsConfiguration(int code) {
            this.code = code;
        }

        public String GetName() {
            switch (this) {
                case PERSONALIZED: return "PERSONALIZED ADS";
                case NONPERSONALIZED: return "NON-PERSONALIZED ADS";
                case LIMITED: return "LIMITED ADS";
                case NONE: return "NO ADS";
                default: return "UNEXPECTED";
            }
        }

        /**
         * Same contract as EGDPRConsentStatus.FromCode: returns null for any code outside 0..3.
         */
        @Keep
        public static EGoogleAdsConfiguration FromCode(int code) {
            switch (code) {
                case 0: return PERSONALIZED;
                case 1: return NONPERSONALIZED;
                case 2: return LIMITED;
                case 3: return NONE;
                default: return null;
            }
        }
    }

    /**
     * The code is used as a 1-based position in the TCF vendor consent and legitimate-interest
     * strings, read by HasConsentAttribute.
     */
    public enum EGDPRVendor {
        GOOGLE(755);

        private final int code;
        public int GetCode() { return code; }

        EGDPRVendor(int code) {
            this.code = code;
        }
    };

    /**
     * Passed to IPrivacy.OnGDPRConsentInfoLoadError and carries the UMP form error's code and
     * message.
     */
    @Keep
    public static class GDPRConsentInfoLoadError {
        private final int errorCode;
        @NonNull
        private final String message;

        @Keep
        public int GetErrorCode() { return errorCode; }

        @Keep
        @NonNull
        public String GetMessage() { return message; }

        public GDPRConsentInfoLoadError(int errorCode, @NonNull String message) {
            this.errorCode = errorCode;
            this.message = message;
        }
    }

    private final Delegates<IPrivacy> delegateHandler = new Delegates<>();

    @Nullable
    private PermissionRequest.DialogListener permissionDialogListener = null;

    /**
     * Guarded by initializationLock; filled by RequestPermission before Initialize and emptied by
     * RequestPendingPermissions.
     */
    private final List<PendingPermissionRequest> pendingPermissionRequests = new ArrayList<>();

    private boolean isInitialized = false;

    /**
     * These three flags are read and written only inside synchronized(this) blocks. The first
     * stops overlapping consent updates, the second marks a successful load, and the third
     * remembers a popup request made before that load.
     */
    private boolean isGDPRConsentInfoUpdateRequested = false;
    private boolean isGDPRConsentInfoUpdated = false;
    private boolean isGDPRConsentPopupRequested = false;

    /**
     * Set on the first UpdateGDPRConsentInfo call; until then CanRequestAds returns false and
     * GetGDPRConsentStatus returns UNKNOWN.
     */
    private ConsentInformation gdprConsentInformation;

    /**
     * Guarded by advertisingIdReceivedLock so AddListener and OnAdvertisingIdReceived see a
     * consistent value.
     */
    private boolean isAdvertisingIdReceived = false;
    private final Object advertisingIdReceivedLock = new Object();
    private final Object initializationLock = new Object();

    /**
     * Optional parameter map read by IsChinaBuild; stays null until SetAdSystemParameters is
     * called.
     */
    private Map<Integer, Object> params = null;

    /**
     * Registers with AdSystem so OnCommunicatorCreated is received and this object can then listen
     * for communicator responses.
     */
    public Privacy() {
        AdSystem.GetInstance().AddListener(this);
    }

    @Keep
    public void Initialize() {
        // Only the first call does any work. Holding initializationLock here means
        // RequestPermission either runs before this block and queues its request, or runs after it
        // and sends the request directly.
        synchronized (initializationLock) {
            if (!isInitialized) {
                isInitialized = true;

                // Starts the consent update first; its callbacks arrive later and are independent
                // of the rest of this block.
                UpdateGDPRConsentInfo();

                AdSystem adSystem = AdSystem.GetInstance();
                // Device calls back into OnAdvertisingIdReceived once the ID is available, which
                // sets the flag and notifies delegates.
                Device.Init(adSystem, adSystem.GetActivity(), adSystem.GetMarketType(), () -> OnAdvertisingIdReceived());

                delegateHandler.ForEach(new Delegates.Action<IPrivacy>() {
                    @Override
                    public void perform(@NonNull IPrivacy delegate) {
                        delegate.OnDeviceInfoInitialized();
                    }
                });

                // Runs after isInitialized is set and under the same lock, so no request can be
                // queued after this replay and left in the list.
                RequestPendingPermissions();

                Log.d(TAG, "Initialized.");
            }
        }
    }

    /**
     * Before Initialize the request is only queued; it goes to PermissionRequest when Initialize
     * calls RequestPendingPermissions.
     */
    public void RequestPermission(@NonNull String permission, @Nullable Runnable success, @Nullable Runnable failure) {
        synchronized (initializationLock) {
            if (isInitialized) {
                PermissionRequest.getPermissionRequest().RequestPermission(permission, success, failure);
            } else {
                pendingPermissionRequests.add(new PendingPermissionRequest(permission, success, failure));
            }
        }
    }

    @Keep
    public void RequestGDPRConsentPopup() {
        // For a China build no form is shown; the close path runs right away so listeners and
        // Firebase still get their update.
        if(IsChinaBuild()) {
            OnGDPRConsentPopupClosed();
        } else {
            synchronized(this) {
                // If consent info has not loaded yet, the request is only flagged. The success
                // callback in UpdateGDPRConsentInfo clears the flag and calls this method again.
                if(!isGDPRConsentInfoUpdated) {
                    this.isGDPRConsentPopupRequested = true;
                    return;
                }
            }

            // Should be executed on UI thread
            AdSystem.GetInstance().GetActivity().runOnUiThread(() -> {
                // The callback ignores formError, so OnGDPRConsentPopupClosed runs whether or not
                // the form reported an error.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(AdSystem.GetInstance().GetActivity(),
                    formError -> OnGDPRConsentPopupClosed());
            });
        }
    }

    @Keep
    public void ShowGDPROptionsPopup() {
        // Unlike RequestGDPRConsentPopup, this does not wait for consent info to load before
        // showing the form.
        if(IsChinaBuild()) {
            OnGDPRConsentPopupClosed();
        } else {
            // Should be executed on UI thread
            AdSystem.GetInstance().GetActivity().runOnUiThread(() -> {
                UserMessagingPlatform.showPrivacyOptionsForm(AdSystem.GetInstance().GetActivity(),
                    formError -> OnGDPRConsentPopupClosed());
            });
        }
    }

    @Keep
    public boolean CanRequestAds() {
        // Returns false until consent information exists; a China build always returns true.
        if (!IsChinaBuild()) {
            if (gdprConsentInformation == null)
                return false;

            return gdprConsentInformation.canRequestAds();
        }
        return true;
    }

    @Keep
    public EGDPRConsentStatus GetGDPRConsentStatus() {
        if(IsChinaBuild()) {
            return EGDPRConsentStatus.NOT_REQUIRED;
        }
        if(gdprConsentInformation != null) {
            // Translates the UMP status constants one to one; any other value, or missing
            // information, falls through to UNKNOWN.
            switch(gdprConsentInformation.getConsentStatus()) {
                case ConsentInformation.ConsentStatus.UNKNOWN:
                    return EGDPRConsentStatus.UNKNOWN;
                case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                    return EGDPRConsentStatus.NOT_REQUIRED;
                case ConsentInformation.ConsentStatus.REQUIRED:
                    return EGDPRConsentStatus.REQUIRED;
                case ConsentInformation.ConsentStatus.OBTAINED:
                    return EGDPRConsentStatus.OBTAINED;
            }
        }
        return EGDPRConsentStatus.UNKNOWN;
    }

    @Keep
    public EGoogleAdsConfiguration GetGoogleAdsConfiguration() {
        // NOT_REQUIRED, which includes every China build, short-circuits to PERSONALIZED without
        // reading the TCF strings.
        EGDPRConsentStatus consentStatus = GetGDPRConsentStatus();
        if(consentStatus == EGDPRConsentStatus.NOT_REQUIRED) {
            return EGoogleAdsConfiguration.PERSONALIZED;
        }

        // The TCF keys below are read from the default shared preferences as strings of '0' and
        // '1', one character per purpose or vendor.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AdSystem.GetInstance().GetActivity());

        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", null);
        String purposeLegitimateInterests = prefs.getString("IABTCF_PurposeLegitimateInterests", null);
        String vendorConsents = prefs.getString("IABTCF_VendorConsents", null);
        String vendorLegitimateInterests = prefs.getString("IABTCF_VendorLegitimateInterests", null);

        // With no purpose string but an OBTAINED status, the result is PERSONALIZED. Otherwise a
        // null string fails every HasConsentAttribute check, which leaves LIMITED or NONE.
        if(purposeConsents == null) {
            if(consentStatus == EGDPRConsentStatus.OBTAINED)
                return EGoogleAdsConfiguration.PERSONALIZED;
        }

        boolean hasGoogleConsent = HasConsentAttribute(vendorConsents, EGDPRVendor.GOOGLE.GetCode());
        boolean hasGoogleLegitimateInterest = HasConsentAttribute(vendorLegitimateInterests, EGDPRVendor.GOOGLE.GetCode());

        EGoogleAdsConfiguration configuration;

        // Example: purposeConsents "1011" with Google vendor consent passes purposes 1, 3 and 4.
        // The required check below then fails on purpose 2 ('0') unless legitimate interest covers
        // it, so the result becomes NONE.
        int[] personalizedPurposes = {1, 3, 4};
        if(HasConsentFor(personalizedPurposes, purposeConsents, hasGoogleConsent)) {
            configuration = EGoogleAdsConfiguration.PERSONALIZED;
        }
        else {
            int[] nonPersonalizedPurposes = {1};
            if(HasConsentFor(nonPersonalizedPurposes, purposeConsents, hasGoogleConsent)) {
                configuration = EGoogleAdsConfiguration.NONPERSONALIZED;
            }
            else {
                configuration = EGoogleAdsConfiguration.LIMITED;
            }
        }

        // Each required purpose needs consent or legitimate interest, each paired with the
        // matching Google vendor flag. Failing any one overrides whatever was chosen above,
        // PERSONALIZED included.
        int[] requiredPurposes = {2, 7, 9, 10};
        if(!HasConsentOrLegitimateInterestFor(requiredPurposes, purposeConsents, purposeLegitimateInterests, hasGoogleConsent, hasGoogleLegitimateInterest)) {
            configuration = EGoogleAdsConfiguration.NONE;
        }

        return configuration;
    }

    @Keep
    public void AddListener(IPrivacy listener, boolean permanent) {
        // Registration and the flag check run under the same lock as OnAdvertisingIdReceived, so
        // they cannot interleave with its broadcast.
        synchronized (advertisingIdReceivedLock) {
            // Permanent listeners use AddThreadSafe, and their catch-up notification is handed to
            // AdSystem.AddCallback instead of being called inline.
            if (permanent) {
                delegateHandler.AddThreadSafe(listener);

                // IF ID has been received, notify listener immediately
                if (isAdvertisingIdReceived)
                    AdSystem.GetInstance().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            listener.OnAdvertisingIdReceived();
                        }
                    });
            } else {
                // A non-permanent listener is added with Add and, if the ID already arrived, is
                // notified synchronously on the caller's thread.
                delegateHandler.Add(listener);

                // IF ID has been received, notify listener immediately
                if (isAdvertisingIdReceived)
                    listener.OnAdvertisingIdReceived();
            }
        }
    }

    @Keep
    public void RemoveListener(IPrivacy listener) {
        delegateHandler.Remove(listener);
    }

    @Keep
    public void ResetGDPRConsent() {
        // Does nothing before UpdateGDPRConsentInfo has created the consent information.
        if (gdprConsentInformation != null) {
            gdprConsentInformation.reset();
        }
    }

    /**
     * Checks one purpose against the vendor's consent bit only; legitimate interest is not
     * considered here.
     */
    public boolean HasGDPRConsentForPurpose(int purpose, EGDPRVendor vendor) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AdSystem.GetInstance().GetActivity());

        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", null);
        String vendorConsents = prefs.getString("IABTCF_VendorConsents", null);

        boolean hasGoogleConsent = HasConsentAttribute(vendorConsents, vendor.GetCode());

        int[] param = {purpose};
        return HasConsentFor(param, purposeConsents, hasGoogleConsent);
    }

    /**
     * True if AdSystem's flag is set or the params map holds value 1 under PRIVACY_IS_CHINA_BUILD.
     */
    public boolean IsChinaBuild() {
        int key = Parameters.EKey.PRIVACY_IS_CHINA_BUILD;
        // The stored value is cast to Integer, so the entry must be an Integer.
        return AdSystem.GetInstance().IsChinaBuildFlagSet() || (params != null && params.containsKey(key) && ((Integer) params.get(key)) == 1);
    }

    public void SetAdSystemParameters(@NonNull Map<Integer, Object> params) {
        // Keeps the map passed in, not a copy, and IsChinaBuild reads it on every call.
        this.params = params;
    }

    public void SetPermissionDialogListener(@Nullable PermissionRequest.DialogListener listener) {
        permissionDialogListener = listener;
    }

    @Nullable
    public PermissionRequest.DialogListener GetPermissionDialogListener() { return permissionDialogListener; }

    private void UpdateGDPRConsentInfo() {
        synchronized(this) {
            // A second call while an update is in flight returns at once. The flag is cleared by
            // both callbacks, so a later call can retry.
            if (isGDPRConsentInfoUpdateRequested)
                return;

            isGDPRConsentInfoUpdateRequested = true;
        }

        // The request always marks the user as not under the age of consent.
        ConsentRequestParameters parameters = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        gdprConsentInformation = UserMessagingPlatform.getConsentInformation(AdSystem.GetInstance().GetActivity());
        gdprConsentInformation.requestConsentInfoUpdate(AdSystem.GetInstance().GetActivity(),
            parameters,
            () -> {
                // Listeners and Firebase see the loaded info before isGDPRConsentInfoUpdated is
                // set. A popup request arriving in between is still deferred and gets replayed
                // below. The requested flag is cleared together with it, so no second update
                // starts in between.
                OnGDPRConsentInfoLoaded();

                // The popup replay is decided under the lock but performed outside it, since
                // RequestGDPRConsentPopup takes the same monitor.
                synchronized(this) {
                    isGDPRConsentInfoUpdateRequested = false;
                    isGDPRConsentInfoUpdated = true;
                    if (isGDPRConsentPopupRequested) {
                        isGDPRConsentPopupRequested = false;
                    } else
                        return;
                }
                RequestGDPRConsentPopup();
            },
            formError -> {
                // On failure isGDPRConsentInfoUpdated stays false, so the next
                // OnCommunicatorResponseReceived starts a new update.
                synchronized (this) {
                    isGDPRConsentInfoUpdateRequested = false;
                }
                GDPRConsentInfoLoadError error =
                        new GDPRConsentInfoLoadError(formError.getErrorCode(), formError.getMessage());

                delegateHandler.ForEach(new Delegates.Action<IPrivacy>() {
                    @Override
                    public void perform(@NonNull IPrivacy delegate) {
                        delegate.OnGDPRConsentInfoLoadError(error);
                    }
                });

                Log.w(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
            }
        );
    }

    /**
     * Positions are 1-based. For "1011", index 3 reads charAt(2) = '1' and gives true, while index
     * 5 exceeds the length 4 and gives false.
     */
    private boolean HasConsentAttribute(String attributeString, int index) {
        if (attributeString == null)
            return false;

        if (attributeString.length() < index)
            return false;

        return attributeString.charAt(index - 1) == '1';
    }

    /**
     * Every listed purpose must have its consent bit set, and then the answer is the vendor
     * consent flag; an empty array returns that flag alone.
     */
    private boolean HasConsentFor(int[] purposes, String purposeConsents, boolean hasGoogleConsent) {
        for (int p : purposes) {
            if (!HasConsentAttribute(purposeConsents, p))
                return false;
        }
        return hasGoogleConsent;
    }

    /**
     * Passes only if every purpose has a route: its legitimate-interest bit with Google legitimate
     * interest, or its consent bit with Google consent.
     */
    private boolean HasConsentOrLegitimateInterestFor(int[] purposes, String purposeConsents, String purposeLegitimateInterests, boolean hasGoogleConsent, boolean hasGoogleLegitimateInterest) {
        for (int p : purposes) {
            boolean gli = HasConsentAttribute(purposeLegitimateInterests, p) && hasGoogleLegitimateInterest;
            boolean gc = HasConsentAttribute(purposeConsents, p) && hasGoogleConsent;
            if (!gli && !gc) {
                return false;
            }
        }
        return true;
    }

    /**
     * Goes through the shared AdSystem instance rather than this object directly, then sets
     * Firebase consent through reflection.
     */
    private void TrySendConsentParamsToFirebase() {
        try {
            Privacy.EGDPRConsentStatus GDPRConsent = AdSystem.GetInstance().GetPrivacy().GetGDPRConsentStatus();
            boolean isChinaBuild = AdSystem.GetInstance().GetPrivacy().IsChinaBuild();
            // While consent is still UNKNOWN or REQUIRED outside a China build, nothing is sent,
            // so Firebase keeps its existing consent state.
            if (!isChinaBuild && (GDPRConsent == EGDPRConsentStatus.UNKNOWN || GDPRConsent == EGDPRConsentStatus.REQUIRED)) {
                return;
            }

            Privacy.EGoogleAdsConfiguration mayRunGoogleAds = AdSystem.GetInstance().GetPrivacy().GetGoogleAdsConfiguration();
            // Analytics and ad storage both depend on purpose 1, ad user data on purpose 7, and
            // personalization on the configuration being PERSONALIZED (code 0).
            boolean adStorageGranted = isChinaBuild || GDPRConsent == EGDPRConsentStatus.NOT_REQUIRED || AdSystem.GetInstance().GetPrivacy().HasGDPRConsentForPurpose(1, EGDPRVendor.GOOGLE);
            boolean analyticsStorageGranted = isChinaBuild || GDPRConsent == EGDPRConsentStatus.NOT_REQUIRED || AdSystem.GetInstance().GetPrivacy().HasGDPRConsentForPurpose(1, EGDPRVendor.GOOGLE);
            boolean adUserDataGranted = isChinaBuild || GDPRConsent == EGDPRConsentStatus.NOT_REQUIRED || AdSystem.GetInstance().GetPrivacy().HasGDPRConsentForPurpose(7, EGDPRVendor.GOOGLE);
            boolean adPersonalizationGranted = isChinaBuild || GDPRConsent == EGDPRConsentStatus.NOT_REQUIRED || mayRunGoogleAds.GetCode() == 0;

            // Constants are fetched by name, so a missing field or method throws; the catch below
            // logs it and leaves Firebase unchanged.
            Object analyticsStorage = FirebaseAnalytics.ConsentType.class.getField("ANALYTICS_STORAGE").get(null);
            Object adStorage = FirebaseAnalytics.ConsentType.class.getField("AD_STORAGE").get(null);
            Object adUserData = FirebaseAnalytics.ConsentType.class.getField("AD_USER_DATA").get(null);
            Object adPersonalization = FirebaseAnalytics.ConsentType.class.getField("AD_PERSONALIZATION").get(null);
            Object granted = FirebaseAnalytics.ConsentStatus.class.getField("GRANTED").get(null);
            Object denied = FirebaseAnalytics.ConsentStatus.class.getField("DENIED").get(null);

            Map<Object, Object> consents = new HashMap<Object, Object>();
            consents.put(analyticsStorage, analyticsStorageGranted ? granted : denied);
            consents.put(adStorage, adStorageGranted ? granted : denied);
            consents.put(adUserData, adUserDataGranted ? granted : denied);
            consents.put(adPersonalization, adPersonalizationGranted ? granted : denied);

            Object firebaseAnalytics = FirebaseAnalytics.class.getMethod("getInstance", Context.class).invoke(null, AdSystem.GetInstance().GetActivity());

            FirebaseAnalytics.class.getMethod("setConsent", Map.class).invoke(firebaseAnalytics, consents);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Couldn't pass consent params to Firebase. Error: " + e.toString());
        }
    }

    /**
     * Called only from Initialize while initializationLock is held; clearing afterwards keeps each
     * request from being sent twice.
     */
    private void RequestPendingPermissions() {
        for (PendingPermissionRequest pendingPermissionRequest : pendingPermissionRequests) {
            PermissionRequest.getPermissionRequest().RequestPermission(
                pendingPermissionRequest.permission,
                pendingPermissionRequest.success,
                pendingPermissionRequest.failure
            );
        }
        pendingPermissionRequests.clear();
    }

    /**
     * Firebase is updated before delegates are told, so listeners observe the already-pushed
     * consent.
     */
    public void OnGDPRConsentPopupClosed() {
        TrySendConsentParamsToFirebase();
        delegateHandler.ForEach(new Delegates.Action<IPrivacy>() {
            @Override
            public void perform(@NonNull IPrivacy delegate) {
                delegate.OnGDPRConsentPopupClosed();
            }
        });
    }

    /**
     * Runs before isGDPRConsentInfoUpdated is set, so a GetGDPRConsentStatus call made by a
     * delegate here already sees the loaded status.
     */
    public void OnGDPRConsentInfoLoaded() {
        TrySendConsentParamsToFirebase();
        delegateHandler.ForEach(new Delegates.Action<IPrivacy>() {
            @Override
            public void perform(@NonNull IPrivacy delegate) {
                delegate.OnGDPRConsentInfoLoaded();
            }
        });
    }

    /**
     * Sets the flag and broadcasts under one lock, so AddListener calls after this point take the
     * immediate-notify path.
     */
    private void OnAdvertisingIdReceived() {
        synchronized (advertisingIdReceivedLock) {
            isAdvertisingIdReceived = true;
            delegateHandler.ForEach(new Delegates.Action<IPrivacy>() {
                @Override
                public void perform(@NonNull IPrivacy delegate) {
                    delegate.OnAdvertisingIdReceived();
                }
            });
        }
    }

    @Override
    public void OnCommunicatorCreated(Communicator communicator) {
        communicator.AddListener(this, false);
    }

    @Override
    public void OnCommunicatorResponseReceived() {
        // Once consent info has loaded, responses are ignored. Until then each response retries
        // UpdateGDPRConsentInfo, which drops it if an update is already running.
        synchronized (this) {
            if (isGDPRConsentInfoUpdated)
                return;
        }
        UpdateGDPRConsentInfo();
    }

    /**
     * Only the popup-closed and info-loaded callbacks must be implemented; the others default to
     * doing nothing.
     */
    @Keep
    public interface IPrivacy {
        default void OnDeviceInfoInitialized() {}
        default void OnAdvertisingIdReceived() {}
        void OnGDPRConsentPopupClosed();
        void OnGDPRConsentInfoLoaded();
        default void OnGDPRConsentInfoLoadError(@NonNull GDPRConsentInfoLoadError error){}
    }
}
