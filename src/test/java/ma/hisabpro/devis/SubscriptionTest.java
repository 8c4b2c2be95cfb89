/*
 * Checks Subscription, the object QuoteActivity registers as "HisabPlan". One test uses the real
 * billing client, which has no store to reach under Robolectric. The other replaces it with a mock
 * by stubbing the static BillingClient.newBuilder. In the mocked run, the test captures the
 * listeners the app hands to the client and calls them directly, then idles the main looper so
 * results posted there settle before status(), price() or active() is read. answer() relies on the
 * total number of queries made so far, so each call must pass the running count.
 */
package ma.hisabpro.devis;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.android.billingclient.api.*;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.ProductDetails.RecurrenceMode;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * Retrieves the Subscription registered on the activity's WebView under the HisabPlan name.
     */
    private static Subscription plan(Activity activity) {
        WebView view = (WebView) shadowOf(activity).getContentView();
        return (Subscription) shadowOf(view).getJavascriptInterface("HisabPlan");
    }

    @Test public void withoutPlayTheRealClientShowsUnavailable() throws Exception {
        ActivityController<QuoteActivity> controller = Robolectric.buildActivity(QuoteActivity.class).create();
        QuoteActivity activity = controller.get();
        Subscription plan = plan(activity);
        // After create alone, before start and resume, status reports loading.
        assertEquals("loading", plan.status());
        controller.start().resume();
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds in all, for the failed
        // connection to leave the loading state.
        for(int wait = 0; wait < 100 && plan.status().equals("loading"); wait++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("unavailable", plan.status());
        long now = System.currentTimeMillis();
        // Each pair gives a stored check time and whether active() should then be true. A check
        // one hour old still counts as active; one day old, a zero time and a time one hour ahead
        // do not.
        long[][] checks = {{now - 3_600_000L, 1}, {now - 86_400_000L, 0}, {0, 0}, {now + 3_600_000L, 0}};
        for(long[] check : checks) {
            // commit() writes synchronously, so active() sees the new time at once.
            activity.getSharedPreferences("playSubscription", Activity.MODE_PRIVATE).edit()
                    .putLong("checkedAt", check[0]).commit();
            assertEquals(check[1] == 1, plan.active());
        }
        plan.manage();
        // manage() opens the store's subscription page for the hisabpro_pro product and this
        // package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=hisabpro_pro&package=ma.hisabpro.devis",
                store.getDataString());
        controller.pause().stop().destroy();
        // restore() after the activity is destroyed leaves the status at unavailable.
        plan.restore();
        assertEquals("unavailable", plan.status());
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** A plan whose last pricing phase is the given one, after a free week. */
    private static ProductDetails.SubscriptionOfferDetails offer(String base, String offerId,
                                                                 String period, int mode, String price) {
        // The first phase is a weekly trial and the second is the phase under test, so picking the
        // plan depends on the last phase.
        ProductDetails.PricingPhase trial = mock(ProductDetails.PricingPhase.class), last = mock(ProductDetails.PricingPhase.class);
        when(trial.getBillingPeriod()).thenReturn("P1W");
        when(last.getBillingPeriod()).thenReturn(period);
        when(last.getRecurrenceMode()).thenReturn(mode);
        when(last.getFormattedPrice()).thenReturn(price);
        ProductDetails.SubscriptionOfferDetails offer = mock(ProductDetails.SubscriptionOfferDetails.class, RETURNS_DEEP_STUBS);
        when(offer.getPricingPhases().getPricingPhaseList()).thenReturn(Arrays.asList(trial, last));
        when(offer.getBasePlanId()).thenReturn(base);
        when(offer.getOfferId()).thenReturn(offerId);
        // The offer token is set to the price text.
        when(offer.getOfferToken()).thenReturn(price);
        return offer;
    }

    private static Purchase purchase(int state, boolean acknowledged) {
        Purchase purchase = mock(Purchase.class);
        when(purchase.getProducts()).thenReturn(List.of(Subscription.PRODUCT));
        when(purchase.getPurchaseState()).thenReturn(state);
        when(purchase.isAcknowledged()).thenReturn(acknowledged);
        // The purchase token includes the state, so the acknowledged purchase can be identified.
        when(purchase.getPurchaseToken()).thenReturn("token-" + state);
        return purchase;
    }

    /** Answers the app's query number n of the mocked store. */
    private static void answer(BillingClient client, int n, List<ProductDetails> products, Purchase... purchases) {
        var details = ArgumentCaptor.forClass(ProductDetailsResponseListener.class);
        // times(n) checks that exactly n queries have been made, and the captor's value is the
        // listener from the newest one, which is then answered OK.
        verify(client, times(n)).queryProductDetailsAsync(any(), details.capture());
        details.getValue().onProductDetailsResponse(result(BillingResponseCode.OK),
                QueryProductDetailsResult.create(products, List.of()));
        var owned = ArgumentCaptor.forClass(PurchasesResponseListener.class);
        verify(client, times(n)).queryPurchasesAsync(any(QueryPurchasesParams.class), owned.capture());
        owned.getValue().onQueryPurchasesResponse(result(BillingResponseCode.OK), Arrays.asList(purchases));
        ShadowLooper.idleMainLooper();
    }

    @Test public void storeAnswersSetPriceAndState() {
        BillingClient client = mock(BillingClient.class);
        // RETURNS_SELF makes every builder setter return the builder, so the app's chained calls
        // end at build() and get the mock client.
        BillingClient.Builder builder = mock(BillingClient.Builder.class, RETURNS_SELF);
        when(builder.build()).thenReturn(client);
        try(MockedStatic<BillingClient> billing = mockStatic(BillingClient.class)) {
            billing.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
            QuoteActivity activity = Robolectric.buildActivity(QuoteActivity.class).setup().get();
            Subscription plan = plan(activity);
            plan.subscribe();
            var setup = ArgumentCaptor.forClass(BillingClientStateListener.class);
            // Exactly one connection attempt has happened at this point; the test then marks the
            // client ready and reports setup success.
            verify(client).startConnection(setup.capture());
            when(client.isReady()).thenReturn(true);
            setup.getValue().onBillingSetupFinished(result(BillingResponseCode.OK));

            ProductDetails product = mock(ProductDetails.class, RETURNS_MOCKS);
            // Only the first offer qualifies as the plan: the second carries an offer id, the
            // third is yearly and the fourth has finite recurrence, which is why the expected
            // price is 49 DH.
            List<ProductDetails.SubscriptionOfferDetails> offers = List.of(
                    offer("monthly", null, "P1M", RecurrenceMode.INFINITE_RECURRING, "49 DH"),
                    offer("monthly", "intro", "P1M", RecurrenceMode.INFINITE_RECURRING, "19 DH"),
                    offer("yearly", null, "P1Y", RecurrenceMode.INFINITE_RECURRING, "490 DH"),
                    offer("monthly", null, "P1M", RecurrenceMode.FINITE_RECURRING, "39 DH"));
            when(product.getSubscriptionOfferDetails()).thenReturn(offers);
            // A pending purchase together with a purchased, unacknowledged one makes the plan
            // active, and only the purchased one is acknowledged.
            answer(client, 1, List.of(product),
                    purchase(Purchase.PurchaseState.PENDING, false), purchase(Purchase.PurchaseState.PURCHASED, false));
            assertEquals("49 DH", plan.price());
            assertEquals("active", plan.status());
            assertTrue(plan.active());
            var acknowledged = ArgumentCaptor.forClass(AcknowledgePurchaseParams.class);
            var answered = ArgumentCaptor.forClass(AcknowledgePurchaseResponseListener.class);
            verify(client).acknowledgePurchase(acknowledged.capture(), answered.capture());
            assertEquals("token-" + Purchase.PurchaseState.PURCHASED, acknowledged.getValue().getPurchaseToken());
            // A failed acknowledgement changes the status to retry.
            answered.getValue().onAcknowledgePurchaseResponse(result(BillingResponseCode.ERROR));
            ShadowLooper.idleMainLooper();
            assertEquals("retry", plan.status());

            plan.restore();
            // The second query returns only a pending purchase, which reports pending and not
            // active.
            answer(client, 2, List.of(product), purchase(Purchase.PurchaseState.PENDING, false));
            assertEquals("pending", plan.status());
            assertFalse(plan.active());
            // No billing flow has been launched so far, not even by the subscribe() call made
            // before the store connected.
            verify(client, never()).launchBillingFlow(any(), any());
            when(client.launchBillingFlow(any(), any())).thenReturn(result(BillingResponseCode.OK));
            plan.subscribe();
            // With products loaded, subscribe() launches the billing flow on the activity.
            verify(client).launchBillingFlow(eq(activity), any());
            // A user cancellation leaves the pending status unchanged, while an error changes it
            // to retry.
            plan.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            ShadowLooper.idleMainLooper();
            assertEquals("pending", plan.status());
            plan.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
            ShadowLooper.idleMainLooper();
            assertEquals("retry", plan.status());

            plan.restore();
            // The third query finds no product and no purchase: the status falls back to free and
            // the price is empty.
            answer(client, 3, List.of());
            assertEquals("free", plan.status());
            assertEquals("", plan.price());
            plan.subscribe();
            // The count stays at one, so subscribe() launches no flow when there is no product.
            verify(client, times(1)).launchBillingFlow(any(), any());
        }
    }
}
