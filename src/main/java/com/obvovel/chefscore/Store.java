/*
 * Connects a game's native code to Google Play Billing for one-time in-app products, and uses
 * Google Sign-In before each purchase. Create builds the billing client and connects. When setup
 * succeeds, and on each resume, it queries owned purchases, and every purchased but unacknowledged
 * item is passed to the native VerifyTransaction. AddProductIdentifiers gathers product ids and
 * requests their details. The response fills the products list that Buy searches, and sends prices
 * to native code through GameLoop.RunOnNextTick. Native code then calls OnPurchaseSuccess with a
 * purchase token to consume it. A static counter limits manual reconnection attempts between
 * resumes.
 */
package com.obvovel.chefscore;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleObserver;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.common.collect.ImmutableList;
import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The one instance implements every billing listener interface, so `this` is the callback for each
 * async billing call, and each response lands in the matching override below.
 */
public class Store implements LifecycleObserver, PurchasesUpdatedListener, AcknowledgePurchaseResponseListener, BillingClientStateListener, PurchasesResponseListener, ConsumeResponseListener, ProductDetailsResponseListener {

    private final String TAG = "Store_V5_Android";
    protected GearActivity activity = null;

    /**
     * Replaced by the constructor argument. The store and sandbox address getters append it as the
     * id query parameter.
     */
    private String PACKAGE_NAME = "com.obvovel";

    /**
     * Stays null until Create runs. Only isReady checks for null, so Create must run before
     * OnResume, Buy, AddProductIdentifiers or OnPurchaseSuccess.
     */
    BillingClient billingClient = null;

    private GoogleSignInClient signInClient;
    /**
     * Request code sent with the sign-in intent in Buy. onActivityResult here does nothing with
     * any result.
     */
    private static final int GOOGLE_SIGN_IN_RESPONSE = 14475;

    /**
     * Every product id ever passed to AddProductIdentifiers, with no duplicates. Each details
     * query asks for the whole set again, not just the new ids.
     */
    ArrayList<String> SKUs = new ArrayList<>();

    /**
     * Each OK details response appends to this list and nothing clears it, so repeated queries can
     * hold the same product more than once.
     */
    List<ProductDetails> products = new ArrayList<>();

    List<Purchase> pendingPurchaseToAcknowledge = new ArrayList<>();

    public Store(GearActivity activity, String packageName) {
        this.activity = activity;
        PACKAGE_NAME = packageName;
    }

    public void Create(Bundle state) {
        // Created before the billing client because Buy needs it to start sign-in.
        signInClient = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN);

        // Pending purchases are enabled for one-time products, so a purchase can arrive in PENDING
        // state. The purchase handlers below forward only PURCHASED ones. Automatic reconnection
        // runs alongside the manual retries in onBillingServiceDisconnected.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this)
                .enableAutoServiceReconnection()
                .build();
        // The result comes back through onBillingSetupFinished, and later drops through
        // onBillingServiceDisconnected.
        billingClient.startConnection(this);
    }

    public void OnStart() {
    }

    public void OnResume() {
        // Gives a fresh budget of 15 manual reconnection attempts after every resume.
        disconnectCount.set(0);
        if (!isReady()) {
            billingClient.startConnection(this);
        } else if (billingClient != null) {
            // When already connected, owned purchases are queried again so any that became
            // PURCHASED since the last query are reported.
            requestUnfinishedTransactions();
        }
    }

    public void OnPause() {
    }

    public void OnStop() {
    }

    public void OnDestroy() {
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }

    /**
     * Static, so every Store instance shares it. Only OnResume resets it.
     */
    private static AtomicInteger disconnectCount = new AtomicInteger(0);

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "class::Billing: Connection lost");
        // Allows at most 15 restarts between resumes. After the 15th drop with no resume in
        // between, later disconnects are only logged.
        if (disconnectCount.get() < 15) {
            billingClient.startConnection(this);
            disconnectCount.getAndIncrement();
        }
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        int billingResponseCode = billingResult.getResponseCode();
        Log.d(TAG, "class::Billing::onBillingSetupFinished: " + billingResponseCode + " " + billingResult.getDebugMessage());
        // Only OK starts the purchase query. Any other setup code is logged and not retried here.
        if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "class::Billing: Connected");
            requestUnfinishedTransactions();
        }
    }

    /**
     * Merges the new ids into SKUs, then builds an INAPP query for the full set. The answer
     * arrives in onProductDetailsResponse. For example, passing {a} and then {b} sends a query for
     * {a} and then one for {a, b}.
     */
    public void AddProductIdentifiers(ArrayList<String> productIds) {

        ArrayList<QueryProductDetailsParams.Product> inapps = new ArrayList<>();

        for (final String productId : productIds) {
            if (!SKUs.contains(productId)) {
                SKUs.add(productId);
            }
        }

        for (String sku : SKUs) {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams
                    .Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build();
            inapps.add(product);
        }

        Log.d(TAG, "class::Billing: requestInAppsData: inapps count: " + inapps.size());


        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(inapps)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
        List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
        List<QueryProductDetailsParams.Product> unfetchedProductList = queryProductDetailsResult.getUnfetchedProductList();

        if (billingResult == null) {
            Log.e(TAG, "class::Billing::onProductDetailsResponse: null BillingResult");
            return;
        }

        final int billingResponseCode = billingResult.getResponseCode();

        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "class::Billing::onProductDetailsResponse: " + getError(billingResponseCode) + " " + debugMessage);

        // Connection-type codes fall through and are logged twice. Item, developer and general
        // errors are logged once. Any code not listed goes to Log.wtf.
        switch (billingResponseCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                Log.e(TAG, "class::Billing::onProductDetailsResponse: NETWORK_ERROR " + billingResponseCode + " " + debugMessage);
                // falls through to the general error log
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "class::Billing::onProductDetailsResponse: " + billingResponseCode + " " + debugMessage);
                break;
            default:
                Log.wtf(TAG, "class::Billing::onProductDetailsResponse: " + billingResponseCode + " " + debugMessage);
                break;
            // For each returned product, schedules UserCancel with its id, its description, its
            // formatted price (held in priceCurrencyCode) and its whole-unit price.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                for (ProductDetails productDetail : productDetailsList) {
                    List<ProductDetails.OneTimePurchaseOfferDetails> oneTimePurchaseOfferDetailsList = Collections.singletonList(productDetail.getOneTimePurchaseOfferDetails());
                    // Converts micros to currency units. For example, 1,990,000 micros gives 1.99,
                    // and the cast below truncates that to 1.
                    double price = ((double) productDetail.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1_000_000);
                    String productId = productDetail.getProductId();
                    String productDescription = productDetail.getDescription();
                    String priceCurrencyCode = oneTimePurchaseOfferDetailsList.get(0).getFormattedPrice();
                    long priceForCountingCents = (long) price;
                    GameLoop.RunOnNextTick(() -> UserCancel(productId, productDescription, priceCurrencyCode, priceForCountingCents));
                }
                Log.i(TAG, "class::Billing::onProductDetailsResponse: " + billingResponseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.OK:

                final ArrayList<NativeProductUpdate> nativeProductUpdates = new ArrayList<>();

                for (ProductDetails productDetails : productDetailsList) {

                    // Stored before the offer and id checks, so a product skipped for native
                    // updates can still be found by Buy.
                    products.add(productDetails);

                    ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
                    if (offer == null) {
                        Log.w(TAG, "class::Billing::onProductDetailsResponse: missing offer details for " + productDetails.getProductId());
                        continue;
                    }

                    String productId = productDetails.getProductId();
                    if (productId == null || productId.isEmpty()) {
                        Log.w(TAG, "class::Billing::onProductDetailsResponse: empty product id");
                        continue;
                    }

                    String productDescription = productDetails.getDescription();
                    String priceCurrencyCode = offer.getPriceCurrencyCode();
                    String formattedPrice = offer.getFormattedPrice();
                    // For example, 2,500,000 micros gives 2.5.
                    double price = offer.getPriceAmountMicros() / 1_000_000d;

                    // Null fields become empty strings so native code never receives null for
                    // them.
                    if (productDescription == null) productDescription = "";
                    if (priceCurrencyCode == null) priceCurrencyCode = "";
                    if (formattedPrice == null) formattedPrice = "";

                    final String description = productDescription;
                    // The long cast drops the fraction toward zero, so 2.5 becomes 2.
                    final long priceInCents = (long) price;
                    final String priceWithCurrency;

                    // For these five codes the store's own formatted string is used. Any other
                    // code is joined to the raw double, so "CHF" with 2,500,000 micros becomes
                    // "CHF 2.5".
                    if (priceCurrencyCode.contentEquals("EUR") || priceCurrencyCode.contentEquals("USD") || priceCurrencyCode.contentEquals("GBP") || priceCurrencyCode.contentEquals("JPY") || priceCurrencyCode.contentEquals("CNY")) {
                        priceWithCurrency = formattedPrice;
                    } else {
                        priceWithCurrency = priceCurrencyCode + " " + price;
                    }

                    // Updates are collected first so all of them go through one scheduled
                    // runnable.
                    nativeProductUpdates.add(new NativeProductUpdate(productId, description, priceWithCurrency, priceInCents));
                }

                // Calls OnProductUpdate once per collected product in list order, then
                // OnProductsUpdate once. The native side gets the end signal even when the list is
                // empty.
                GameLoop.RunOnNextTick(new Runnable() {
                    @Override
                    public void run() {
                        for (NativeProductUpdate nativeProductUpdate : nativeProductUpdates) {
                            OnProductUpdate(nativeProductUpdate.sku, nativeProductUpdate.description, nativeProductUpdate.priceWithCurrency, nativeProductUpdate.priceInCents);
                        }
                        OnProductsUpdate();
                    }
                });

                break;
        }
    }

    /**
     * Immutable holder for the arguments of one OnProductUpdate call, filled in before the call is
     * scheduled.
     */
    public final static class NativeProductUpdate {
        final String sku;
        final String description;
        final String priceWithCurrency;
        final long priceInCents;

        public NativeProductUpdate(String sku, String description, String priceWithCurrency, long priceInCents) {
            this.sku = sku;
            this.description = description;
            this.priceWithCurrency = priceWithCurrency;
            this.priceInCents = priceInCents;
        }
    }

    /**
     * Native methods have no Java body. They bind at run time through JNI to a loaded native
     * library.
     */
    public native void OnProductUpdate(String productId, String description, String price, long priceForCountingCents);

    public native void OnProductsUpdate();

    public native void VerifyTransaction(String receipt, String signature, String transactionId);

    public native void UserCancel(String productId, String description, String price, long priceForCountingCents);

    /**
     * The sign-in activity is started without waiting for it, and the billing flow is launched
     * straight after. Returns false when productId is not in products, which needs an earlier OK
     * details response. Otherwise returns whether the launch itself reported OK. The purchase
     * outcome arrives later in onPurchasesUpdated.
     */
    public boolean Buy(String productId) {

        // Start Google sign-in before starting the purchase.
        Intent signInIntent = signInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, GOOGLE_SIGN_IN_RESPONSE);

        ProductDetails currentProduct = null;

        // The loop keeps going after a match, so the last matching entry in products is used.
        for (ProductDetails productDetails : products) {
            if (productDetails.getProductId().equals(productId)) {
                currentProduct = productDetails;
            }
        }

        if (currentProduct == null) return false;

        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(currentProduct)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams
                .newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);

        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Receives the result of flows started by Buy. Only OK with a non-null list can lead to
     * verification. Cancellation notifies native code, and other codes are only logged.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {

        if (billingResult == null) {
            Log.wtf(TAG, "class::Billing::onPurchasesUpdated: null BillingResult");
            return;
        }

        final int billingResponseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();

        Log.d(TAG, String.format("class::Billing::onPurchasesUpdated: %s %s", billingResponseCode, debugMessage));

        switch (billingResponseCode) {
            case BillingClient.BillingResponseCode.OK:

                // The list is annotated @Nullable, so it can be missing even when the code is OK.
                if (purchases == null) {
                    Log.d(TAG, "class::Billing::onPurchasesUpdated: null purchase list");
                    return;
                }

                for (Purchase purchase : purchases) {
                    final int purchaseState = purchase.getPurchaseState();
                    final String originalJson = purchase.getOriginalJson();

                    // PENDING purchases are skipped here. A later requestUnfinishedTransactions
                    // reports them once they reach PURCHASED.
                    if (purchaseState == Purchase.PurchaseState.PURCHASED) {

                        if (!purchase.isAcknowledged()) {
                            // Only the first product id is used, so a purchase covering several
                            // products is reported under one id.
                            final String productId = purchase.getProducts().get(0);
                            final String purchaseToken = purchase.getPurchaseToken();
                            final String orderId = purchase.getOrderId();
                            // Passes the product id, purchase token and order id into the
                            // parameters named receipt, signature and transactionId, in that
                            // order.
                            VerifyTransaction(productId, purchaseToken, orderId);
                        }
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                // No product is known for a cancelled flow, so empty strings and zero are sent.
                GameLoop.RunOnNextTick(() -> UserCancel("", "", "", 0));
                Log.i(TAG, "class::Billing::onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "class::Billing::onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "class::Billing::onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration." +
                        " If you are just getting started, make sure you have configured the application correctly in the Google Play Console." +
                        " The SKU product ID must match and the APK you are using must be signed with release keys.");
                break;
            default:
                break;
        }
    }

    /**
     * Handles the owned-purchase query started by requestUnfinishedTransactions at setup and
     * resume, with the same filter as onPurchasesUpdated. Consumption does not happen here, so an
     * unconsumed purchase is reported to VerifyTransaction again on every query until
     * OnPurchaseSuccess consumes it.
     */
    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchaseList) {

        Log.d(TAG, "class::Billing::queryPurchasesAsync callback " + getError(billingResult.getResponseCode()));

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchaseList) {

                final int purchaseState = purchase.getPurchaseState();

                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged()) {

                        final String productId = purchase.getProducts().get(0);
                        Log.d(TAG, "class::Billing: queryPurchasesAsync callback Data:" + productId);

                        final String signature = purchase.getPurchaseToken();

                        final String orderId = purchase.getOrderId();

                        VerifyTransaction(productId, signature, orderId);
                    }
                }
            }
        }
    }

    /**
     * Starts an async consume and returns 1 at once, whatever the outcome. The result comes to
     * onConsumeResponse, where failures are only logged. A consumed purchase counts as
     * acknowledged, so later queries no longer report it, and the product can be bought again.
     */
    public int OnPurchaseSuccess(String productId) {

        // The argument is used as the purchase token of the purchase to consume.
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(productId)
                .build();

        billingClient.consumeAsync(consumeParams, this);

        return 1;
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

        final int billingResponseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        Log.d(TAG, "class::Billing: acknowledgePurchase callback " + getError(billingResponseCode) + " msg " + debugMessage);

        // OK and ITEM_ALREADY_OWNED both count as success. Other codes are logged and not retried.
        switch (billingResponseCode) {
            case BillingClient.BillingResponseCode.OK:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                break;
            default:
                Log.d(TAG, "class::Billing: onAcknowledgePurchaseResponse: " + billingResponseCode + " " + debugMessage);
                break;
        }
    }

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        Log.d(TAG, "class::Billing: acknowledgePurchase callback " + getError(responseCode) + " msg " + debugMessage);

        // A failed consume is only logged, so the purchase stays unacknowledged and the next
        // purchase query reports it again.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                break;
            default:
                Log.d(TAG, "class::Billing: onConsumeResponse: " + responseCode + " " + debugMessage);
                break;
        }

    }

    /**
     * When the client is not ready this only logs, and still sends the query. Results arrive in
     * onQueryPurchasesResponse.
     */
    public void requestUnfinishedTransactions() {

        if (!billingClient.isReady()) {
            Log.e(TAG, "class::Billing: queryPurchases: BillingClient is not ready");
        }

        Log.d(TAG, "class::Billing: queryPurchases: INAPP");

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, this);
    }

    /**
     * Turns a response code into a label for log lines. Any code not listed returns "Not Found",
     * and -1 and -2 are matched as literal values.
     */
    private String getError(int error) {

        switch (error) {
            default:
                return "Not Found";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return "NETWORK_ERROR";
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "class::Billing_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case -1:
                return "SERVICE_DISCONNECTED";
            case -2:
                return "FEATURE_NOT_SUPPORTED";
        }
    }

    /**
     * Returns false before Create as well as while the client is disconnected.
     */
    public boolean isReady() {
        if (billingClient != null) {
            return billingClient.isReady();
        } else {
            return false;
        }
    }

    public String getMarketPlace() {
        return "Android";
    }

    public String getVersionUrl() {
        return getStoreUrl();
    }

    /**
     * Builds the store listing address from the package name passed to the constructor.
     */
    public String getStoreUrl() {
        return "https://play.google.com/store/apps/details?id=" + PACKAGE_NAME;
    }

    /**
     * Returns a fixed selector string that targets an element whose itemprop is softwareVersion.
     */
    public String getStoreVersionTag() {
        return "div[itemprop=softwareVersion]";
    }

    /**
     * Same address shape as getStoreUrl, but on the sandbox host.
     */
    public String getSandboxUrl() {
        return "https://server1.sandbox.example/store/apps/details?id=" + PACKAGE_NAME;
    }
}
