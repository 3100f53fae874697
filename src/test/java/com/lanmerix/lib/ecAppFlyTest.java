/*
 * Checks the events that ecAppFly hands the AppsFlyer SDK, read back from the SDK's own debug log,
 * and the ecAppFly log lines for purchases. Each test first starts the game, which initialises the
 * SDK.
 */
package com.lanmerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.appsflyer.AppsFlyerLib;
import com.lanmerix.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ecAppFlyTest {
    /**
     * Prefix of the SDK's debug line for an event it sends; the rest of the line is the event
     * name.
     */
    private static final String SENT = "******* sendTrackingWithEvent: ";

    @Before
    public void start() {
        Game.start();
        // Debug logging must be on, or tracked() finds nothing.
        AppsFlyerLib.getInstance().setDebugLog(true);
    }

    /** The events that the AppsFlyer SDK has taken to send. */
    private static Set<String> tracked() {
        return ShadowLog.getLogsForTag("AppsFlyer_5.4.3").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith(SENT)).map(msg -> msg.substring(SENT.length()))
                .collect(Collectors.toSet());
    }

    private static List<String> logged() {
        return ShadowLog.getLogsForTag("ecAppFly").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void gameEventsAreTrackedUnderTheirComputedNames() {
        ecAppFly.AppFlyEnterCampaign(5);
        ecAppFly.AppFlyEnterCampaign(4);
        ecAppFly.AppFlyFinishCampaign(5);
        ecAppFly.AppFlyFinishCampaign(4);
        ecAppFly.AppFlyEnterExpedition(20010);
        ecAppFly.AppFlyFinishExpedition(20011);
        ecAppFly.AppFlyFinishExpedition(20010);
        ecAppFly.AppFlyFinishExpedition(20113);
        ecAppFly.AppFlyLevelSenate(3);
        ecAppFly.AppFlyGold();
        ecAppFly.AppFlyEquip();
        ecAppFly.AppFlySkillBook(12);
        ecAppFly.AppFlyGetRewarded();

        // Campaign 5 is named as a campaign and campaign 4 as a conquer; the rewarded event is
        // named uplad.
        List<String> events = Arrays.asList("enter_campaign_5", "enter_conquer_4", "finish_campaign_5",
                "finish_conquer_4", "enter_expedition_20010", "finish_expedition_20010", "finish_expedition_20113",
                "senate_level_3", "shop_item_gold", "shop_item_equipment", "shop_item_12", "uplad");
        Game.until(() -> tracked().containsAll(events));
        // Expedition 20011 yields no event, while 20010 and 20113 do.
        assertFalse(tracked().contains("finish_expedition_20011"));
    }

    @Test
    public void aPurchaseIsTrackedUnderItsNameThenAsRevenue() {
        ecAppFly.AppFlyPurchase("{\"productId\":\"rome_general_1\",\"purchaseToken\":\"t1\"}");
        Game.until(() -> tracked().containsAll(Arrays.asList("general_Spartacus", "af_purchase")));
        // rome_general_1 is sent as general_Spartacus and then as af_purchase; the log shows its
        // product id and a price of 54.
        assertEquals(Arrays.asList("ProductID:rome_general_1", "Purchase:production general_Spartacus  price:54"),
                logged());
    }

    @Test
    public void anUnknownProductGoesAsItIsAndJsonThatDoesNotParseAsNothingBothAtPriceZero() {
        ecAppFly.AppFlyPurchase("{\"productId\":\"rome_item_40\"}");
        ecAppFly.AppFlyPurchase("not json");
        // An unknown product id is used as the event name, and a string that is not JSON gives an
        // empty name; both log price 0.
        assertEquals(Arrays.asList("ProductID:rome_item_40", "Purchase:production rome_item_40  price:0",
                "ProductID:", "Purchase:production   price:0"), logged());
    }
}
