/*
 * Defines the integer identifiers shared by the ad system's configuration: a provider enumeration,
 * log levels, single-bit module flags and the parameter key constants. Provider keys are built by
 * shifting the provider's numeric value left by eight bits and adding a small offset. Offset 0 is
 * that provider's flags key, and offsets 1 and up are its settings, so each provider owns a block
 * of 256 keys. The named modules from ADVERTISERS to VIDEO each use a different bit, so they can
 * be OR-ed into masks and walked in order with First, Next and Last.
 */
package com.obvovel.adsystem;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class Parameters 
{
    /// EProviders
    @Keep
    public static int GetParamsKeyBaseForProvider(@NonNull EProviders provider)
    {
        return GetParamsKeyBaseForProvider(provider.asInt());
    }
    /**
     * Shifting by eight leaves the low eight bits free for per-provider offsets; VUNGLE (9) gets
     * base 2304 and its block ends at 2559.
     */
    @Keep
    public static int GetParamsKeyBaseForProvider(int provider)
    {
        return provider << 8;
    }
    @Keep
    public enum EProviders
    {
        UNKNOWN(0),
        ADJUST(1),
        ADMOB(2),
        AMAZON(3),
        APPLOVIN(4),
        APPLOVIN_MAX(5),
        FEISHU(6),
        OBVOVEL(7),
        TAKU(8),
        VUNGLE(9);

        /**
         * Values are explicit rather than taken from declaration order, so reordering constants
         * does not change what asInt returns or the key bases computed from it.
         */
        private final int value;
        private EProviders(int value)
        {
            this.value = value;
        }
        @Keep
        public int asInt()
        {
            return value;
        }
        /**
         * Scans values() in declaration order; a number with no match, such as 42, returns UNKNOWN
         * rather than null.
         */
        @Keep
        public static EProviders fromInt(int value)
        {
            for (EProviders enumItem : EProviders.values())
            {
                if (enumItem.asInt() == value)
                {
                    return enumItem;
                }
            }

            return UNKNOWN;
        }
        /**
         * Returns a fixed display label for each declared constant.
         */
        @Keep
        @NonNull
        public String GetName()
        {
            switch (this)
            {
                case UNKNOWN :
                    return "Unknown";
                case ADJUST :
                    return "Adjust";
                case ADMOB :
                    return "AdMob";
                case AMAZON :
                    return "Amazon";
                case APPLOVIN :
                    return "AppLovin";
                case APPLOVIN_MAX :
                    return "AppLovinMAX";
                case FEISHU :
                    return "Feishu";
                case OBVOVEL :
                    return "Obvovel";
                case TAKU :
                    return "Taku";
                case VUNGLE :
                    return "Vungle";
                default :
                    return "None";
            }
        }
    }

    /** Log level for the AdSystem. */
    @Keep
    public enum ELogLevels
    {
        /**
         * Values rise from NONE (0) to ALL (3) and are read through asInt; unlike EProviders, no
         * lookup from int back to a constant is provided.
         */
        NONE(0),
        BASIC(1),
        DETAILED(2),
        ALL(3);

        private final int value;
        private ELogLevels(int value)
        {
            this.value = value;
        }
        @Keep
        public int asInt()
        {
            return value;
        }
    }

    /**
     * Uses plain int constants instead of an enum so modules combine as bit masks; for example
     * BANNERS | VIDEO = 2 | 16384 = 16386.
     */
    @Keep
    public static class EModule
    {
        /**
         * FIRST aliases ADVERTISERS and LAST aliases VIDEO, so stepping from First with Next until
         * passing Last visits the 15 single-bit modules in order.
         */
        public static final int FIRST = 1;
        public static final int ADVERTISERS = 1 << 0;
        public static final int BANNERS = 1 << 1;
        public static final int COMMUNICATOR = 1 << 2;
        public static final int DLC = 1 << 3;
        public static final int EVENTS = 1 << 4;
        @Keep
        public static final int FRIENDS = 1 << 5;
        @Keep
        public static final int INTERSTITIALS = 1 << 6;
        @Keep
        public static final int OBVOVEL_INTERSTITIAL = 1 << 7;
        @Keep
        public static final int OBVOVEL_OFFERWALL = 1 << 8;
        public static final int OFFERS = 1 << 9;
        public static final int OFFERWALLS = 1 << 10;
        @Keep
        public static final int POINTS = 1 << 11;
        public static final int PRIVACY = 1 << 12;
        @Keep
        public static final int SAVES = 1 << 13;
        public static final int VIDEO = 1 << 14;
        public static final int LAST = 1 << 14;
        /**
         * NONE is the empty mask; ANY is -1, which has all 32 bits set in two's complement, so
         * AND-ing any module with it keeps that module's bit.
         */
        @Keep
        public static final int NONE = 0;
        @Keep
        public static final int ANY = -1;

        @Keep
        public static int First()
        {
            return FIRST;
        }
        @Keep
        public static int Last()
        {
            return LAST;
        }
        /**
         * Moves to the next bit; after LAST it yields 1 << 15 = 32768, which GetName reports as
         * Unknown, so loops must stop at Last themselves.
         */
        @Keep
        public static int Next(int module)
        {
            return module << 1;
        }
        /**
         * Matches exact values only: a combined mask such as ADVERTISERS | BANNERS = 3 falls
         * through to "Unknown", while NONE and ANY have their own labels.
         */
        @Keep
        @NonNull
        public static String GetName(int module)
        {
            switch (module)
            {
                case EModule.NONE :
                    return "None";
                case EModule.ADVERTISERS :
                    return "Advertisers";
                case EModule.BANNERS :
                    return "Banners";
                case EModule.COMMUNICATOR :
                    return "Communicator";
                case EModule.DLC :
                    return "DLC";
                case EModule.EVENTS :
                    return "Events";
                case EModule.FRIENDS :
                    return "Friends";
                case EModule.INTERSTITIALS :
                    return "Interstitials";
                case EModule.OBVOVEL_INTERSTITIAL :
                    return "Obvovel Interstitial";
                case EModule.OBVOVEL_OFFERWALL :
                    return "Obvovel Offerwall";
                case EModule.OFFERS :
                    return "Offers";
                case EModule.OFFERWALLS :
                    return "Offerwalls";
                case EModule.POINTS :
                    return "Points";
                case EModule.PRIVACY :
                    return "Privacy";
                case EModule.SAVES :
                    return "Saves";
                case EModule.VIDEO :
                    return "Video";
                case EModule.ANY :
                    return "Any";
                default :
                    return "Unknown";
            }
        }

    }

    /**
     * Flat int keys. Module settings start at fixed bases and use consecutive offsets, and
     * provider settings use the 256-key block of their provider. ADSYSTEM_LOG_LEVEL is 1 << 17 =
     * 131072, which lies above every other key defined here.
     */
    @Keep
    public static class EKey
    {
        // General
        @Keep
        public static final int COMMUNICATOR_APP_ID = 66048;
        /**
         * The next keys are consecutive offsets from the app id key, so inserting a key between
         * them would shift every later number.
         */
        public static final int COMMUNICATOR_SECRET_KEY = COMMUNICATOR_APP_ID + 1;
        public static final int COMMUNICATOR_LANGUAGE = COMMUNICATOR_APP_ID + 2;
        public static final int COMMUNICATOR_RETRY_COUNT = COMMUNICATOR_APP_ID + 3;

        /**
         * Base of the DLC keys; the maximum version and files path follow at +1 and +2.
         */
        @Keep
        public static final int DLC_MIN_VERSION = 66304;
        @Keep
        public static final int DLC_MAX_VERSION = DLC_MIN_VERSION + 1;
        @Keep
        public static final int DLC_FILES_PATH = DLC_MIN_VERSION + 2;

        @Keep
        public static final int NORDCURRENTINTERSTITIALS_LANGUAGES = 67328;

        @Keep
        public static final int NORDCURRENTOFFERWALL_MARKET_ID = 67584;

        @Keep
        public static final int PRIVACY_IS_CHINA_BUILD = 68608;

        @Keep
        public static final int VIDEO_AUTOMATIC_LOADING = 69120;
        @Keep
        public static final int VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS = VIDEO_AUTOMATIC_LOADING + 1;

        // Providers - General
        public static final int ADSYSTEM_LOG_LEVEL = 1 << 17;

        // Providers - Adjust
        public static final int ADJUST_FLAGS = EProviders.ADJUST.asInt() << 8;
        /**
         * ADJUST_FLAGS above is offset 0 of the block, computed with the same shift as
         * GetParamsKeyBaseForProvider; the settings follow at 256 + 1 = 257 through 256 + 4 = 260.
         */
        public static final int ADJUST_APP_TOKEN = GetParamsKeyBaseForProvider(EProviders.ADJUST) + 1;
        public static final int ADJUST_APP_SECRET = GetParamsKeyBaseForProvider(EProviders.ADJUST) + 2;
        public static final int ADJUST_USE_SANDBOX_ENVIRONMENT = GetParamsKeyBaseForProvider(EProviders.ADJUST) + 3;
        public static final int ADJUST_FACEBOOK_APP_ID = GetParamsKeyBaseForProvider(EProviders.ADJUST) + 4;

        // Providers - AdMob
        @Keep
        public static final int ADMOB_FLAGS = EProviders.ADMOB.asInt() << 8;
        @Keep
        public static final int ADMOB_BANNERS_AD_UNIT_ID = GetParamsKeyBaseForProvider(EProviders.ADMOB) + 1;
        @Keep
        public static final int ADMOB_ENABLE_TEST_ADS = GetParamsKeyBaseForProvider(EProviders.ADMOB) + 2;

        // Providers - Amazon
        @Keep
        public static final int AMAZON_FLAGS = EProviders.AMAZON.asInt() << 8;
        @Keep
        public static final int AMAZON_APP_KEY = GetParamsKeyBaseForProvider(EProviders.AMAZON) + 1;

        // Providers - AppLovin
        @Keep
        public static final int APPLOVIN_FLAGS = EProviders.APPLOVIN.asInt() << 8;
        @Keep
        public static final int APPLOVIN_SDK_KEY = GetParamsKeyBaseForProvider(EProviders.APPLOVIN) + 1;

        // Providers - AppLovin MAX
        @Keep
        public static final int APPLOVIN_MAX_FLAGS = EProviders.APPLOVIN_MAX.asInt() << 8;
        /**
         * With value 5 the base is 1280, giving 1281 for the SDK key and 1282 for test ads.
         */
        @Keep
        public static final int APPLOVIN_MAX_SDK_KEY = GetParamsKeyBaseForProvider(EProviders.APPLOVIN_MAX) + 1;
        @Keep
        public static final int APPLOVIN_MAX_ENABLE_TEST_ADS = GetParamsKeyBaseForProvider(EProviders.APPLOVIN_MAX) + 2;

        // Providers - Feishu
        @Keep
        public static final int FEISHU_FLAGS = EProviders.FEISHU.asInt() << 8;
        @Keep
        public static final int FEISHU_APP_ID = GetParamsKeyBaseForProvider(EProviders.FEISHU) + 1;
        @Keep
        public static final int FEISHU_CHANNEL_NAME = GetParamsKeyBaseForProvider(EProviders.FEISHU) + 2;
        @Keep
        public static final int FEISHU_DELAY_INIT = GetParamsKeyBaseForProvider(EProviders.FEISHU) + 3;

        // Providers - Obvovel
        @Keep
        public static final int OBVOVEL_FLAGS = EProviders.OBVOVEL.asInt() << 8;

        // Providers - Taku
        @Keep
        public static final int TAKU_FLAGS = EProviders.TAKU.asInt() << 8;
        /**
         * TAKU is 8, so the flags key is 2048 and the three settings are 2049, 2050 and 2051.
         */
        @Keep
        public static final int TAKU_APP_ID = GetParamsKeyBaseForProvider(EProviders.TAKU) + 1;
        @Keep
        public static final int TAKU_APP_KEY = GetParamsKeyBaseForProvider(EProviders.TAKU) + 2;
        @Keep
        public static final int TAKU_ENABLE_TEST_ADS = GetParamsKeyBaseForProvider(EProviders.TAKU) + 3;

        // Providers - Vungle
        @Keep
        public static final int VUNGLE_FLAGS = EProviders.VUNGLE.asInt() << 8;
        /**
         * VUNGLE is 9, giving 2305 and 2306. OBVOVEL above has only its flags key, 7 << 8 = 1792.
         */
        @Keep
        public static final int VUNGLE_APP_ID = GetParamsKeyBaseForProvider(EProviders.VUNGLE) + 1;
        @Keep
        public static final int VUNGLE_PLACEMENT_ID = GetParamsKeyBaseForProvider(EProviders.VUNGLE) + 2;
    };
}
