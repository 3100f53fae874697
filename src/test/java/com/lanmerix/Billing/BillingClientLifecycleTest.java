/*
 * Drives the billing singleton inside a started game, with BillingClient's static ownedPurchases
 * list acting as the store and ecNativeLib.received recording each native call as a string.
 * Successful connections are counted from the BillingLifecycle log. The tests cover retry timing,
 * prices, how response codes become results, owned and pending purchases, consumption and the
 * sku–id table.
 */
package com.lanmerix.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lanmerix.Game;
import com.lanmerix.rome.android.RomeActivity;
import com.lanmerix.rome.android.ecNativeLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BillingClientLifecycleTest {
    /**
     * purchaseState 1 marks a paid purchase and 2 a pending one, which the code under test skips.
     */
    private static final String FLAG = "{\"productId\":\"rome_flag\",\"purchaseToken\":\"t-flag\",\"purchaseState\":1}";
    private static final String PACK = "{\"productId\":\"rome_pack_1\",\"purchaseToken\":\"t-pack\",\"purchaseState\":1}";
    private static final String PENDING = "{\"productId\":\"rome_medals_1\",\"purchaseToken\":\"t-medals\",\"purchaseState\":2}";

    @Before
    public void emptyStore() {
        // Both lists are static and outlive a test, so each test starts with them empty.
        BillingClient.ownedPurchases.clear();
        ecNativeLib.received.clear();
    }

    private static BillingClientLifecycle billing() {
        return BillingClientLifecycle.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Test code only: the store holds a paid purchase for the user. */
    private static Purchase hold(String json) throws Exception {
        // The signature is derived from the JSON's hash, so the expected call strings can name it.
        Purchase purchase = new Purchase(json, "sig-" + json.hashCode());
        BillingClient.ownedPurchases.add(purchase);
        return purchase;
    }

    private static String finished(int result, int id, Purchase p) {
        // Builds the expected call string; finished(-1, 3, null) gives
        // nativeGooglePurchaseFinished(-1, 3, , ) with an empty receipt and signature.
        return "nativeGooglePurchaseFinished(" + result + ", " + id + ", "
                + (p == null ? ", )" : p.getOriginalJson() + ", " + p.getSignature() + ")");
    }

    private static List<String> received(String name) {
        return ecNativeLib.received.stream().filter(c -> c.startsWith(name)).collect(Collectors.toList());
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static long setups() {
        // Counts connections whose setup answered with response code 0 (OK).
        return ShadowLog.getLogsForTag("BillingLifecycle").stream()
                .filter(log -> log.msg.startsWith("onBillingSetupFinished: 0")).count();
    }

    @Test
    public void connectsOnCreateEndsOnDestroyAndRetriesFourTimesWithDoublingDelays() {
        ActivityController<RomeActivity> controller = Game.start();
        assertEquals(1, setups());
        controller.pause().stop().destroy();
        assertTrue(ShadowLog.getLogsForTag("BillingLifecycle").stream()
                .anyMatch(log -> log.msg.equals("BillingClient can only be used once -- closing connection")));

        // Five disconnect reports, yet the test expects only four reconnect attempts in all.
        for (int i = 0; i < 5; i++) {
            billing().onBillingServiceDisconnected();
        }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int retries = 0;
        long elapsed = 0;
        // Each pass idles to 1 ms before the next due time and checks that nothing reconnected
        // early, then idles 1 ms more and checks for exactly one more setup. Counted from the
        // disconnects, the due times are 1000, 2000, 4000 and 8000 ms; the second pass, for
        // example, idles 2000 - 1 - 1000 = 999 ms.
        for (long delay : new long[] {1000, 2000, 4000, 8000}) {
            looper.idleFor(delay - 1 - elapsed, TimeUnit.MILLISECONDS);
            assertEquals(1 + retries, setups());
            looper.idleFor(1, TimeUnit.MILLISECONDS);
            assertEquals(1 + ++retries, setups());
            elapsed = delay;
        }
        // An hour later the count is still the first connection plus four retries.
        looper.idleFor(1, TimeUnit.HOURS);
        assertEquals(5, setups());
    }

    @Test
    public void pricesOfTheStoresProductsReachTheGame() {
        Game.start();
        billing().querySkuDetails();
        shadowOf(Looper.getMainLooper()).idle();
        // Prices arrive for ids 1 and 3 to 10, in that order; id 2 gets none.
        assertEquals(Arrays.asList("nativeSetProductPrice(1, HK$12.00)", "nativeSetProductPrice(3, HK$54.00)",
                "nativeSetProductPrice(4, HK$60.00)", "nativeSetProductPrice(5, HK$66.00)",
                "nativeSetProductPrice(6, HK$12.00)", "nativeSetProductPrice(7, HK$48.00)",
                "nativeSetProductPrice(8, HK$128.00)", "nativeSetProductPrice(9, HK$328.00)",
                "nativeSetProductPrice(10, HK$12.00)"), received("nativeSetProductPrice"));
    }

    @Test
    public void payingInTheUnpaidStoreReachesTheGameAsCancelledWithItsId() {
        Game.start();
        // Here the purchase flow returns result -1 with the requested id and no receipt.
        billing().pay(3);
        Game.received(finished(-1, 3, null));
    }

    @Test
    public void purchaseResultsReachTheGameByResponseCode() throws Exception {
        Game.start();
        BillingClientLifecycle billing = billing();
        billing.pay(4);
        Game.received(finished(-1, 4, null));

        // Updates without purchases report result 1 under the id last passed to pay, 4 here, for
        // ITEM_NOT_OWNED as well as for OK.
        billing.onPurchasesUpdated(result(BillingResponseCode.ITEM_NOT_OWNED), null);
        Game.received(finished(1, 4, null));
        // Cleared so that received() waits for a fresh copy of the same string instead of matching
        // the old one.
        ecNativeLib.received.clear();
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), null);
        Game.received(finished(1, 4, null));

        Purchase flag = hold(FLAG);
        ecNativeLib.received.clear();
        // ITEM_ALREADY_OWNED reports 1 for id 4 and also delivers the held rome_flag purchase as
        // id 10 with result 0.
        billing.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        Game.received(finished(1, 4, null));
        Game.received(finished(0, 10, flag));

        ecNativeLib.received.clear();
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(flag));
        Game.received(finished(0, 10, flag));
    }

    @Test
    public void ownedPurchasesReachTheGameAndPendingOnesAreSkipped() throws Exception {
        Game.start();
        hold(PENDING);
        Purchase flag = hold(FLAG);
        // The pending purchase must not be reported: exactly one finished call arrives, for the
        // paid flag.
        billing().queryPurchases();
        Game.received(finished(0, 10, flag));
        assertEquals(1, received("nativeGooglePurchaseFinished").size());
    }

    @Test
    public void handlePurchaseConsumesTheMatchingPurchaseOnly() throws Exception {
        Game.start();
        hold(FLAG);
        Purchase pack = hold(PACK);
        // Consumes the purchase for id 10, the flag; the wait ends once only one owned purchase is
        // left, the pack, reported below as id 1.
        billing().handlePurchase(10);
        Game.until(() -> BillingClient.ownedPurchases.size() == 1);

        billing().queryPurchases();
        Game.received(finished(0, 1, pack));
        assertEquals(1, received("nativeGooglePurchaseFinished").size());
    }

    @Test
    public void skuIdsStartAtOne() {
        BillingClientLifecycle billing = billing();
        // Ids map to sku names starting at 1; ids below 1 give an empty name, names missing from
        // the table give 0, and the text null maps to id 2.
        assertEquals("rome_pack_1", billing.GetSku(1));
        assertEquals("rome_item_59", billing.GetSku(59));
        assertEquals("", billing.GetSku(0));
        assertEquals("", billing.GetSku(-1));
        assertEquals(1, billing.GetId("rome_pack_1"));
        assertEquals(59, billing.GetId("rome_item_59"));
        assertEquals(2, billing.GetId("null"));
        assertEquals(0, billing.GetId(""));
        assertEquals(0, billing.GetId("rome_unknown"));
    }
}
