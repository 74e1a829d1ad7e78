/*
 * Wraps the Google Mobile Ads SDK as one provider of the ad system. It serves rewarded,
 * interstitial and app-open ads through AdUnit subclasses that adUnitsService creates per ad unit
 * ID, and it serves one banner view. Initialization waits until Initialize has been called and
 * privacy allows ads (or consent info failed to load). It then runs once on a background thread:
 * it applies test-device and GDPR settings to the SDK and the mediated SDKs, starts MobileAds and
 * notifies video listeners. Units load and show on the UI thread while locking themselves, and
 * they forward SDK callbacks to Video.IVideo listeners, joining impression and paid data into one
 * event. GetParameters builds a diagnostic JSON with status, per-SDK consent and version tables.
 */
package com.obvovel.adproviders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.sdk.AppLovinSdk;
import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.draratix.android.DraraTixAdapterConfiguration;
import com.draratix.android.sdk.core.DraraTix;
import com.inmobi.sdk.InMobiSdk;
import com.mbridge.msdk.MBridgeConstans;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Banners;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Delegates;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Privacy;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.adunits.AdUnitsService;
import com.obvovel.adsystem.modulesservices.IBannersService;
import com.obvovel.adsystem.modulesservices.IVideoService;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.ads.VunglePrivacySettings;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

// ----------------------------------------------------------------------------

@Keep
class AdMob extends Provider
implements
    AdSystem.IAdSystemNotification,
    Communicator.ICommunicator,
    IBannersService,
    IVideoService,
    Privacy.IPrivacy
{

// ----------------------------------------------------------------------------

    // <Fields & Classes>

    // AdMob banners management.
    @Nullable                private AdView adMobView = null;
    /**
     * Listeners are held weakly, so a banners listener that nothing else references can be
     * collected while still registered. WeakReference keeps identity equality, so adding the same
     * listener twice stores two entries. The banner AdListener set in InitAdMob walks this set
     * through Utils.ForEach.
     */
    @NonNull                 private final Set <WeakReference <Banners.IBanners>> iBannersListeners = new HashSet <> ();
    /**
     * Follows the last banner load result: set true by the banner listener's onAdLoaded and false
     * by onAdFailedToLoad. Starting false means BannersAvailable reports nothing before the first
     * result.
     */
    private                  boolean bannerAvailable = false;

    // AdMob video management.
    @NonNull final Delegates <Video.IVideo> iVideoListeners = new Delegates <> ();

    // Active mediated providers management.
    //! \brief Set of providers for mediation that are currently integrated in the mediation tree and whose adapters classes have been loaded at least once.
    @NonNull private final Set <String> activeMediatedProviders = new HashSet <> ();

    // Mediated providers.
    public enum EMediatedProviders
    {
        // <Const>

        APPLOVIN,
        CHARTBOOST,
        /**
         * Besides naming providers, these constants key gdprConsentStatuses; only DT_EXCHANGE,
         * DRARATIX and UNITY_ADS are ever stored there, by PassGDPRConsentToMediationProviders.
         */
        DT_EXCHANGE,
        FACEBOOK_AUDIENCE_NETWORK,
        DRARATIX,
        INMOBI,
        IRONSOURCE,
        MINTEGRAL,
        MOLOCO,
        PANGLE,
        UNITY_ADS,
        VUNGLE

        // </Const>
    }

    // Video ad units management.
    public abstract class AdUnit
    extends
        FullScreenContentCallback
    implements
        AdUnitsService.AdUnit,
        OnPaidEventListener
    {
        /**
         * Resets the unit under its own lock before any request, so IsLoaded turns false and
         * IsLoading true at once for other threads. The SDK call itself happens later in DoLoad on
         * the UI thread, under the same lock. Clearing isObsolete means a load started here is
         * never treated as stale unless SetPlayerId marks it again.
         */
        @Override public void               Load                  ()
        {
            synchronized (this)
            {
                // Dropping the held ad here means a reload discards an ad that was waiting to be
                // shown.
                this.ad           = null;

                this.isLoading    = true;
                this.isObsolete   = false;
            }

            // runOnUiThread runs the Runnable at once when already on the UI thread and posts it
            // otherwise; either way Load returns before the SDK has answered.
            GetAdSystem ().GetActivity ().runOnUiThread (new Runnable ()
            {
                @Override public void run ()
                {
                    synchronized (AdUnit.this)
                    {
                        DoLoad ();
                    }
                }
            });
        }
        /**
         * Subclasses start the SDK request here, on the UI thread with the unit locked. They must
         * clear isLoading in every outcome, because no AdUnit method does it.
         */
        public abstract   void        DoLoad                ();

        /**
         * Returns true as soon as the show is queued, not when the ad opens. A missing ad is
         * reported below as OnVideoOpenFailed. A real presentation reports back through
         * onAdShowedFullScreenContent or onAdFailedToShowFullScreenContent.
         */
        @Override public  boolean           Show                  ()
        {
            synchronized (this)
            {
                // Raised before the UI-thread work, so ResetIfObsolete and the rewarded
                // SetPlayerId leave the ad alone while the show is pending.
                this.isShowing = true;
            }

            GetAdSystem ().GetActivity ().runOnUiThread (new Runnable ()
            {
                @Override public void run ()
                {
                    synchronized (AdUnit.this)
                    {
                        // DoShow returns false only without an ad. The flag is lowered again so
                        // the unit can be reset or reloaded.
                        if (!DoShow ())
                        {
                            AdUnit.this.isShowing = false;

                            // No ad is held on this path, and both entries of this map come from
                            // the ad's ResponseInfo, so listeners get an empty map.
                            final Map<String, String> additionalParams = GetCommonAdditionalParams();

                            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                                @Override
                                public void perform(@NonNull Video.IVideo iVideo) {
                                    iVideo.OnVideoOpenFailed(Parameters.EProviders.ADMOB, GetId(), additionalParams);
                                }
                            });
                        }
                    }
                }
            });

            return true;
        }
        public abstract boolean       DoShow                ();

        @Override public  boolean     IsLoading             ()
        {
            return this.isLoading;
        }
        /**
         * A unit counts as loaded exactly while it holds an ad object. The ad is cleared on Load,
         * on dismissal, on a show failure and by ResetIfObsolete.
         */
        @Override public  boolean     IsLoaded              ()
        {
            synchronized (this)
            {
                return this.ad != null;
            }
        }
        @Override public  boolean     IsShowing             ()
        {
            return this.isShowing;
        }

        @Override public  AdUnitId    GetId                 ()
        {
            return this.id;
        }

        /**
         * Drops the ad when it is marked obsolete or older than expirationPeriodInHours, but never
         * while it is showing, because that ad's full-screen callbacks still need it. Example with
         * the default 4 hours: an ad loaded 5 hours ago is 18,000,000 ms old, which is not below
         * 14,400,000 ms, so it is expired and cleared.
         */
        @Override public  void        ResetIfObsolete       ()
        {
            synchronized (this)
            {
                // IsLoaded takes this same monitor again; Java monitors are reentrant, so this
                // does not block.
                final boolean isExpired = IsLoaded () &&
                                         !WasLoadTimeLessThanNHoursAgo (this.expirationPeriodInHours);

                if ((this.isObsolete || isExpired) && !this.isShowing)
                {
                    this.ad           = null;
                    this.isObsolete   = false;
                }
            }
        }

        /**
         * Compares elapsed wall-clock milliseconds with numHours times 3,600,000. Example:
         * loadTime 1,000 ms before now with numHours 4 gives 1,000 < 14,400,000, so the result is
         * true. A unit that never loaded still has loadTime 0, so the whole epoch offset counts as
         * its age.
         */
        public boolean                WasLoadTimeLessThanNHoursAgo (final long numHours)
        {
            final Date now = new Date ();

            // numHours is a long, so the product is computed in long arithmetic.
            return ((now.getTime () - this.loadTime) < (numHours * 3600000));
        }

        /**
         * Takes the pending map and nulls the field inside the lock, so each impression is
         * delivered at most once even when onAdImpression, onPaidEvent and a flush race. Listeners
         * get a copy, so later writes to the field cannot reach them.
         */
        public void           SendAdImpressionEvent ()
        {
            final Map <String, String> newAdImpressionParams;

            synchronized (this)
            {
                if (this.adImpressionParams == null)
                {
                    return;
                }

                // Copying and detaching before leaving the lock lets the listener calls below run
                // without holding the unit's monitor.
                newAdImpressionParams        = new HashMap <> (this.adImpressionParams);
                this.adImpressionParams      = null;
            }

            if (!newAdImpressionParams.containsKey ("precision"))
            {
                // Default precision when onPaidEvent() wasn't received.
                newAdImpressionParams.put ("precision", "9");
            }

            // Every listener receives the same map instance, built once for this impression.
            iVideoListeners.ForEach (new Delegates.Action <Video.IVideo> ()
            {
                @Override public void perform (@NonNull final Video.IVideo iVideo)
                {
                    iVideo.OnVideoImpressionSuccess (Parameters.EProviders.ADMOB, GetId (), newAdImpressionParams);
                }
            });
        }
        /**
         * Called when the ad closes or fails to show, so an impression for which only one of
         * onAdImpression and onPaidEvent arrived is still reported. The check here is unlocked,
         * but SendAdImpressionEvent checks again under the lock, so losing a race only costs an
         * empty call.
         */
        public void               FlushAdImpressionEvent ()
        {
            // Sends pending impression data, if any.
            if (this.adImpressionParams != null)
            {
                SendAdImpressionEvent ();
            }
        }

        /**
         * Builds the map attached to most video callbacks. mediation_provider holds the full
         * adapter class name, not the short name from ExtractProviderNameFromAdapter, and
         * response_id holds the SDK response ID. A missing value leaves its key out rather than
         * writing it empty. Each call returns a new map.
         */
        @NonNull public Map <String,String>        GetCommonAdditionalParams              ()
        {
            final Map <String, String> additionalParams = new HashMap <> ();

            final String mediationAdapter = GetMediationAdapterClassName ();

            if (mediationAdapter != null)
            {
                additionalParams.put ("mediation_provider",         mediationAdapter);
            }

            final ResponseInfo responseInfo    = GetResponseInfo   ();

            if (responseInfo != null)
            {
                final String    responseId          = responseInfo.getResponseId ();

                if (responseId != null)
                {
                    additionalParams.put ("response_id",            responseId);
                }
            }

            return additionalParams;
        }

        /**
         * Gives the short upper-case name, for example APPLOVIN for an adapter class ending in
         * AppLovinMediationAdapter. It is null while no ad is held.
         */
        @Nullable 
        public                  String GetMediationProviderName        ()
        {
            return ExtractProviderNameFromAdapter (GetMediationAdapterClassName ());
        }
        /**
         * Reads from the currently held ad, so the result is null before a load finishes and after
         * the ad is cleared.
         */
        @Nullable
        public                  String GetMediationAdapterClassName    ()
        {
            final ResponseInfo responseInfo    = GetResponseInfo ();

            return responseInfo != null ? responseInfo.getMediationAdapterClassName () : null;
        }


        /**
         * Non-rewarded units have no reward. RewardedVideoUnit is the only subclass that overrides
         * these reward getters and SetPlayerId.
         */
        @Override
        public float                  GetRewardAmount       ()
        {
            return 0.0f;
        }
        @Override
        @Nullable
        public String                 GetRewardCurrency     ()
        {
            return null;
        }

        /**
         * Interstitial and app-open requests never carry the player ID, so a change needs no
         * action here.
         */
        @Override
        public void                   SetPlayerId           (@Nullable final String newPlayerId)
        {
        }


        /**
         * Written as adFormat into the impression parameters.
         */
        public abstract  String             GetFormat              ();
        /**
         * Subclasses return the ResponseInfo of the held ad, or null without one. Every parameter
         * builder in AdUnit relies on that null to skip its fields.
         */
        @Nullable 
        public abstract  ResponseInfo  GetResponseInfo        ();

        /**
         * Empties the unit and clears every flag so it can be loaded again. It then flushes any
         * partial impression data before reporting OnVideoOpenFailed.
         */
        @Override
        public  void          onAdFailedToShowFullScreenContent (final AdError error)
        {
            synchronized (this)
            {
                this.ad         = null;
                this.isShowing  = false;
                this.isObsolete = false;
            }

            Log.e ("AdSystem: Video",
                "AdMob: Failed to show ad " + GetId () + ", error code: " +
                error.getCode () + ", reason: " + error.getCause ());
            
            // The ad is already cleared above, so this flush still sends pending data, while the
            // map built next comes out empty.
            FlushAdImpressionEvent ();

            final Map <String, String> additionalParams = GetCommonAdditionalParams ();

            iVideoListeners.ForEach (new Delegates.Action <Video.IVideo> ()
            {
                @Override public void perform (@NonNull Video.IVideo iVideo)
                {
                    iVideo.OnVideoOpenFailed (Parameters.EProviders.ADMOB, GetId (), additionalParams);
                }
            });
        }
        /**
         * Only notifies listeners; the unit stays marked showing until dismissal or a show
         * failure.
         */
        @Override
        public  void          onAdShowedFullScreenContent       ()
        {
            final Map <String, String> additionalParams = GetCommonAdditionalParams ();

            iVideoListeners.ForEach (new Delegates.Action <Video.IVideo> ()
            {
                @Override public void perform (@NonNull Video.IVideo iVideo)
                {
                    iVideo.OnVideoOpen (Parameters.EProviders.ADMOB, GetId (), additionalParams);
                }
            });
        }
        /**
         * Dismissal ends a show: the unit drops the ad, so it must be loaded again before the next
         * Show succeeds.
         */
        @Override
        public  void          onAdDismissedFullScreenContent    ()
        {
            synchronized (this)
            {
                this.ad         = null;
                this.isShowing  = false;
                this.isObsolete = false;
            }
            // Flushed after clearing the ad. onAdImpression and onPaidEvent return early once the
            // ad is null, so no later data can join this event.
            FlushAdImpressionEvent ();

            final Map <String, String> additionalParams = GetCommonAdditionalParams ();

            iVideoListeners.ForEach (new Delegates.Action <Video.IVideo> ()
            {
                @Override public void perform (@NonNull Video.IVideo iVideo)
                {
                    iVideo.OnVideoClose (Parameters.EProviders.ADMOB, GetId (), additionalParams);
                }
            });
        }

        /**
         * Adds format, adapter credentials, response ID, short provider name and ad source ID to
         * the shared pending map. Example, paid event first: onPaidEvent created the map, so
         * sendAdImpressionEventNow is true and the merged map is sent here. With the impression
         * first, the map is created here and onPaidEvent or a flush sends it.
         */
        @Override
        public  void          onAdImpression        ()
        {
            boolean sendAdImpressionEventNow = true;

            synchronized (this)
            {
                // Late impressions for a dropped ad are ignored, so a closed ad cannot start a new
                // pending event.
                if (this.ad == null)
                {
                    return;
                }

                // Sent right away only if onPaidEvent() already came; otherwise onPaidEvent() or a flush sends it.
                sendAdImpressionEventNow = this.adImpressionParams != null;

                if (this.adImpressionParams == null)
                {
                    this.adImpressionParams = new HashMap <> ();
                }

                this.adImpressionParams.put ("adFormat",            GetFormat ());

                final ResponseInfo responseInfo     = GetResponseInfo ();

                if (responseInfo != null)
                {
                    // Credentials are taken from the first adapter response whose getAdError is
                    // null; the loop stops at that match.
                    for (AdapterResponseInfo adapterInfo : responseInfo.getAdapterResponses ())
                    {
                        if (adapterInfo.getAdError () == null)
                        {
                            final android.os.Bundle credentials = adapterInfo.getCredentials ();
                            final JSONObject credentialsJson = new JSONObject ();
                            // Every Bundle entry is copied into a JSONObject through
                            // Utils.JSONPut, and the object is stored as its JSON string.
                            for (final String key : credentials.keySet ()) Utils.JSONPut (credentialsJson, key, credentials.get (key));

                            this.adImpressionParams.put ("credentials", Utils.JSONEmptyIfNull (credentialsJson).toString ());

                            break;
                        }
                    }

                    // Missing values are written as empty strings here, unlike
                    // GetCommonAdditionalParams, which leaves the key out.
                    this.adImpressionParams.put ("responseId",          responseInfo.getResponseId () != null ? responseInfo.getResponseId () : "");
                    this.adImpressionParams.put ("mediatedProvider",    GetMediationProviderName () != null ? GetMediationProviderName () : "");
                    AdapterResponseInfo loadedAdapterResponseInfo = responseInfo.getLoadedAdapterResponseInfo ();
                    this.adImpressionParams.put ("adSourceId",          loadedAdapterResponseInfo != null ? loadedAdapterResponseInfo.getAdSourceId () : "");
                }
            }

            if (sendAdImpressionEventNow)
            {
                SendAdImpressionEvent ();
            }
        }
        /**
         * Adds value in micros, currency and precision to the pending map, and sends it at once if
         * onAdImpression came first. Separately, when the loaded adapter reports an ad source
         * name, every listener gets OnAdRevenueEvent with revenueValueInMicros, revenueCurrency
         * and revenueNetwork, and an empty map for the other parameters.
         */
        @Override
        public  void          onPaidEvent           (@NonNull final AdValue adValue)
        {
            // These locals are filled inside the lock so the revenue event below can be built
            // after releasing it.
            final boolean sendAdImpressionEventNow;
            final long    valueInMicros;
            final String  currencyCode;
            final String  mediatedProvider;

            synchronized (this)
            {
                if (this.ad == null)
                {
                    return ;
                }

                sendAdImpressionEventNow    = this.adImpressionParams != null;

                if (this.adImpressionParams == null)
                {
                    this.adImpressionParams = new HashMap <> ();
                }

                // Example: an AdValue of 1500 micros in USD is stored as valueInMicros "1500" and
                // currencyCode "USD". The raw long is kept for the revenue map.
                valueInMicros       = adValue.getValueMicros  ();
                currencyCode        = adValue.getCurrencyCode ();
                final int precision = adValue.getPrecisionType();

                this.adImpressionParams.put ("valueInMicros",       String.valueOf (valueInMicros));
                this.adImpressionParams.put ("currencyCode",        currencyCode);
                this.adImpressionParams.put ("precision",           String.valueOf (precision));

                final ResponseInfo          responseInfo = GetResponseInfo ();
                final AdapterResponseInfo   loadedInfo   = responseInfo != null ? responseInfo.getLoadedAdapterResponseInfo () : null;

                // revenueNetwork uses the SDK's ad source name as given, not the upper-cased
                // provider name used in the other parameters.
                mediatedProvider    = loadedInfo != null ? loadedInfo.getAdSourceName () : null;
            }

            if (sendAdImpressionEventNow)
            {
                SendAdImpressionEvent ();
            }


            // Without a loaded adapter or its source name no revenue event is sent, though the
            // impression data above still goes out.
            if (mediatedProvider != null)
            {
                final Map<String, Object> roasConfigJson  = new HashMap <> ();

                roasConfigJson.put ("revenueValueInMicros", valueInMicros);
                roasConfigJson.put ("revenueCurrency",      currencyCode);
                roasConfigJson.put ("revenueNetwork",       mediatedProvider);

                iVideoListeners.ForEach (new Delegates.Action <Video.IVideo> ()
                {
                    @Override public void perform (@NonNull final Video.IVideo iVideo)
                    {
                        iVideo.OnAdRevenueEvent (Parameters.EProviders.ADMOB, GetId (), new HashMap <> (), roasConfigJson);
                    }
                });
            }
        }


        // <Fields>

        protected final             AdUnitId        id;
        /**
         * Holds the subclass's SDK ad (RewardedAd, AppOpenAd or InterstitialAd); null means not
         * loaded. It is read and written under the unit's lock.
         */
        protected                   Object          ad                      = null;
        /**
         * Epoch milliseconds stamped in onAdLoaded; ResetIfObsolete measures the ad's age from it.
         */
        protected                   long            loadTime                = 0;
        /**
         * Age after which ResetIfObsolete drops a loaded ad that isn't showing.
         */
        protected                   int             expirationPeriodInHours = 4;
        /**
         * True from Load until a load callback, or the rewarded player ID check, clears it.
         */
        protected                   boolean         isLoading               = false;
        /**
         * Set only by the rewarded SetPlayerId during a load. Rewarded load callbacks that see it
         * start a new Load instead of keeping or reporting the result, and ResetIfObsolete drops a
         * held ad while it is set.
         */
        protected                   boolean         isObsolete              = false;
        /**
         * True from Show until dismissal, a show failure or DoShow finding no ad; while true,
         * resets and player-ID reloads leave the ad in place.
         */
        protected                   boolean         isShowing               = false;
        /**
         * Pending impression data, created by whichever of onAdImpression and onPaidEvent comes
         * first. SendAdImpressionEvent sends it and resets it to null, so null means nothing is
         * pending.
         */
        protected                   Map <String, String> adImpressionParams = null;

        // </Fields>

        public AdUnit (final AdUnitId id)
        {
            this.id = id;
        }


    }
    /**
     * The rewarded unit is the only one that uses the player ID: it refuses loads without one and
     * passes it to server-side verification. It is also the only unit that reports a reward.
     */
    public class RewardedVideoUnit extends AdUnit
    {
        @Override public void                DoLoad                          ()
        {
            Log.d ("AdSystem: Video", "AdMob: Requested rewarded video load for id " + GetId ());

            // Unless VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS turned the check off, a load without a
            // player ID fails at once. isLoading is cleared and OnVideoLoadFailed is sent, and no
            // SDK request is made.
            if (AdMob.this.usePlayerIdForRewards && (AdMob.this.playerId == null))
            {
                Log.w ("AdSystem: Video",
                    "AdMob: WARNING: Tried to load a rewarded video without setting player ID first! Ignoring. " +
                    "If you really want to do this, pass parameter VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS to AdSystem.");

                synchronized (this)
                {
                    this.isLoading = false;
                }

                // Load cleared the ad before DoLoad, so this map is empty.
                final Map <String, String> additionalParams = GetCommonAdditionalParams ();

                iVideoListeners.ForEach (new Delegates.Action <Video.IVideo> ()
                {
                    @Override public void perform (@NonNull Video.IVideo iVideo)
                    {
                        iVideo.OnVideoLoadFailed (Parameters.EProviders.ADMOB, GetId (), additionalParams);
                    }
                });
            }
            else
            {
                // The request carries no extra settings; the player ID is attached to the loaded
                // ad afterwards, not to the request.
                final AdRequest.Builder adRequestBuilder = new AdRequest.Builder ();

                RewardedAd.load (GetAdSystem ().GetActivity (), GetId ().GetStringId (), adRequestBuilder.build (), new RewardedAdLoadCallback ()
                {
                    @Override public void        onAdLoaded                  (@NonNull RewardedAd rewardedAd)
                    {
                        synchronized (RewardedVideoUnit.this)
                        {
                            RewardedVideoUnit.this.isLoading    = false;

                            // A player ID change during the load makes this result obsolete. It is
                            // not stored, and Load runs again, so the kept ad is one loaded after
                            // the change. Load re-enters this unit's lock and sets isLoading back
                            // to true before queuing DoLoad.
                            if (RewardedVideoUnit.this.isObsolete)
                            {
                                Log.d ("AdSystem: Video",
                                "AdMob: Loaded obsolete video " + GetId () + ", reloading.");
                                
                                RewardedVideoUnit.this.isObsolete   = false;

                                Load ();

                                return;
                            }

                            RewardedVideoUnit.this.ad           = rewardedAd;
                            RewardedVideoUnit.this.loadTime     = (new Date ()).getTime ();

                            // Records the provider for the "Active mediated providers" entry of
                            // GetParameters.
                            RegisterActiveMediatedProvider (GetMediationProviderName ());

                            // The reward item is read later on the UI thread, so right after this
                            // callback GetRewardAmount and GetRewardCurrency may still return
                            // earlier values.
                            UpdateRewardInfo ();
                        }

                        // Registered outside the lock; from here on, show, dismiss, impression and
                        // paid events of this ad reach this unit's AdUnit handlers.
                        rewardedAd.setFullScreenContentCallback (RewardedVideoUnit.this);
                        
                        rewardedAd.setOnPaidEventListener (RewardedVideoUnit.this);

                        Log.d ("AdSystem: Video",
                            "AdMob: Loaded video " + GetId () + " from mediated provider " + GetMediationProviderName ());

                        // The player ID becomes the user ID of the server-side verification
                        // options. It is read at this moment, so a later change only reaches a new
                        // ad through the reload that SetPlayerId starts.
                        if (AdMob.this.playerId != null)
                        {
                            final ServerSideVerificationOptions vop =
                                new ServerSideVerificationOptions.Builder ().setUserId (AdMob.this.playerId).build ();

                            rewardedAd.setServerSideVerificationOptions (vop);

                            Log.d ("AdSystem: Video",
                                "AdMob: Passed player ID \"" + AdMob.this.playerId + "\" to ad unit " + GetId () + ".");
                        }
                        else
                        {
                            Log.w ("AdSystem: Video",
                                "AdMob: WARNING: Player ID isn't set, so it's not possible to pass it to ad unit " + GetId () +
                                ". Reward won't be sent to the game server!");
                        }

                        // Listeners hear of the load only after callbacks and verification options
                        // are set, so an ad shown from OnVideoLoad is already fully set up.
                        final Map <String, String> additionalParams = GetCommonAdditionalParams ();

                        iVideoListeners.ForEach (new Delegates.Action <Video.IVideo> ()
                        {
                            @Override public void perform (@NonNull Video.IVideo iVideo)
                            {
                                iVideo.OnVideoLoad (Parameters.EProviders.ADMOB, GetId (), additionalParams);
                            }
                        });
                    }
                    // An obsolete load that fails is retried silently instead of being reported.
                    @Override public void        onAdFailedToLoad            (@NonNull LoadAdError error)
                    {
                        synchronized (RewardedVideoUnit.this)
                        {
                            RewardedVideoUnit.this.isLoading        = false;

                            if (RewardedVideoUnit.this.isObsolete)
                            {
                                Log.d ("AdSystem: Video",
                                "AdMob: Failed to load obsolete video " + GetId () + ", reloading.");
                                RewardedVideoUnit.this.isObsolete   = false;

                                Load ();

                                return;
                            }
                        }

                        Log.e ("AdSystem: Video",
                            "AdMob: Failed to load video " + GetId () + ", error code: " +
                            error.getCode () + ", reason: " + error.getCause ());

                        // No ad is held after a failed load, so listeners get an empty map.
                        final Map <String, String> additionalParams = GetCommonAdditionalParams ();

                        iVideoListeners.ForEach (new Delegates.Action <Video.IVideo> ()
                        {
                            @Override public void perform (@NonNull Video.IVideo iVideo)
                            {
                                iVideo.OnVideoLoadFailed (Parameters.EProviders.ADMOB, GetId (), additionalParams);
                            }
                        });
                    }
                });
            }
        }
        /**
         * Runs through Show on the UI thread with the unit locked. It returns false only when no
         * ad is held; otherwise it logs the expected reward and shows the ad with a listener that
         * reports OnVideoReward.
         */
        @Override public boolean             DoShow                          ()
        {
            RewardedAd rewardedAd
            = null;

            if (this.ad != null)
            {
                rewardedAd
                = GetRewardedAd ();

                Log.d ("AdSystem: Video",
                    "AdMob: Opening video " + GetId () + " from " + GetMediationProviderName () + " provider.");

                final RewardItem reward = rewardedAd.getRewardItem();

                Log.d ("AdSystem: Video",
                    "AdMob: Expected reward: type = " + reward.getType() + ", amount = " + reward.getAmount());

                // The reward's type is sent as the currency name along with its amount.
                // mediatedProvider and responseId are sent too, as empty strings when unknown.
                rewardedAd.show (GetAdSystem ().GetActivity (), new OnUserEarnedRewardListener ()
                {
                    @Override
                    public void onUserEarnedReward (@NonNull RewardItem reward)
                    {
                        // Looked up when the reward arrives; if the ad has been cleared by then,
                        // both values come out as empty strings.
                        final ResponseInfo responseInfo    = GetResponseInfo ();
                        final String responseId = responseInfo != null ? responseInfo.getResponseId() : "";
                        final String mediatedProvider = GetMediationProviderName ();

                        final Map <String, String> additionalParams = new HashMap <> ();

                        additionalParams.put ("mediatedProvider",
                            mediatedProvider != null ? mediatedProvider : "");
                        additionalParams.put ("responseId",         responseId != null ? responseId : "");
                        iVideoListeners.ForEach (new Delegates.Action <Video.IVideo> ()
                        {
                            @Override public void perform (@NonNull Video.IVideo iVideo)
                            {
                                iVideo.OnVideoReward (Parameters.EProviders.ADMOB, reward.getType(), reward.getAmount(),
                                    GetId (), additionalParams);
                            }
                        });
                    }
                });

                return true;
            }

            return false;
        }

        /**
         * While loading, the result is marked obsolete and the load callbacks reload it. When
         * already loaded and not showing, the unit reloads at once so the new ID reaches
         * server-side verification. Otherwise nothing happens: a showing ad is dropped at its
         * dismissal, and the next DoLoad reads the current ID.
         */
        @Override public void                  SetPlayerId                           (final String newPlayerId)
        {
            // IsLoading, IsLoaded and Load take this same monitor again, which the reentrant lock
            // allows.
            synchronized (this)
            {
                final AdUnitId currentAdUnitId    = GetId ();

                Log.d   ("AdSystem: Video",
                    "AdMob: Ad unit " + currentAdUnitId + " received new player ID \"" + newPlayerId  + "\".");

                if (IsLoading ())
                {
                    Log.d   ("AdSystem: Video",
                    "AdMob: Ad unit " + currentAdUnitId + " was in the process of loading. " +
                              "Marking load result as obsolete.");

                    this.isObsolete   = true;
                }
                else if (IsLoaded () && !IsShowing ())
                {
                    Log.d   ("AdSystem: Video",
                    "AdMob: Ad unit " + currentAdUnitId + " was already loaded. Requesting reload.");

                    Load ();
                }
            }
        }

        @Nullable
        @Override public String                  GetRewardCurrency                     ()
        {
            return this.rewardCurrency;
        }
        @Override public float                   GetRewardAmount                       ()
        {
            return this.rewardAmount;
        }

        /**
         * Casts the shared ad field; a null ad returns null, so callers test ad first.
         */
        public  RewardedAd  GetRewardedAd       ()
        {
            synchronized (this)
            {
                return (RewardedAd) this.ad;
            }
        }

        @Override public String               GetFormat                             ()
        {
            return "Rewarded";
        }
        @Nullable
        public ResponseInfo              GetResponseInfo                       ()
        {
            synchronized (this)
            {
                final ResponseInfo responseInfo
                    = this.ad != null ? GetRewardedAd ().getResponseInfo() : null;

                return responseInfo;
            }
        }


        public RewardedVideoUnit (final AdUnitId id)
        {
            super (id);
        }


        // <Fields>

        private                     String              rewardCurrency          = null;
        /**
         * The defaults null and 0 are returned until UpdateRewardInfo has run for a loaded ad.
         * Nothing resets the values when the ad is later dropped.
         */
        private                     float               rewardAmount            = 0.0f;

        // </Fields>


        private void           UpdateRewardInfo ()
        {
            // Checks ad again inside the Runnable, because the ad may be dropped between queuing
            // and running.
            GetAdSystem ().GetActivity ().runOnUiThread (new Runnable ()
            {
                @Override public void run ()
                {
                    synchronized (RewardedVideoUnit.this)
                    {
                        if (RewardedVideoUnit.this.ad != null)
                        {
                            final RewardItem reward = GetRewardedAd ().getRewardItem ();

                            RewardedVideoUnit.this.rewardAmount   = reward.getAmount ();
                            RewardedVideoUnit.this.rewardCurrency = reward.getType ();
                        }
                    }
                }
            });
        }

    }
    /**
     * The app-open unit uses no player ID, reports no reward and has no obsolete handling, so
     * every load result is stored or reported as it comes.
     */
    public class AppOpenAdUnit  extends AdUnit
    {
        @Override public void                DoLoad                          ()
        {
            Log.d ("AdSystem: Video", "AdMob: Requested app open ad load for id " + GetId ());

            final AdRequest.Builder adRequestBuilder = new AdRequest.Builder ();


            AppOpenAd
                .load (GetAdSystem ().GetActivity (), GetId ().GetStringId (), adRequestBuilder.build (), new AppOpenAd.AppOpenAdLoadCallback ()
                {
                    // Stores the ad, clears isLoading and stamps loadTime in one locked step, so
                    // IsLoaded and the expiry check never see half an update.
                    @Override public void        onAdLoaded                  (@NonNull AppOpenAd appOpenAd)
                    {
                        synchronized (AppOpenAdUnit.this)
                        {
                            AppOpenAdUnit.this.ad       = appOpenAd;
                            AppOpenAdUnit.this.isLoading  = false;
                            AppOpenAdUnit.this.loadTime   = (new Date ()).getTime ();

                            RegisterActiveMediatedProvider (GetMediationProviderName ());
                        }

                        // These registrations send this ad's full-screen and paid events to the
                        // AdUnit handlers of this unit.
                        appOpenAd.setFullScreenContentCallback (AppOpenAdUnit.this);
                        
                        appOpenAd.setOnPaidEventListener       (AppOpenAdUnit.this);

                        Log.d ("AdSystem: Video",
                            "AdMob: Loaded app open ad " + GetId () + " from mediated provider " + GetMediationProviderName ());

                        final Map <String, String> additionalParams = GetCommonAdditionalParams ();

                        iVideoListeners.ForEach (new Delegates.Action <Video.IVideo> ()
                        {
                            @Override public void perform (@NonNull Video.IVideo iVideo)
                            {
                                iVideo.OnVideoLoad (Parameters.EProviders.ADMOB, GetId (), additionalParams);
                            }
                        });
                    }
                    // Only isLoading is cleared; the ad stays null from Load, so IsLoaded stays
                    // false.
                    @Override public void        onAdFailedToLoad            (@NonNull LoadAdError error)
                    {
                        synchronized (AppOpenAdUnit.this)
                        {
                            AppOpenAdUnit.this.isLoading = false;
                        }
                        Log.e ("AdSystem: Video",
                            "AdMob: Failed to load app open ad " + GetId () + ", error code: " +
                            error.getCode () + ", reason: " + error.getCause ());

                        final Map <String, String> additionalParams = GetCommonAdditionalParams ();

                        iVideoListeners.ForEach (new Delegates.Action <Video.IVideo> ()
                        {
                            @Override public void perform (@NonNull Video.IVideo iVideo)
                            {
                                iVideo.OnVideoLoadFailed (Parameters.EProviders.ADMOB, GetId (), additionalParams);
                            }
                        });
                    }
                });
        }
        /**
         * Returns false without an ad, which Show turns into OnVideoOpenFailed. Otherwise show()
         * hands the outcome to the full-screen callbacks.
         */
        @Override public boolean             DoShow                          ()
        {
            boolean result = false;

            if (this.ad != null)
            {
                final AppOpenAd aoa = GetAppOpenAd ();

                Log.d ("AdSystem: Video",
                    "AdMob: Opening app open ad " + GetId () + " from " + GetMediationProviderName () + " provider.");

                aoa.show (GetAdSystem ().GetActivity ());

                result   = true;
            }

            return result;
        }

        @Override public String               GetFormat                             ()
        {
            return "App open ad";
        }
        
        @Nullable 
        public  ResponseInfo              GetResponseInfo                       ()
        {
            synchronized (this)
            {
                final ResponseInfo responseInfo
                    = this.ad != null ? GetAppOpenAd ().getResponseInfo() : null;

                return responseInfo;
            }
        }
        
        /**
         * Casts the shared ad field; null when nothing is loaded.
         */
        public  AppOpenAd  GetAppOpenAd                                 ()
        {
            synchronized (this)
            {
                return (AppOpenAd) this.ad;
            }
        }

        public  AppOpenAdUnit    (final AdUnitId id)
        {
            super (id);
        }


    }
    /**
     * The interstitial unit follows the same flow as AppOpenAdUnit with the interstitial SDK type:
     * no player ID, no reward, no obsolete retry.
     */
    public class InterstitialAdUnit extends AdUnit
    {
        @Override public void                DoLoad                          ()
        {
            Log.d ("AdSystem: Video", "AdMob: Requested interstitial load for id " + GetId ());

            final AdRequest.Builder adRequestBuilder = new AdRequest.Builder ();


            InterstitialAd
                .load (GetAdSystem ().GetActivity (), GetId ().GetStringId (), adRequestBuilder.build (), new InterstitialAdLoadCallback ()
                {
                    @Override
                    public void onAdLoaded (@NonNull InterstitialAd interstitialAd)
                    {
                        synchronized (InterstitialAdUnit.this)
                        {
                            // Ad, loading flag and load time change together under the lock, as in
                            // the other units.
                            InterstitialAdUnit.this.ad       = interstitialAd;
                            InterstitialAdUnit.this.isLoading  = false;
                            InterstitialAdUnit.this.loadTime   = (new Date ()).getTime ();

                            RegisterActiveMediatedProvider (GetMediationProviderName ());
                        }

                        interstitialAd.setFullScreenContentCallback (InterstitialAdUnit.this);
                        
                        interstitialAd.setOnPaidEventListener       (InterstitialAdUnit.this);

                        Log.d ("AdSystem: Video",
                            "AdMob: Loaded interstitial " + GetId () + " from mediated provider " + GetMediationProviderName ());

                        final Map <String, String> additionalParams = GetCommonAdditionalParams ();

                        iVideoListeners.ForEach (new Delegates.Action <Video.IVideo> ()
                        {
                            @Override public void perform (@NonNull Video.IVideo iVideo)
                            {
                                iVideo.OnVideoLoad (Parameters.EProviders.ADMOB, GetId (), additionalParams);
                            }
                        });
                    }
                    // Only isLoading is cleared; the unit stays empty and reports
                    // OnVideoLoadFailed with an empty map.
                    @Override public void onAdFailedToLoad (@NonNull LoadAdError error)
                    {
                        synchronized (InterstitialAdUnit.this)
                        {
                            InterstitialAdUnit.this.isLoading = false;
                        }

                        Log.e ("AdSystem: Video",
                            "AdMob: Failed to load interstitial " + GetId () + ", error code: " +
                            error.getCode () + ", reason: " + error.getCause ());

                        final Map <String, String> additionalParams = GetCommonAdditionalParams ();

                        iVideoListeners.ForEach (new Delegates.Action <Video.IVideo> ()
                        {
                            @Override public void perform (@NonNull Video.IVideo iVideo)
                            {
                                iVideo.OnVideoLoadFailed (Parameters.EProviders.ADMOB, GetId (), additionalParams);
                            }
                        });
                    }
                });
        }
        /**
         * Returns false without an ad, which Show turns into OnVideoOpenFailed; otherwise the
         * full-screen callbacks report what happens.
         */
        @Override public boolean             DoShow                          ()
        {
            boolean result = false;

            if (this.ad != null)
            {
                final InterstitialAd ia = GetInterstitialAd ();

                Log.d ("AdSystem: Video",
                    "AdMob: Opening interstitial " + GetId () + " from " + GetMediationProviderName () + " provider.");

                ia.show (GetAdSystem ().GetActivity ());

                result   = true;
            }

            return result;
        }

        @Override public String               GetFormat                             ()
        {
            return "Interstitial";
        }

        @Nullable 
        public  ResponseInfo              GetResponseInfo                       ()
        {
            synchronized (this)
            {
                final ResponseInfo responseInfo
                    = this.ad != null ? GetInterstitialAd ().getResponseInfo() : null;

                return responseInfo;
            }
        }
        /**
         * Casts the shared ad field; null when nothing is loaded.
         */
        public  InterstitialAd  GetInterstitialAd                                 ()
        {
            synchronized (this)
            {
                return (InterstitialAd) this.ad;
            }
        }

        public  InterstitialAdUnit    (final AdUnitId id)
        {
            super (id);
        }


    }


    /**
     * All video calls of this provider go through this service, which builds its units with
     * CreateAdUnit and is told about player ID changes.
     */
    @NonNull final private AdUnitsService adUnitsService
    = new AdUnitsService ()
    {
        @Override public AdUnitsService.AdUnit CreateAdUnit     (@NonNull final AdUnitId id)
        {
            // The format is chosen by substrings of the lower-cased category, tested in order:
            // "interstitial", then "appopenad", else rewarded. Example: category "AppOpenAd_Start"
            // becomes "appopenad_start", misses the first test, matches the second and yields an
            // AppOpenAdUnit. A category such as "bonus" yields a RewardedVideoUnit.
            final String category = id.GetCategory ().toLowerCase ();

            if (category.contains ("interstitial"))
            {
                return new InterstitialAdUnit (id);
            }
            if (category.contains ("appopenad"))
            {
                return new AppOpenAdUnit (id);
            }

            return new RewardedVideoUnit (id);
        }

        // The provider's field is updated before the base implementation runs, so a unit that
        // reloads as a result reads the new ID both in DoLoad and in its load callback.
        @Override public void OnPlayerIdChanged (@Nullable final String newPlayerId)
        {
            AdMob.this.playerId = newPlayerId;

            Log.d ("AdSystem: Video", "AdMob: Updated player ID to \"" + AdMob.this.playerId  + "\"."                      );

            super.OnPlayerIdChanged (newPlayerId);
        }
    };

    // General parameters.
    @Nullable private String playerId = null;
    /**
     * Read from manifest meta-data in the constructor and only reported by GetParameters; null
     * when absent.
     */
    @Nullable private String appId = null;
    /**
     * Written by CalcTestDeviceId and RefreshTestModeStatus, which run on the initialization
     * thread and from OnTestModeChanged; volatile makes each write visible across those threads.
     */
    @Nullable private volatile String testDeviceId = null;
    /**
     * One-shot guard set by the first InitAdMob call that passes CanInitialize. SDK initialization
     * and banner setup therefore run at most once per provider.
     */
    private final AtomicBoolean isInitializeCalled = new AtomicBoolean(false);
    /**
     * Set in the SDK's completion callback. It drives IsInitializedForVideos, the status and
     * adapter scan in GetParameters, and makes CanInitialize false afterwards.
     */
    boolean initialized = false;

    /**
     * Set only by Initialize; until then InitAdMob does nothing, whatever the consent state.
     */
    private boolean initializationRequested = false;
    /**
     * Decides whether rewarded loads need a player ID; the constructor sets it from
     * VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS.
     */
    private boolean usePlayerIdForRewards = true;
    /**
     * While set, initialization may proceed even if privacy does not yet allow ad requests. A
     * later successful consent load clears it.
     */
    private boolean receivedGDPRConsentInfoLoadError = false;
    /**
     * Keeps the consent values passed to SDKs whose status WriteGDPRConsentStatusToJson reports
     * from here. A missing key is reported as UNKNOWN.
     */
    private Map <EMediatedProviders, Boolean> gdprConsentStatuses = new HashMap <> ();

    // </Fields & Classes>


    // <Overrides>

    // <AdSystem.IAdSystemNotification>

    @Override public void OnCreate                                 () {}
    /**
     * These lifecycle notifications do nothing here; the banner is paused and resumed only through
     * BannersHide and BannersShow.
     */
    @Override public void OnDestroy                                () {}
    @Override public void OnStart                                  () {}
    @Override public void OnStop                                   () {}
    @Override public void OnPause                                  () {}
    @Override public void OnResume                                 () {}
    @Override public void OnActivityResult                         (int requestCode, int resultCode, Intent data) {}
    @Override public void OnDeviceIdGenerated                      (@NonNull String deviceId) {}
    
    /**
     * Recomputes and re-sends the test device ID whenever test mode changes, also before the SDK
     * is initialized.
     */
    @Override public void OnTestModeChanged                        (boolean enabled)
    {
        RefreshTestModeStatus ();
    }

    // </AdSystem.IAdSystemNotification>

    // <Communicator.ICommunicator>

    @Override public void          OnPlayerIdSet        (final String newPlayerId) {}
    /**
     * Both communicator callbacks are empty; the player ID used for rewards reaches this provider
     * through VideoOnPlayerIdChanged.
     */
    @Override public void          OnRemotePushNotificationsTokenSet   (final String newToken)    {}

    // </Communicator.ICommunicator>

    // <IVideo>

    @Override
    public void         Initialize        ()
    {
        // The request is recorded first so CanInitialize can pass. If consent isn't ready yet,
        // InitAdMob returns, and the privacy callbacks call it again later.
        this.initializationRequested = true;

        InitAdMob ();
    }

    @Override
    public boolean      WasInitializationRequested      ()
    {
        return this.initializationRequested;
    }

    @Override
    public void           VideoLoad                                        (@Nullable final AdUnitId adUnitId)
    {
        // Units are looked up and created by adUnitsService through CreateAdUnit.
        this.adUnitsService.Load (adUnitId);
    }
    @Override
    public boolean VideoShow                                        (@Nullable final AdUnitId adUnitId)
    {
        return this.adUnitsService.Show (adUnitId);
    }
    @Override
    public boolean VideoAvailable                                   (@Nullable final AdUnitId adUnitId)
    {
        return this.adUnitsService.IsAvailable (adUnitId);
    }
    @Override
    public void           VideoAddListener                                 (@NonNull Video.IVideo iVideo)
    {
        // Delegates holds the listeners that every AdUnit callback and the initialization callback
        // notify.
        this.iVideoListeners.Add (iVideo);
    }
    @Override
    public void       VideoRemoveListener                                 (@NonNull Video.IVideo iVideo)
    {
        this.iVideoListeners.Remove (iVideo);
    }
    @Override
    public void       VideoOnPlayerIdChanged                              (@Nullable final String newPlayerId)
    {
        // Forwarded to the service, whose OnPlayerIdChanged override stores the ID in playerId
        // before the base handling.
        this.adUnitsService.OnPlayerIdChanged (newPlayerId);
    }
    @Override @NonNull 
    public String      GetServiceName                        ()
    {
        return this.GetName();
    }
    

    @Override
    public void       SetVideoUnitIds                                    (@NonNull final List <AdUnitId> videoUnitIds)
    {
        // Replaces the set of ad unit IDs managed by the service; units for them come from
        // CreateAdUnit.
        this.adUnitsService.SetAdUnitIds (videoUnitIds);
    }
    @Override public boolean       IsInitializedForVideos                 ()
    {
        // True only after the SDK's completion callback; CanInitialize also uses it to refuse a
        // second initialization.
        return this.initialized;
    }
    @Override
    @Nullable 
    public String       GetRewardCurrency                 (@Nullable final AdUnitId adUnitId)
    {
        // The service answers from the unit for this ID. Only rewarded units return something
        // other than null and 0.
        return this.adUnitsService.GetRewardCurrency (adUnitId);
    }
    @Override public float        GetRewardAmount                   (@Nullable final AdUnitId adUnitId)
    {
        return this.adUnitsService.GetRewardAmount (adUnitId);
    }

    // </IVideo>

    // <IBanners>

    @Override public void              BannersShow                 ()
    {
        // Resumes the banner view through a post on the layout. It does nothing when there is no
        // banners layout or no view yet from BannersGetView or InitAdMob.
        final View bannersLayout = GetAdSystem ().GetBannersLayout ();

        if ((bannersLayout != null) && (this.adMobView != null))
        {
            bannersLayout.post (new Runnable ()
            {
                @Override public void run ()
                {
                    AdMob.this.adMobView.resume ();
                }
            });
        }
    }
    @Override public void              BannersHide                 ()
    {
        // Pauses the banner view through a post on the layout, with the same null checks as
        // BannersShow.
        final View bannersLayout = GetAdSystem ().GetBannersLayout ();

        if ((bannersLayout != null) && (this.adMobView != null))
        {
            bannersLayout.post (new Runnable ()
            {
                @Override public void run ()
                {
                    AdMob.this.adMobView.pause ();
                }
            });
        }
    }
    @Override public void              BannersRefresh              ()
    {
        // Requests a fresh banner with a plain AdRequest. The result comes back through the
        // AdListener set in InitAdMob, which updates bannerAvailable and notifies banners
        // listeners.
        final View bannersLayout = GetAdSystem ().GetBannersLayout ();

        if ((bannersLayout != null) && (AdMob.this.adMobView != null))
        {
            bannersLayout.post (new Runnable ()
            {
                @Override public void run ()
                {
                    final AdRequest adRequest = new AdRequest.Builder ().build ();

                    AdMob.this.adMobView.loadAd (adRequest);
                }
            });
        }
    }

    @Override public boolean   BannersAvailable            ()
    {
        return AdMob.this.bannerAvailable;
    }
    @Override public View   BannersGetView              ()
    {
        // Banners adds the view to its layout when it builds the provider, before InitAdMob sets
        // the view up, so the view is made on that first request (on the UI thread).
        if (AdMob.this.adMobView == null) AdMob.this.adMobView = new AdView (GetAdSystem ().GetActivity ());
        return AdMob.this.adMobView;
    }

    @Override public void              BannersAddListener          (@NonNull final Banners.IBanners iBanners)
    {
        // Wrapped weakly, so registration alone doesn't keep the listener alive.
        this.iBannersListeners.add (new WeakReference <Banners.IBanners> (iBanners));
    }
    @Override public void              BannersRemoveListener       (@NonNull final Banners.IBanners iBanners)
    {
        // The predicate returns true for the entry that is the very same object as iBanners;
        // equality is by identity, not equals.
        Utils.ForEach (this.iBannersListeners, new Utils.Action <Banners.IBanners> ()
        {
            @Override public boolean perform (final Banners.IBanners listener)
            {
                return listener == iBanners;
            }
        });
    }

    // </IBanners>


    // <IParameters>

    @NonNull @Override public JSONObject           GetParameters         (@NonNull final JSONObject debugOnly)
    {
        // Builds the diagnostic JSON on top of debugOnly, or on an empty object when it is null.
        // Side effect: once initialized, every adapter the SDK reports as READY is added to the
        // active providers set, so the list includes adapters that have not served an ad yet.
        final JSONObject additionalInfo = Utils.JSONEmptyIfNull (debugOnly);

        Utils.JSONPut (additionalInfo, "App ID",                this.appId);
        Utils.JSONPut (additionalInfo, "Banners ad unit ID", this.parameters.get (Parameters.EKey.ADMOB_BANNERS_AD_UNIT_ID));
        Utils.JSONPut (additionalInfo, "Video ad unit IDs",   this.adUnitsService.GetAllAdUnitIdsJson ());

        @NonNull final String playerId;

        if (this.playerId == null)
        {
            // "-" stands for an unset player ID.
            playerId = "-";
        }
        else
        {
            playerId = this.playerId;
        }

        Utils.JSONPut (additionalInfo, "Player ID",     playerId);

        if (this.initialized)
        {
            final InitializationStatus status = MobileAds.getInitializationStatus ();
            final Map <String, AdapterStatus> adapterStatusMap                                  = status.getAdapterStatusMap ();

            for (final String adapterClassName : adapterStatusMap.keySet ())
            {
                final AdapterStatus adapterStatus = status.getAdapterStatusMap ().get (adapterClassName);

                // Adapters that are not READY are not recorded here, though a later load from them
                // still registers them.
                if (adapterStatus.getInitializationState () == AdapterStatus.State.READY)
                {
                    RegisterActiveMediatedProvider (adapterClassName);
                }
            }
        }

        // Locked because load callbacks add to this set from other threads; the set is passed to
        // Utils.JSONPut while the lock is held.
        synchronized (this.activeMediatedProviders)
        {
            Utils.JSONPut (additionalInfo, "Active mediated providers",     this.activeMediatedProviders);
        }

        String status;

        // Four states come from two facts: whether the banner view exists and whether the SDK has
        // finished initializing. Example: a view created with initialization still running gives
        // "banners-initialized"; no view with initialization done gives "video-initialized".
        if (this.adMobView != null)
        {
            status   = this.initialized ? "initialized" : "banners-initialized";
        }
        else
        {
            status   = this.initialized ? "video-initialized" : "not-initialized";
        }

        Utils.JSONPut (additionalInfo, "Status",     status);

        Utils.JSONPut (additionalInfo, "Version", MobileAds.getVersion ().toString ());

        // Consent reading throws RuntimeException when a present SDK's API can't be reached by
        // reflection, which aborts the whole GetParameters call.
        WriteGDPRConsentStatusToJson (additionalInfo);

        WriteConnectedModulesToJson          (additionalInfo);

        // Both version tables skip SDKs and adapters whose classes aren't on the classpath.
        WriteMediatedProvidersVersionsToJson (additionalInfo);
        WriteMediationAdaptersVersionsToJson (additionalInfo);

        return additionalInfo;
    }

    // </IParameters>

    // <IPrivacy>

    @Override public void   OnGDPRConsentInfoLoaded     ()
    {
        // A successful consent load clears any earlier error, so CanInitialize relies on
        // CanRequestAds again.
        this.receivedGDPRConsentInfoLoadError    = false;

        InitAdMob ();
    }
    @Override public void   OnGDPRConsentInfoLoadError  (@NonNull Privacy.GDPRConsentInfoLoadError error)
    {
        // Remembering the error lets CanInitialize pass without CanRequestAds, so ads still
        // initialize when consent info cannot be loaded.
        this.receivedGDPRConsentInfoLoadError    = true;

        InitAdMob ();
    }
    @Override public void   OnGDPRConsentPopupClosed    ()
    {
        // The user's choice is passed to the mediated SDKs before initialization is retried. If
        // initialization already ran, InitAdMob returns and only this consent update takes effect.
        PassGDPRConsentToMediationProviders ();
        InitAdMob ();
    }

    // </IPrivacy>

    // </Overrides>


    // <Constructors>

    private AdMob (@NonNull final Map <Integer, Object> parameters)
    {
        // The provider is registered under the ADMOB provider's name, which GetServiceName
        // returns.
        super (Parameters.EProviders.ADMOB.GetName ());


        // VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS set to 1: player ID isn't used for rewards.
        // Other values and their absence: player ID is used.
        try
        {
            // A missing key makes get return null, and unboxing that null for the comparison
            // throws; a value that isn't an Integer throws too. The catch below absorbs both.
            this.usePlayerIdForRewards =
                ((Integer) parameters.get (Parameters.EKey.VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS) != 1);
        }
        catch (final Exception exception)
        {
            // Ignored: 'usePlayerIdForRewards' was initialized to a reasonable value in the fields section.
        }

        // Stored before InitAdMob and the banner flag checks, which read it.
        this.parameters   = parameters;

        final AdSystem adSystem = GetAdSystem ();

        // Registers for consent callbacks, so OnGDPRConsentInfoLoaded, OnGDPRConsentInfoLoadError
        // and OnGDPRConsentPopupClosed can start or update initialization.
        adSystem.GetPrivacy     ().AddListener (this, false);
        adSystem.GetCommunicator ().AddListener       (this, false);

        final Activity activity = adSystem.GetActivity ();

        try
        {
            // Reads the app ID from the manifest meta-data. A missing meta-data bundle throws
            // NullPointerException, caught below, and a missing key returns null; either way appId
            // stays null.
            this.appId
            = activity
                .getPackageManager ()
                .getApplicationInfo (activity.getPackageName (), PackageManager.GET_META_DATA)
                .metaData
                .getString ("com.google.android.gms.ads.APPLICATION_ID");
        }
        catch (final PackageManager.NameNotFoundException | NullPointerException exception)
        {
            // Ignored: anyway, the appId isn't critical for this module.
        }


        // initializationRequested is still false here, so CanInitialize fails and this call
        // returns at once; real initialization waits for Initialize.
        InitAdMob ();
    }

    // </Constructors>


    // <Methods>

    // <Initialization>

    private boolean       CanInitialize        ()
    {
        // True only when ads may be requested (or consent info failed to load), Initialize was
        // called and the SDK hasn't finished initializing. Example: consent pending with no load
        // error gives false, and OnGDPRConsentInfoLoaded retries later.
        return (GetAdSystem ().GetPrivacy ().CanRequestAds () || this.receivedGDPRConsentInfoLoadError) &&
                this.initializationRequested && !IsInitializedForVideos ();
    }

    private void          InitAdMob            ()
    {
        // getAndSet runs only after CanInitialize passes, so calls refused for consent reasons
        // don't use up the single run.
        if (!CanInitialize () || this.isInitializeCalled.getAndSet (true))
        {
            return ;
        }


        // Captured before the thread starts; MobileAds.initialize receives this activity as its
        // context.
        final Activity activity = GetAdSystem ().GetActivity ();

        // Initializes the SDK on a background thread.
        (new Thread (() ->
        {
            // Test device settings and consent are applied before MobileAds.initialize, so the SDK
            // and the mediated adapters start with them.
            RefreshTestModeStatus ();

            PassGDPRConsentToMediationProviders ();

            MobileAds.initialize (activity, new OnInitializationCompleteListener ()
            {
                @Override public void onInitializationComplete (@NonNull InitializationStatus initializationStatus)
                {
                    // Set from the SDK's completion callback; listeners are then told the provider
                    // is ready and get an empty parameter map.
                    AdMob.this.initialized = true;

                    iVideoListeners.ForEach (new Delegates.Action <Video.IVideo> ()
                    {
                        @Override public void perform (@NonNull final Video.IVideo iVideo)
                        {
                            iVideo.OnVideoProviderInitialized (Parameters.EProviders.ADMOB, new HashMap <> ());
                        }
                    });
                }
            });
        })).start ();

        // The BANNERS flag bit enables banners.
        try
        {
            // Banners are set up only when ADMOB_FLAGS has every bit of Parameters.EModule.BANNERS
            // set. A missing key throws on unboxing and counts as banners off. Video
            // initialization above has already started either way.
            if ((((Integer) this.parameters.get (Parameters.EKey.ADMOB_FLAGS)) & Parameters.EModule.BANNERS) != Parameters.EModule.BANNERS)
            {
                return ;
            }
        }
        catch (final Exception exception)
        {
            // Ignored: banners integration is considered as disabled.
            return ;
        }

        // Without a banners layout no view is created here; BannersGetView can still create a bare
        // view later.
        final LinearLayout bannersLayout = GetAdSystem ().GetBannersLayout ();

        if (bannersLayout != null)
        {
            activity.runOnUiThread (new Runnable ()
            {
                @Override public void run ()
                {
                    // The AdView is created on the UI thread, unless Banners already asked for it.
                    // The listener and pause are posted to the banners layout so they run after the
                    // view exists.
                    if (AdMob.this.adMobView == null) AdMob.this.adMobView = new AdView (activity);

                    // Size and ad unit ID are set on the UI thread before the listener is
                    // attached; the unit ID comes from ADMOB_BANNERS_AD_UNIT_ID.
                    AdMob.this.adMobView.setAdSize (AdSize.SMART_BANNER);
                    AdMob.this.adMobView.setAdUnitId ((String) AdMob.this.parameters.get (Parameters.EKey.ADMOB_BANNERS_AD_UNIT_ID));

                    bannersLayout.post (new Runnable ()
                    {
                        @Override public void run ()
                        {
                            AdMob.this.adMobView.setAdListener (new AdListener ()
                            {
                                // bannerAvailable and the listener notifications follow each
                                // banner load result from this view.
                                @Override public void onAdLoaded ()
                                {
                                    AdMob.this.bannerAvailable = true;

                                    Utils.ForEach (iBannersListeners, new Utils.SimpleAction <Banners.IBanners> ()
                                    {
                                        @Override public void simplePerform (@NonNull Banners.IBanners iBanners)
                                        {
                                            iBanners.OnBannersLoaded (Parameters.EProviders.ADMOB);
                                        }
                                    });
                                }
                                @Override public void onAdFailedToLoad (@NonNull LoadAdError reason)
                                {
                                    AdMob.this.bannerAvailable = false;

                                    Utils.ForEach (iBannersListeners, new Utils.SimpleAction <Banners.IBanners> ()
                                    {
                                        @Override public void simplePerform (final Banners.IBanners iBanners)
                                        {
                                            iBanners.OnBannersLoadFailed (Parameters.EProviders.ADMOB);
                                        }
                                    });
                                }
                                // Open and close of the banner are passed on as OnBannersOpen and
                                // OnBannersClose without changing any state.
                                @Override public void onAdOpened ()
                                {
                                    Utils.ForEach (iBannersListeners, new Utils.SimpleAction <Banners.IBanners> ()
                                    {
                                        @Override public void simplePerform (final Banners.IBanners iBanners)
                                        {
                                            iBanners.OnBannersOpen (Parameters.EProviders.ADMOB);
                                        }
                                    });
                                }
                                @Override public void onAdClosed ()
                                {
                                    Utils.ForEach (iBannersListeners, new Utils.SimpleAction <Banners.IBanners> ()
                                    {
                                        @Override public void simplePerform (final Banners.IBanners iBanners)
                                        {
                                            iBanners.OnBannersClose (Parameters.EProviders.ADMOB);
                                        }
                                    });
                                }
                            });

                            final AdRequest adRequest = new AdRequest.Builder ().build ();

                            // The view is left paused after setup, so it stays inactive until
                            // BannersShow resumes it.
                            AdMob.this.adMobView.pause ();
                        }
                    });
                }
            });
        }
    }

    /**
     * Stores the short provider name, so different adapter class names that map to one name count
     * once. Example: an adapter class ending in MolocoMediationAdapter is stored as MOLOCO.
     */
    final void            RegisterActiveMediatedProvider        (@Nullable final String adapterClassName)
    {
        if (adapterClassName == null)
        {
            return;
        }

        final String mediatedProvider = ExtractProviderNameFromAdapter (adapterClassName);

        synchronized (this.activeMediatedProviders)
        {
            this.activeMediatedProviders.add (mediatedProvider);
        }
    }

    // </Initialization>

    // <GDPR Consent>

    final void                    PassGDPRConsentToMediationProviders   ()
    {
        // AdMob defines consent only by the 'GetGoogleAdsConfiguration'.
        final boolean consent
            = GetAdSystem ().GetPrivacy ().GetGoogleAdsConfiguration () == Privacy.EGoogleAdsConfiguration.PERSONALIZED;

        // Only the InMobi block below uses this, as its "applies" value.
        final boolean isGDPRApplies     = GetAdSystem ().GetPrivacy ().GetGDPRConsentStatus () != Privacy.EGDPRConsentStatus.NOT_REQUIRED;

        // Each SDK block below follows one pattern. It probes for the class and leaves the
        // variable null when the probe fails; otherwise it calls the SDK's consent setter by
        // reflection. Any failure of that call becomes a RuntimeException that skips all remaining
        // blocks.
        Class <?> chartboostClass       = null;
        Class <?> inneractiveClass      = null;
        Class <?> draraTixClass           = null;
        Class <?> inMobiClass           = null;
        Class <?> molocoClass           = null;
        Class <?> mBridgeClass          = null;
        Class <?> unityAdsClass         = null;
        Class <?> vungleClass           = null;

        // ### Chartboost
        try
        {
            // Class.forName throws ClassNotFoundException when Chartboost is absent, which leaves
            // chartboostClass null and skips the block.
            chartboostClass = Class.forName ("com.chartboost.sdk.Chartboost");
        }
        catch (final Exception exception)
        {
            // Ignored: Chartboost is probably not present in the project dependencies.
        }
        if (chartboostClass != null)
        {
            try
            {
                final Class <?> gdprConstantsClass
                = Class.forName ("com.chartboost.sdk.privacy.model.GDPR$GDPR_CONSENT");

                // Reads the BEHAVIORAL constant for personalized consent and NON_BEHAVIORAL
                // otherwise, then wraps it in a GDPR object for the static addDataUseConsent call.
                final Object gdprConstant = gdprConstantsClass
                    .getField (consent ? "BEHAVIORAL" : "NON_BEHAVIORAL")
                    .get (null);

                final Class <?> gdprClass = Class.forName ("com.chartboost.sdk.privacy.model.GDPR");

                final Object gdpr = gdprClass
                    .getConstructor (gdprConstantsClass)
                    .newInstance (gdprConstant);

                final Class <?> dataUseConsentInterfaceClass = Class.forName ("com.chartboost.sdk.privacy.model.DataUseConsent");

                final Method   method  = chartboostClass.getMethod  ("addDataUseConsent", Context.class, dataUseConsentInterfaceClass);
                final Activity context = AdSystem.GetInstance ().GetActivity ();

                method.invoke (null, context, gdpr);
            }
            catch (final Exception exception)
            {
                exception.printStackTrace ();

                throw new RuntimeException ("AdSystem: AdMob.PassGDPRConsentToMediationProviders: " +
                "Exception while accessing Chartboost API via reflection. Probably API has changed.", exception);
            }
        }

        // ### DT Exchange
        try
        {
            inneractiveClass = InneractiveAdManager.class;
        }
        catch (final Exception exception)
        {
        }
        if (inneractiveClass != null)
        {
            try
            {
                // setGdprConsent receives the plain personalized flag; the value is recorded only
                // after this call returns.
                inneractiveClass.getMethod ("setGdprConsent", boolean.class).invoke (null, consent);

                // Recorded only after the call succeeds. WriteGDPRConsentStatusToJson reports this
                // provider, DraraTix and Unity Ads from this map, as UNKNOWN until a value has been
                // passed.
                this.gdprConsentStatuses.put (EMediatedProviders.DT_EXCHANGE, consent);
            }
            catch (final Exception exception)
            {
                exception.printStackTrace ();

                throw new RuntimeException ("AdSystem: AdMob.PassGDPRConsentToMediationProviders: " +
                "Exception while accessing DT Exchange API via reflection. Probably API has changed.", exception);
            }
        }

        // ### DraraTix
        try
        {
            draraTixClass = DraraTix.class;     // Yes, direct accessing to the static fields.
            final Object draraTix = DraraTix.INSTANCE;
        }
        catch (final Exception exception)
        {

        }
        if (draraTixClass != null)
        {
            try
            {
                // The direct read and the reflective read both use the same static INSTANCE field.
                // setHasUserConsent is invoked on it with the flag boxed to match its Boolean
                // parameter.
                final DraraTixAdapterConfiguration instance = DraraTixAdapterConfiguration.INSTANCE;
                final Object o = DraraTixAdapterConfiguration.class.getField("INSTANCE").get(null);
                DraraTixAdapterConfiguration.class.getMethod ("setHasUserConsent", Boolean.class).invoke (o, consent);
                
                this.gdprConsentStatuses.put (EMediatedProviders.DRARATIX, consent);
            }
            catch (final Exception exception)
            {
                exception.printStackTrace ();

                throw new RuntimeException ("AdSystem: AdMob.PassGDPRConsentToMediationProviders: " +
                "Exception while accessing DraraTix API via reflection. Probably API has changed.", exception);
            }
        }

        // ### InMobi
        try
        {
            inMobiClass = InMobiSdk.class; // Yes, this requires "import com.inmobi.sdk.InMobiSdk;".
            InMobiSdk inMobiSdk = InMobiSdk.INSTANCE;
        }
        catch (final Exception exception)
        {
        }
        if (inMobiClass != null)
        {
            try
            {
                // Key names come from InMobi's static fields. "Applies" is written as "1" or "0"
                // from isGDPRApplies and "available" as a boolean. Example: GDPR required and
                // personalized consent give {applies: "1", available: true}, the layout that
                // WriteGDPRConsentStatusToJson reads back.
                final JSONObject consentJson = new JSONObject ();

                final String imGdprConsentGdprApplies  = (String) inMobiClass.getField ("IM_GDPR_CONSENT_GDPR_APPLIES" ).get (null);
                final String imGdprConsentAvailable    = (String) inMobiClass.getField ("IM_GDPR_CONSENT_AVAILABLE"     ).get (null);

                consentJson.put (imGdprConsentGdprApplies, isGDPRApplies ? "1" : "0");
                consentJson.put (imGdprConsentAvailable,   consent);

                InMobiConsent.class.getMethod ("updateGDPRConsent", JSONObject.class).invoke (null, consentJson);
            }
            catch (final Exception exception)
            {
                exception.printStackTrace ();

                throw new RuntimeException ("AdSystem: AdMob.PassGDPRConsentToMediationProviders: " +
                "Exception while accessing InMobi API via reflection. Probably API has changed.", exception);
            }
        }

        // ### Moloco
        try
        {
            // The nested PrivacySettings class is probed by name, so an absent Moloco SDK only
            // leaves molocoClass null.
            molocoClass = Class.forName ("com.moloco.sdk.publisher.privacy.MolocoPrivacy$PrivacySettings");
        }
        catch (final Exception exception)
        {
            // Ignored: Moloco is probably not present in the project dependencies.
        }
        if (molocoClass != null)
        {
            try
            {
                // Builds the settings with the consent flag first and null for the other two
                // Boolean arguments.
                final Object privacySettings = molocoClass.getConstructor (Boolean.class, Boolean.class, Boolean.class).newInstance (consent, null, null);
                final Class <?> moloco = Class.forName ("com.moloco.sdk.publisher.privacy.MolocoPrivacy");
                
                moloco.getMethod ("setPrivacy", molocoClass).invoke (null, privacySettings);

            }
            catch (final Exception exception)
            {
                exception.printStackTrace ();

                throw new RuntimeException ("AdSystem: AdMob.PassGDPRConsentToMediationProviders: " +
                "Exception while accessing Moloco API via reflection. Probably API has changed.", exception);
            }
        }

        // ### Mintegral
        try
        {
            mBridgeClass = MBridgeSDK.class;
        }
        catch (final Exception exception)
        {
            // Ignored: Mintegral is probably not present in the project dependencies.
        }
        if (mBridgeClass != null)
        {
            try
            {
                // Gets the SDK instance from its factory and reads IS_SWITCH_ON or IS_SWITCH_OFF
                // as the int that setConsentStatus expects, together with the activity as context.
                final Object mBridgeSdk = MBridgeSDKFactory.class.getMethod ("getMBridgeSDK").invoke (null);

                final int consentInt
                    = MBridgeConstans.class
                            .getField (consent ? "IS_SWITCH_ON" : "IS_SWITCH_OFF")
                            .getInt (null);

                final Activity context = AdSystem.GetInstance ().GetActivity ();

                mBridgeClass.getMethod ("setConsentStatus", Context.class, int.class)
                            .invoke (mBridgeSdk, context, consentInt);
            }
            catch (final Exception exception)
            {
                exception.printStackTrace ();

                throw new RuntimeException ("AdSystem: AdMob.PassGDPRConsentToMediationProviders: " +
                "Exception while accessing Mintegral API via reflection. Probably API has changed.", exception);
            }
        }

        // ### Unity Ads
        try
        {
            unityAdsClass = UnityAds.class; // Yes, this requires  "import com.unity3d.ads.UnityAds;".
            UnityAds unityAds = UnityAds.INSTANCE;
        }
        catch (final Exception exception)
        {
            // Ignored: Unity Ads is probably not present in the project dependencies.
        }
        if (unityAdsClass != null)
        {
            try
            {
                final Class <?> metaDataClass = MetaData.class;

                // Writes gdpr.consent into a MetaData object bound to the activity. commit applies
                // it, and only after that succeeds is the value recorded for reporting.
                final Object mediationMetaData
                    = metaDataClass
                        .getConstructor (Context.class)
                        .newInstance (AdSystem.GetInstance ().GetActivity ());

                metaDataClass    .getMethod ("set", String.class, Object.class).  invoke (mediationMetaData, "gdpr.consent", consent);
                metaDataClass    .getMethod ("commit").                           invoke (mediationMetaData);

                this.gdprConsentStatuses.put (EMediatedProviders.UNITY_ADS, consent);
            }
            catch (final Exception exception)
            {
                exception.printStackTrace ();

                throw new RuntimeException ("AdSystem: AdMob.PassGDPRConsentToMediationProviders: " +
                "Exception while accessing Unity Ads API via reflection. Probably API has changed.", exception);
            }
        }

        // ### Vungle
        try
        {
            // Vungle's status is read back through getGDPRStatus in WriteGDPRConsentStatusToJson,
            // so nothing is recorded in gdprConsentStatuses for it.
            vungleClass = VunglePrivacySettings.class; // Yes, this requires "import com.vungle.ads.VunglePrivacySettings;".
            VunglePrivacySettings vunglePrivacySettings = VunglePrivacySettings.INSTANCE;
        }
        catch (final Exception exception)
        {
            // Ignored: Vungle is probably not present in the project dependencies.
        }
        if (vungleClass != null)
        {
            try
            {
                vungleClass.getMethod ("setGDPRStatus", boolean.class, String.class).invoke (null, consent, "1.0.0");
            }
            catch (final Exception exception)
            {
                exception.printStackTrace ();

                throw new RuntimeException ("AdSystem: AdMob.PassGDPRConsentToMediationProviders: " +
                "Exception while accessing Vungle API via reflection. Probably API has changed.", exception);
            }
        }
    }

    /**
     * Collects one consent string per SDK into consentJson: YES, NO, UNKNOWN or N_A, plus AdMob's
     * Google ads configuration name. Values come from the SDK's own getter (Chartboost, InMobi,
     * Moloco, Mintegral, Vungle), from gdprConsentStatuses (DT Exchange, DraraTix, Unity Ads) or
     * from a fixed value (AppLovin, Facebook Audience Network, ironSource, Pangle). SDKs that
     * aren't found get no entry, except Facebook Audience Network and ironSource, which are
     * written unconditionally.
     */
    private void          WriteGDPRConsentStatusToJson          (@NonNull final JSONObject additionalInfo)
    {
        final String YES                = "YES";
        final String NO                 = "NO";
        final String UNKNOWN            = "UNKNOWN";
        final String NOT_APPLICABLE     = "N_A";

        final String FACEBOOK_AUDIENCE_NETWORK  = "Facebook Audience Network";
        final String CHARTBOOST                 = "Chartboost";
        final String DT_EXCHANGE                = "DT Exchange";
        final String DRARATIX                     = "DraraTix";
        final String INMOBI                     = "InMobi";
        final String MOLOCO                     = "Moloco";
        final String MINTEGRAL                  = "Mintegral";
        final String UNITY_ADS                  = "Unity Ads";
        final String IRONSOURCE                 = "ironSource";
        final String APPLOVIN                   = "AppLovin";
        final String PANGLE                     = "Pangle";
        final String VUNGLE                     = "Vungle";

        // Passed to the outer JSON as a string value.
        final JSONObject consentJson = new JSONObject ();

        // ### AdMob
        Utils.JSONPut (consentJson, "AdMob", AdSystem.GetInstance ().GetPrivacy ().GetGoogleAdsConfiguration ().GetName ());

        // ### AppLovin
        {
        // Only the presence of AppLovin is checked; its consent is reported as not applicable.
        String providerName = APPLOVIN;

        try
        {
            // Reading VERSION only serves as a presence probe for AppLovin; its consent is
            // reported as N_A.
            @NonNull final String version = AppLovinSdk.VERSION;

            Utils.JSONPut (consentJson, providerName, NOT_APPLICABLE);
        }
        catch (final Exception exception)
        {
            // AppLovin is probably not present in the project dependencies.
        }

        }

        // ### Chartboost
        {
        Class <?> chartboostClass  = null;
        String    providerName     = CHARTBOOST;

        try
        {
            chartboostClass = Class.forName ("com.chartboost.sdk.Chartboost");
        }
        catch (final Exception exception)
        {
            // Ignored: Chartboost is probably not present in the project dependencies.
        }

        if (chartboostClass != null)
        {
            final String consent;

            try
            {
                // Reads the stored GDPR consent and maps its string: "1" gives YES, "0" gives NO
                // and any other value UNKNOWN. A null result from getDataUseConsent makes the
                // getConsent invocation throw, so the whole method fails with RuntimeException.
                final Method   getDataUseConsentMethod  = chartboostClass.getMethod  ("getDataUseConsent", Context.class, String.class);
                final Activity context                  = AdSystem.GetInstance ().GetActivity ();
                @Nullable
                final Object gdpr = getDataUseConsentMethod.invoke (null, context, "gdpr");
                final Class <?> gdprClass = Class.forName ("com.chartboost.sdk.privacy.model.GDPR");
                final String s = (String) gdprClass.getMethod ("getConsent").invoke (gdpr);

                consent = s.equals ("1") ? YES : s.equals ("0") ? NO : UNKNOWN;
            }
            catch (final Exception exception)
            {
                exception.printStackTrace ();

                throw new RuntimeException ("AdSystem: AdMob.PassGDPRConsentToMediationProviders: " +
                "Exception while accessing Chartboost API via reflection. Probably API has changed.", exception);
            }

            Utils.JSONPut (consentJson, providerName, consent);
        }

        }

        // ### DT Exchange
        {
        String providerName = DT_EXCHANGE;
        Class <?> iaadClass  = null;

        try
        {
            iaadClass = InneractiveAdManager.class;
        }
        catch (final Exception exception)
        {
            // Ignored: DT Exchange is probably not present in the project dependencies.
        }

        if (iaadClass != null)
        {
            final Boolean consent = this.gdprConsentStatuses.get (EMediatedProviders.DT_EXCHANGE);

            // Nested ternary: a missing entry gives UNKNOWN, true gives YES and false gives NO.
            // The Unity Ads block below uses the same mapping.
            Utils.JSONPut (consentJson, providerName, consent != null ? consent ? YES : NO : UNKNOWN);
        }

        }

        // ### Facebook Audience Network
        {
        String    providerName     = FACEBOOK_AUDIENCE_NETWORK;

        try
        {
            // Written with no presence check, so this entry appears even without Facebook Audience
            // Network on the classpath.
            Utils.JSONPut (consentJson, providerName, NOT_APPLICABLE);
        }
        catch (final Exception exception)
        {
        }

        }
        // ### DraraTix
        {
        String providerName = DRARATIX;
        Class <?> draraTixClass  = null;
        try
        {
            draraTixClass = DraraTix.class;
            final Object draraTix = DraraTix.INSTANCE;
        }
        catch (final Exception exception)
        {
            // Ignored: DraraTix is probably not present in the project dependencies.
        }
        if (draraTixClass != null)
        {
            final Boolean consent = this.gdprConsentStatuses.get (EMediatedProviders.DRARATIX);

            Utils.JSONPut (consentJson, providerName, consent != null ? consent ? YES : NO : UNKNOWN);
        }

        }

        // ### InMobi
        {
        Class <?> inMobiClass  = null;

        String    providerName = INMOBI;

        try
        {
            inMobiClass = InMobiSdk.class;
            InMobiSdk inMobiSdk = InMobiSdk.INSTANCE;
        }
        catch (final Exception exception)
        {
        }

        if (inMobiClass != null)
        {
            // Needs both IM_GDPR_CONSENT_GDPR_APPLIES and IM_GDPR_CONSENT_AVAILABLE:
            // "0" means not applicable, "1" means the user's choice is used, anything else is unknown.

            String consent;

            try
            {
                // getConsentObj is not public, so it is looked up with getDeclaredMethod and
                // opened with setAccessible before the static invoke.
                final Method    getConsentObjMethod     = InMobiConsent.class.getDeclaredMethod ("getConsentObj");
                getConsentObjMethod.setAccessible (true);

                @Nullable
                final JSONObject consentObj
                = (JSONObject) getConsentObjMethod.invoke (null);

                if (consentObj != null)
                {
                    final String imGdprConsentGdprApplies  = (String) inMobiClass.getField ("IM_GDPR_CONSENT_GDPR_APPLIES" ).get (null);
                    final String imGdprConsentAvailable    = (String) inMobiClass.getField ("IM_GDPR_CONSENT_AVAILABLE"     ).get (null);

                    final String  gdprAppliesValueStr = consentObj.has (imGdprConsentGdprApplies) &&
                                                        consentObj.has (imGdprConsentAvailable)
                                                            ? consentObj.getString  (imGdprConsentGdprApplies)      : "";

                    final boolean userChoice          = consentObj.has (imGdprConsentGdprApplies) &&
                                                        consentObj.has (imGdprConsentAvailable)
                                                            ? consentObj.getBoolean (imGdprConsentAvailable  )      : false;

                    // Example: {applies: "1", available: false} gives NO. A consent object missing
                    // either key yields an empty string and so UNKNOWN.
                    consent   =      gdprAppliesValueStr.equals ("0") ? NOT_APPLICABLE :
                                    (gdprAppliesValueStr.equals ("1") ? (userChoice ? YES : NO) :
                                                                        UNKNOWN);
                }
                else
                {
                    consent   = UNKNOWN;
                }
            }
            catch (final Exception exception)
            {
                exception.printStackTrace ();

                throw new RuntimeException ("AdSystem: AdMob.PassGDPRConsentToMediationProviders: " +
                "Exception while accessing InMobi API via reflection. Probably API has changed.", exception);
            }

            Utils.JSONPut (consentJson, providerName, consent);
        }

        }

        // ### Moloco
        {
        Class <?> molocoClass  = null;

        String    providerName = MOLOCO;

        try
        {
            molocoClass = Class.forName ("com.moloco.sdk.publisher.privacy.MolocoPrivacy");
        }
        catch (final Exception exception)
        {
            // Ignored: Moloco is probably not present in the project dependencies.
        }

        if (molocoClass != null)
        {
            final String consent;

            try
            {
                // Reads the singleton from the static INSTANCE field and then its privacy
                // settings' isUserConsent flag, so only YES or NO can result.
                final Object moloco = molocoClass.getField ("INSTANCE").get (null);
                final Object privacySettings = molocoClass.getMethod ("getPrivacySettings").invoke (moloco);
                final boolean isUserConsent = (boolean) privacySettings.getClass ().getMethod ("isUserConsent").invoke (privacySettings);

                consent = isUserConsent ? YES : NO;

            }
            catch (final Exception exception)
            {
                exception.printStackTrace ();

                throw new RuntimeException ("AdSystem: AdMob.WriteGDPRConsentStatusToJson: "       +
                "Exception while accessing Moloco API via reflection. Probably API has changed.", exception);
            }

            Utils.JSONPut (consentJson, providerName, consent);
        }

        }

        // ### Mintegral
        {
        Class <?> mBridgeClass  = null;

        String    providerName = MINTEGRAL;

        try
        {
            mBridgeClass = MBridgeSDK.class;
        }
        catch (final Exception exception)
        {
            // Ignored: Mintegral is probably not present in the project dependencies.
        }

        if (mBridgeClass != null)
        {
            final String consent;

            try
            {
                final Object mBridgeSdk = MBridgeSDKFactory.class.getMethod ("getMBridgeSDK").invoke (null);

                @Nullable
                final Activity context  = AdSystem.GetInstance ().GetActivity ();

                // The consent status is read as a boolean from the SDK instance with the activity
                // as context and mapped to YES or NO.
                final boolean isUserConsent = (boolean) mBridgeClass.getMethod ("getConsentStatus", Context.class).invoke (mBridgeSdk, context);

                consent = (isUserConsent ? YES : NO);

            }
            catch (final Exception exception)
            {
                exception.printStackTrace ();

                throw new RuntimeException ("AdSystem: AdMob.PassGDPRConsentToMediationProviders: "       +
                "Exception while accessing Mintegral API via reflection. Probably API has changed.", exception);
            }

            Utils.JSONPut (consentJson, providerName, consent);
        }

        }

        // ### Vungle
        {
        String    providerName = VUNGLE;

        Class <?> vungleClass  = null;
        String    consent;

        try
        {
            vungleClass = VunglePrivacySettings.class; // Yes, this requires "import com.vungle.ads.VunglePrivacySettings;".
            VunglePrivacySettings vunglePrivacySettings = VunglePrivacySettings.INSTANCE;
        }
        catch (final Exception exception)
        {
            // Ignored: Vungle is probably not present in the project dependencies.
        }

        if (vungleClass != null)
        {
            try
            {
                // Written as returned, so this entry can hold the SDK's own status string rather
                // than YES, NO, UNKNOWN or N_A. A failure gives UNKNOWN instead of throwing.
                consent = (String) vungleClass.getMethod ("getGDPRStatus").invoke (null);
            }
            catch (final Exception exception)
            {
                exception.printStackTrace();

                consent = UNKNOWN;
            }

            Utils.JSONPut (consentJson, providerName, consent);
        }

        }

        // ### UnityAds
        {   
        String    providerName = UNITY_ADS;

        Class <?> unityAdsClass  = null;
        String    consent;


        try
        {
            unityAdsClass   = UnityAds.class; // Yes, this requires  "import com.unity3d.ads.UnityAds;".
            UnityAds unityAds = UnityAds.INSTANCE;
        }
        catch (final Exception exception)
        {
            // Ignored: Unity Ads is probably not present in the project dependencies.
        }
        if (unityAdsClass != null)
        {
            // A value is present only after PassGDPRConsentToMediationProviders committed the
            // Unity Ads metadata.
            final Boolean c = this.gdprConsentStatuses    .get (EMediatedProviders.UNITY_ADS);
            consent = (c != null)
                        ? (c ? YES                      : NO)
                        : UNKNOWN;

            
            Utils.JSONPut (consentJson, providerName, consent);
        }

        }

        // ### ironSource
        {
        String providerName = IRONSOURCE;

        try
        {
            // Written unconditionally as N_A, with no presence check for ironSource.
            Utils.JSONPut (consentJson, providerName, NOT_APPLICABLE);
        }
        catch (final Exception exception)
        {
        }

        }

        // ### Pangle
        {
        Class <?> pangleClass   = null;

        try
        {
            pangleClass = PAGConfig.class;  // Yes, this requires "import com.bytedance.sdk.openadsdk.api.init.PAGConfig;".
        }
        catch (final Exception exception)
        {
            // Ignored: Pangle is probably not present in the project dependencies.
        }

        if (pangleClass != null)
        {
            // Pangle's presence is detected through PAGConfig, but its consent is always reported
            // as UNKNOWN.
            final String consent = UNKNOWN;

            Utils.JSONPut (consentJson, PANGLE, consent);
        }

        }

        Utils.JSONPut (additionalInfo, "GDPR consent status", consentJson.toString ());
    }

    // </GDPR Consent>

    // <Versions>

    private void WriteMediatedProvidersVersionsToJson (@NonNull final JSONObject additionalInfo)
    {
        // Each table row is read only when both the SDK class and its AdMob adapter class load. A
        // non-empty field name is read as a static field; otherwise a non-empty method name is
        // called as a static no-argument method. Example: the AppLovin row reads VERSION from
        // com.applovin.sdk.AppLovinSdk, while the Chartboost row, with an empty field name, calls
        // getSDKVersion.
        final JSONObject versions = new JSONObject ();

        // A plain row holder for the table below; the field name and the method name are each
        // either set or left empty.
        class ProviderInfo
        {
            public String providerName;
            public String adapterClassName;
            public String versionClassName;
            public String versionFieldName;
            public String versionMethodName;

            public ProviderInfo (final String providerName,
                                        final String adapterClassName,
                                        final String versionClassName,
                                        final String versionFieldName,
                                        final String versionMethodName)
            {
                this.providerName       = providerName;
                this.adapterClassName   = adapterClassName;
                this.versionClassName   = versionClassName;
                this.versionFieldName   = versionFieldName;
                this.versionMethodName  = versionMethodName;
            }
        };

        // A version is written only if both the provider SDK and its AdMob adapter are present.
        final List <ProviderInfo> tableOfProviders = new ArrayList <> ();

        tableOfProviders.add (new ProviderInfo ("AppLovin",                             "com.google.ads.mediation.applovin.AppLovinMediationAdapter", "com.applovin.sdk.AppLovinSdk",                  "VERSION",           ""));
        tableOfProviders.add (new ProviderInfo ("Chartboost",                           "com.google.ads.mediation.chartboost.ChartboostMediationAdapter", "com.chartboost.sdk.Chartboost",              "",                     "getSDKVersion"));
        tableOfProviders.add (new ProviderInfo ("DT Exchange",                          "com.google.ads.mediation.fyber.FyberMediationAdapter", "com.fyber.inneractive.sdk.external.InneractiveAdManager",           "",                     "getVersion"));
        tableOfProviders.add (new ProviderInfo ("Facebook Audience Network",            "com.google.ads.mediation.facebook.FacebookMediationAdapter", "com.facebook.ads.BuildConfig",                 "VERSION_NAME",         ""));
        tableOfProviders.add (new ProviderInfo ("DraraTix",                               "com.draratix.android.DraraTixAdapterConfiguration", "com.draratix.android.BuildConfig",                  "DRARATIX_VERSION",       ""));
        tableOfProviders.add (new ProviderInfo ("InMobi",                               "com.google.ads.mediation.inmobi.InMobiMediationAdapter", "com.inmobi.sdk.InMobiSdk",                     "",                     "getVersion"));
        tableOfProviders.add (new ProviderInfo ("ironSource",                           "com.google.ads.mediation.ironsource.IronSourceMediationAdapter", "com.ironsource.mediationsdk.config.VersionInfo", "VERSION", ""));
        tableOfProviders.add (new ProviderInfo ("Moloco",                               "com.google.ads.mediation.moloco.MolocoMediationAdapter", "com.moloco.sdk.BuildConfig",                     "SDK_VERSION_NAME",     ""));
        tableOfProviders.add (new ProviderInfo ("Mintegral",                            "com.google.ads.mediation.mintegral.MintegralMediationAdapter", "com.mbridge.msdk.out.MBConfiguration",          "SDK_VERSION",          ""));
        tableOfProviders.add (new ProviderInfo ("Pangle",                               "com.google.ads.mediation.pangle.PangleMediationAdapter", "com.bytedance.sdk.openadsdk.api.init.PAGSdk",      "",                     "getSDKVersion"));
        tableOfProviders.add (new ProviderInfo ("Unity Ads",                            "com.google.ads.mediation.unity.UnityMediationAdapter", "com.unity3d.ads.BuildConfig",                      "VERSION_NAME",           ""));
        tableOfProviders.add (new ProviderInfo ("Vungle",                               "com.google.ads.mediation.vungle.VungleMediationAdapter", "com.vungle.ads.BuildConfig",                      "VERSION_NAME",           ""));

        for (final ProviderInfo providerInfo : tableOfProviders)
        {
            String version          = null;
            Class <?> providerClass = null;
            Class <?> adapterClass  = null;

            try
            {
                providerClass = Class.forName (providerInfo.versionClassName);
                // If the SDK class fails to load, the exception jumps to the catch before the
                // adapter is tried; a missing class on either side skips the row.
                adapterClass  = Class.forName (providerInfo.adapterClassName);
            }
            catch (final Exception exception)
            {
                // Ignored: provider or adapter isn't present in the project dependencies.
            }

            if ((providerClass == null) || (adapterClass == null))
            {
                continue;
            }

            try
            {
                if (!providerInfo.versionFieldName.isEmpty ())
                {
                    final Field field = providerClass.getField (providerInfo.versionFieldName);

                    // A field or return value that isn't a String throws ClassCastException, which
                    // is printed and skips only this row.
                    version = (String) field.get (null);
                }
                else if (!providerInfo.versionMethodName.isEmpty ())
                {
                    final Method    method  = providerClass.getMethod (providerInfo.versionMethodName);

                    version = (String) method.invoke (null);
                }

                // A null version leaves the row out of the JSON instead of writing null.
                if (version != null)
                {
                    Utils.JSONPut (versions, providerInfo.providerName, version);
                }
            }
            catch (final Exception exception)
            {
                // Ignored: the version field or method isn't accessible.
                exception.printStackTrace ();
            }
        }

        Utils.JSONPut (additionalInfo, "Mediated providers' versions", versions.toString ());
    }
    /**
     * Reads one static version field per adapter BuildConfig class. A row whose class is absent is
     * skipped, and a failing field read is printed and skipped without stopping the loop.
     */
    private void WriteMediationAdaptersVersionsToJson     (@NonNull final JSONObject additionalInfo)
    {
        final JSONObject versions = new JSONObject ();

        class AdapterInfo
        {
            public String providerName;
            public String versionClassName;
            public String versionFieldName;

            public AdapterInfo (final String   providerName,
                                final String   versionClassName,
                                final String   versionFieldName)
            {
                this.providerName       = providerName;
                this.versionClassName   = versionClassName;
                this.versionFieldName   = versionFieldName;
            }
        };
        final List <AdapterInfo> tableOfProviders = new ArrayList <> ();

        tableOfProviders.add (new AdapterInfo ("AppLovin",                             "com.applovin.mediation.BuildConfig",                 "ADAPTER_VERSION"));
        tableOfProviders.add (new AdapterInfo ("Chartboost",                           "com.google.ads.mediation.chartboost.BuildConfig",    "ADAPTER_VERSION"));
        tableOfProviders.add (new AdapterInfo ("DT Exchange",                          "com.google.ads.mediation.fyber.BuildConfig",         "ADAPTER_VERSION"));
        tableOfProviders.add (new AdapterInfo ("Facebook Audience Network",            "com.google.ads.mediation.facebook.BuildConfig",      "ADAPTER_VERSION"));
        tableOfProviders.add (new AdapterInfo ("DraraTix",                               "com.draratix.android.admobadapter.BuildConfig",           "DRARATIX_ADMOB_VERSION"));
        tableOfProviders.add (new AdapterInfo ("InMobi",                               "com.google.ads.mediation.inmobi.BuildConfig",        "ADAPTER_VERSION"));
        tableOfProviders.add (new AdapterInfo ("ironSource",                           "com.google.ads.mediation.ironsource.BuildConfig",    "ADAPTER_VERSION"));
        tableOfProviders.add (new AdapterInfo ("Moloco",                               "com.google.ads.mediation.moloco.BuildConfig",        "ADAPTER_VERSION"));
        tableOfProviders.add (new AdapterInfo ("Mintegral",                            "com.google.ads.mediation.mintegral.BuildConfig",     "ADAPTER_VERSION"));
        tableOfProviders.add (new AdapterInfo ("Pangle",                               "com.google.ads.mediation.pangle.BuildConfig",        "ADAPTER_VERSION"));
        tableOfProviders.add (new AdapterInfo ("Unity Ads",                            "com.google.ads.mediation.unity.BuildConfig",         "ADAPTER_VERSION"));
        tableOfProviders.add (new AdapterInfo ("Vungle",                               "com.vungle.mediation.BuildConfig",                   "ADAPTER_VERSION"));

        for (final AdapterInfo providerInfo : tableOfProviders)
        {
            Class <?> providerClass = null;

            try
            {
                providerClass = Class.forName (providerInfo.versionClassName);
            }
            catch (final Exception exception)
            {
                // Ignored: adapter isn't present in the project dependencies.
            }

            if (providerClass == null)
            {
                continue;
            }

            try
            {
                final Field field = providerClass.getField (providerInfo.versionFieldName);

                final String version = (String) field.get (null);

                Utils.JSONPut (versions, providerInfo.providerName, version);
            }
            catch (final Exception exception)
            {
                // Ignored: the version field isn't accessible.
                exception.printStackTrace ();
            }
        }

        Utils.JSONPut (additionalInfo, "Mediation adapters' versions", versions.toString ());
    }

    // </Versions>


    private void          RefreshTestModeStatus                 ()
    {
        // Clears the test device list first, so leaving test mode or disabling test ads removes an
        // ID passed earlier. The computed ID is sent only in test mode with ADMOB_ENABLE_TEST_ADS
        // equal to 1.
        PassTestDeviceIdToAdMob (null);

        if (AdSystem.GetInstance ().IsTestMode ())
        {
            // containsKey guards the unboxing, since a missing key would make get return null.
            if (this.parameters.containsKey (Parameters.EKey.ADMOB_ENABLE_TEST_ADS) &&
                ((Integer) this.parameters.get (Parameters.EKey.ADMOB_ENABLE_TEST_ADS)) == 1)
            {
                CalcTestDeviceId ();

                PassTestDeviceIdToAdMob (this.testDeviceId);
            }
            else
            {   
                this.testDeviceId   = null;
            }
        }
        else
        {
            this.testDeviceId   = null;
        }
    }

    /**
     * Takes the MD5 digest of the platform's ANDROID_ID, rendered by Utils.AsHex and upper-cased.
     * Any failure, such as a null ANDROID_ID making getBytes throw, leaves testDeviceId null, and
     * RefreshTestModeStatus then passes null.
     */
    private void CalcTestDeviceId ()
    {
        final String deviceIdRaw =
            Settings.Secure.getString (GetAdSystem ().GetActivity ().getContentResolver (), Settings.Secure.ANDROID_ID);

        String deviceId = null;
        try
        {
            MessageDigest md = MessageDigest.getInstance ("MD5");
            byte[] md5Bytes  = md.digest (deviceIdRaw.getBytes ());
            deviceId  = Utils.AsHex (md5Bytes);
            deviceId  = deviceId.toUpperCase ();
        }
        catch (final Exception exception)
        {
        }

        this.testDeviceId   = deviceId;
    }
    /**
     * Installs a new request configuration whose builder sets nothing but the test device IDs: a
     * one-element list, or null when no ID is given.
     */
    private void PassTestDeviceIdToAdMob (final String testDeviceId)
    {
        final List <String> deviceIdsList
            = testDeviceId != null
                ? Arrays.asList (testDeviceId)
                : null;

        final RequestConfiguration requestConfiguration =
            new RequestConfiguration.Builder ()
                .setTestDeviceIds (deviceIdsList)
                .build ();

        MobileAds.setRequestConfiguration (requestConfiguration);
    }

    /**
     * Maps a full adapter class name to an upper-case provider name. It keeps the text after the
     * last dot, maps MobileAds and AdMobAdapter to AdMob, then deletes "Adapter" and "Mediation".
     * Example: com.google.ads.mediation.applovin.AppLovinMediationAdapter gives
     * AppLovinMediationAdapter, then AppLovin, then APPLOVIN. A null input returns null.
     */
    private @Nullable String ExtractProviderNameFromAdapter (@Nullable final String fullAdapterClass)
    {
        if (fullAdapterClass == null)
        {
            return null;
        }

        final String        adapterDelimiter    = ".";
        final int           delimiterBeginPos   = fullAdapterClass.lastIndexOf (adapterDelimiter);
        // The whole string is kept when there is no dot or the dot is the last character. Example:
        // "abc." has its dot at index 3 and length 4, which is below 5, so "abc." is kept as is.
        final String        adapterClass        = ((delimiterBeginPos < 0) || (fullAdapterClass.length () < (delimiterBeginPos + 2)))
                                                        ? fullAdapterClass
                                                        : fullAdapterClass.substring (delimiterBeginPos + adapterDelimiter.length ());

        // Names that stand for AdMob itself.
        final String [ ]    adaptersThatAreTheSame
        = new String [ ]
        {
            "MobileAds",
            "AdMobAdapter"
        };

        String adapterClassProcessed            = adapterClass;

        for (int i = 0; i < adaptersThatAreTheSame.length; ++i)
        {
            if (adapterClass.equals (adaptersThatAreTheSame [i]))
            {
                adapterClassProcessed = "AdMob";

                break;
            }
        }

        // replace removes every occurrence anywhere in the name, not only a suffix, and the result
        // is upper-cased, so "AdMob" becomes ADMOB.
        final String    provider                = adapterClassProcessed.replace ("Adapter", "").replace ("Mediation", "");

        return provider.toUpperCase ();
    }

    // </Methods>

// ----------------------------------------------------------------------------

// <Factory>

@Keep public static class Factory implements Provider.Factory
{

// <Provider.Factory> ----------------------------------------------------------------------------

                        @Override @Keep public Provider    Build   (@NonNull final Map <Integer, Object> parameters, final int version)                    { return new AdMob (parameters);              }

// </Provider.Factory> ---------------------------------------------------------------------------


}

// </Factory>

// ----------------------------------------------------------------------------

}// </AdMob>

// ----------------------------------------------------------------------------
