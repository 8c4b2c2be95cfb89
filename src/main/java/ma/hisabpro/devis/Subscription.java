/*
 * Links the page to a Google Play Billing monthly subscription. refresh() connects when needed,
 * then query() runs two independent async queries: product details, which pick the offer token and
 * price that subscribe() uses, and owned purchases, which set the state and the "checkedAt" time
 * behind active(). Each change goes through notifyPage, which stores the state and asks the page
 * to call showPlan, which then reads status(), price() and active() back through the bridge.
 * Purchase updates from the billing flow lead back to refresh(), and close() stops all later page
 * updates.
 */
package ma.hisabpro.devis;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

public final class Subscription implements PurchasesUpdatedListener {
    static final String PRODUCT = "hisabpro_pro";
    static final String PLAN = "monthly";
    private final Activity activity;
    private final WebView view;
    private final SharedPreferences cache;
    private final BillingClient client;
    private ProductDetails product;
    private String token;
    /**
     * Volatile because the page reads these from the bridge thread while billing callbacks write
     * them.
     */
    private volatile String price = "";
    /**
     * One of "loading", "unavailable", "retry", "active", "pending" or "free", as set in this
     * class.
     */
    private volatile String state = "loading";
    private boolean closed, connecting;

    Subscription(Activity activity, WebView view) {
        this.activity = activity;
        this.view = view;
        cache = activity.getSharedPreferences("playSubscription", Activity.MODE_PRIVATE);
        client = BillingClient.newBuilder(activity).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection().build();
    }

    // A confirmed subscription is trusted for one day after the last successful check.
    @JavascriptInterface public boolean active() {
        // A missing timestamp reads as 0, which makes age huge and the result false; a negative
        // age, from a clock set back, also gives false. For example, a check 23 hours ago gives
        // true and one 25 hours ago gives false.
        long age = System.currentTimeMillis() - cache.getLong("checkedAt", 0L);
        return age >= 0 && age < 86_400_000L;
    }

    private void notifyPage(String newState) {
        if(closed) return;
        state = newState;
        // Posted to the WebView because billing callbacks may arrive off the UI thread; the page
        // redraws only if it defines showPlan.
        view.post(() -> view.evaluateJavascript("window.showPlan && showPlan()", null));
    }

    @JavascriptInterface public String status() { return state; }
    @JavascriptInterface public String price() { return price; }
    @JavascriptInterface public void restore() { activity.runOnUiThread(() -> { notifyPage("loading"); refresh(); }); }

    void refresh() {
        // connecting blocks a second startConnection while one is in flight, for example when
        // onResume and restore() fire together; once the client is ready it is queried directly.
        if(closed || connecting) return;
        if(client.isReady()) { query(); return; }
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                connecting = false;
                if(closed) return;
                if(ok(result)) query(); else notifyPage("unavailable");
            }
            @Override public void onBillingServiceDisconnected() {
                connecting = false;
                notifyPage("unavailable");
            }
        });
    }

    private static boolean ok(BillingResult result) {
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    private void query() {
        QueryProductDetailsParams.Product item = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT).setProductType(BillingClient.ProductType.SUBS).build();
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                        .setProductList(Collections.singletonList(item)).build(),
                (result, details) -> {
            // Product, offer token and price are reset on each answer, so a failed query leaves
            // subscribe() without an offer and the price empty.
            product = null; token = null; price = "";
            // Pick the base monthly plan (no offer) with an infinitely recurring monthly price.
            if(ok(result)) for(ProductDetails candidate : details.getProductDetailsList()) {
                if(candidate.getSubscriptionOfferDetails() == null) continue;
                for(ProductDetails.SubscriptionOfferDetails offer : candidate.getSubscriptionOfferDetails()) {
                    if(!PLAN.equals(offer.getBasePlanId()) || offer.getOfferId() != null) continue;
                    List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                    if(phases.isEmpty()) continue;
                    // Only the last pricing phase is checked, so an introductory phase before it
                    // does not rule the plan out; if several offers match, the last one wins.
                    ProductDetails.PricingPhase phase = phases.get(phases.size() - 1);
                    if(!"P1M".equals(phase.getBillingPeriod())
                            || phase.getRecurrenceMode() != ProductDetails.RecurrenceMode.INFINITE_RECURRING) continue;
                    product = candidate; token = offer.getOfferToken(); price = phase.getFormattedPrice();
                }
            }
            // Sends the current state again, unchanged, so the page picks up the new price.
            notifyPage(state);
        });
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS).build(),
                (result, purchases) -> {
            if(!ok(result)) { notifyPage("unavailable"); return; }
            boolean active = false, pending = false;
            for(Purchase purchase : purchases) {
                // Purchases of other products are skipped. A purchased one makes the state
                // "active" even when another is pending, and an unacknowledged one is acknowledged
                // here, with "retry" shown if that fails.
                if(!purchase.getProducts().contains(PRODUCT)) continue;
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) pending = true;
                if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                active = true;
                if(!purchase.isAcknowledged()) client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken()).build(),
                        acknowledged -> { if(!ok(acknowledged)) notifyPage("retry"); });
            }
            // The timestamp is zeroed when nothing active is found, so active() turns false at
            // once rather than after a day.
            cache.edit().putLong("checkedAt", active ? System.currentTimeMillis() : 0L).apply();
            notifyPage(active ? "active" : pending ? "pending" : "free");
        });
    }

    @JavascriptInterface public void subscribe() {
        activity.runOnUiThread(() -> {
            // Without a ready client or a chosen offer, it only refreshes, so a later tap can
            // start the purchase.
            if(!client.isReady() || product == null || token == null) { refresh(); return; }
            BillingFlowParams.ProductDetailsParams details = BillingFlowParams.ProductDetailsParams
                    .newBuilder().setProductDetails(product).setOfferToken(token).build();
            if(!ok(client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(details)).build()))) notifyPage("retry");
        });
    }

    @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A completed or already-owned purchase is read again through refresh, where
        // acknowledgment and the cache update happen; a user cancel changes nothing, and other
        // errors show "retry".
        if(ok(result) || result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            refresh();
        else if(result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED)
            notifyPage("retry");
    }

    @JavascriptInterface public void manage() {
        activity.runOnUiThread(() -> {
            // Opens the Play subscriptions page filtered by product and package; if no app can
            // open it, the state becomes "unavailable".
            Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions").buildUpon()
                    .appendQueryParameter("sku", PRODUCT)
                    .appendQueryParameter("package", activity.getPackageName()).build();
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
            catch(ActivityNotFoundException error) { notifyPage("unavailable"); }
        });
    }

    /**
     * closed is set before the connection ends, so callbacks still in flight neither query nor
     * update the page.
     */
    void close() { closed = true; client.endConnection(); }
}
