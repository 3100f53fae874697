/*
 * Reports gameplay, shop and purchase events to the AppsFlyer SDK using RomeActivity.GetContext(),
 * logging each report through ecLogUtil. Event names join a fixed prefix to a numeric ID, and
 * stage numbers above 4 count as campaign stages while the rest count as conquer. Purchases look
 * up a store product ID in a fixed table to get the reported name and price, then send a named
 * event and a standard af_purchase revenue event.
 */
package com.lanmerix.lib;

import com.appsflyer.AppsFlyerLib;
import com.lanmerix.rome.android.RomeActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ecAppFly {
    //AppFly的进入和完成
    public static void AppFlyEnterCampaign(int stage) {
        // Stage 5 gives "enter_campaign_5"; stage 3, and also 0 or a negative number, gives
        // "enter_conquer_3" style names.
        if(stage > 4)   //关卡
        {
            String eventName = "enter_campaign_" + String.valueOf(stage);
            AppsFlyerLib.getInstance().trackEvent(RomeActivity.GetContext(), eventName, null);
            ecLogUtil.ecLogInfo("ecAppFly","EnterCampaign    " + eventName);
        }
        else            //征途
        {
            String eventName = "enter_conquer_" + String.valueOf(stage);
            AppsFlyerLib.getInstance().trackEvent(RomeActivity.GetContext(), eventName, null);
            ecLogUtil.ecLogInfo("ecAppFly","EnterConquer     " + eventName);
        }

    }

    /**
     * Uses the same threshold as AppFlyEnterCampaign, so enter and finish events for one stage
     * share a suffix.
     */
    public static void AppFlyFinishCampaign(int stage) {
        if(stage > 4)   //关卡
        {
            String eventName = "finish_campaign_" + String.valueOf(stage);
            AppsFlyerLib.getInstance().trackEvent(RomeActivity.GetContext(), eventName, null);
            ecLogUtil.ecLogInfo("ecAppFly","FinishCampaign     " + eventName);
        }
        else            //征途
        {
            String eventName = "finish_conquer_" + String.valueOf(stage);
            AppsFlyerLib.getInstance().trackEvent(RomeActivity.GetContext(), eventName, null);
            ecLogUtil.ecLogInfo("ecAppFly","FinishConquer     " + eventName);
        }
    }

    //AppFly的探险
    public static void AppFlyEnterExpedition(int expedition) {
        // Unlike finishing, entering sends an event for every expedition ID.
        String eventName = "enter_expedition_" + String.valueOf(expedition);
        AppsFlyerLib.getInstance().trackEvent(RomeActivity.GetContext(), eventName, null);
        ecLogUtil.ecLogInfo("ecAppFly","EnterExpedition     " + eventName);
    }

    public static void AppFlyFinishExpedition(int expedition) {
        String eventName = "finish_expedition_" + String.valueOf(expedition);

        // Only these two IDs are sent; for any other the name is built and dropped.
        if(expedition == 20010 || expedition == 20113)
        {
            AppsFlyerLib.getInstance().trackEvent(RomeActivity.GetContext(), eventName, null);
            ecLogUtil.ecLogInfo("ecAppFly","FinishExpedition     " + eventName);
        }
    }

    /**
     * One table row: store product ID, whole-unit price sent as revenue, and the name reported
     * instead of the store ID.
     */
    static class InPurchase
    {
        InPurchase(String googleName,int price,String realName)
        {
            this.googleName = googleName;
            this.price = price;
            this.realName = realName;
        }
        String googleName;
        int price;
        String realName;
    }
    /**
     * Prices are reported in HKD by AppFlyPurchase.
     */
    private  static final InPurchase[] ProductionInfo = new InPurchase[]{
            new InPurchase("rome_pack_1",12,"first_package"),
            new InPurchase("rome_general_1",54,"general_Spartacus"),
            new InPurchase("rome_general_2",60,"general_Hannibal"),
            new InPurchase("rome_general_3",66,"general_Caesar"),
            new InPurchase("rome_medals_1",12,"medal_100"),
            new InPurchase("rome_medals_2",48,"medal_455"),
            new InPurchase("rome_medals_3",128,"medal_1250"),
            new InPurchase("rome_medals_4",328,"medal_3350"),
            new InPurchase("rome_flag",12,"flag_Chaos"),
    };


    /**
     * sku must be JSON with a "productId" key; a parse failure leaves product empty, which matches
     * no row.
     */
    public static void AppFlyPurchase(String sku){
        int price = 0;
        String product = "";
        try {
            JSONObject json = new JSONObject(sku);
            product = json.getString("productId");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ecLogUtil.ecLogInfo("ecAppFly", "ProductID:" + product);

        // The loop does not stop at a match, so the last match wins; with the current distinct
        // IDs, "rome_medals_2" becomes "medal_455" at price 48.
        for(int i = 0;i < ProductionInfo.length;i++)
        {
            if(ProductionInfo[i].googleName.equals(product))
            {
                product = ProductionInfo[i].realName;
                price = ProductionInfo[i].price;
            }
        }

        // An unmatched ID is reported under its raw store name with price 0.
        ecLogUtil.ecLogInfo("ecAppFly", "Purchase:production " + product + "  price:" + price );
        // Sends two events: one named after the product, then af_purchase carrying revenue,
        // content type and currency.
        AppsFlyerLib.getInstance().trackEvent(RomeActivity.GetContext(), product, null);
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_revenue",price);
        eventValue.put("af_content_type",product);
        eventValue.put("af_currency", "HKD");


        AppsFlyerLib.getInstance().trackEvent(RomeActivity.GetContext(), "af_purchase", eventValue);
    }
    //AppFly的元老院等级
    public  static void AppFlyLevelSenate(int level){
        // Level 3 gives "senate_level_3".
        String eventName = "senate_level_" + String.valueOf(level);
        AppsFlyerLib.getInstance().trackEvent(RomeActivity.GetContext(), eventName, null);
        ecLogUtil.ecLogInfo("ecAppFly", "LevelSenate:" + eventName);
    }

    //AppFly的商店资源购买事件
    public static void  AppFlyGold(){
        String eventName = "shop_item_gold";
        AppsFlyerLib.getInstance().trackEvent(RomeActivity.GetContext(), eventName, null);
        ecLogUtil.ecLogInfo("ecAppFly", eventName);
    }

    //AppFly的商店装备购买事件
    public static  void  AppFlyEquip(){
        String eventName = "shop_item_equipment";
        AppsFlyerLib.getInstance().trackEvent(RomeActivity.GetContext(), eventName, null);
        ecLogUtil.ecLogInfo("ecAppFly", eventName);
    }

    //AppFly的商店技能书购买事件
    public static  void  AppFlySkillBook(int SkillID){
        // SkillID 7 gives "shop_item_7", sharing the prefix of the gold and equipment events.
        String eventName = "shop_item_" + String.valueOf(SkillID);
        AppsFlyerLib.getInstance().trackEvent(RomeActivity.GetContext(), eventName, null);
        ecLogUtil.ecLogInfo("ecAppFly", "SkillBook  "+ SkillID);
    }

    public  static void  AppFlyGetRewarded(){
        // The event is named "uplad", while the log uses the tag "rewarded_video" with an empty
        // message.
        String eventName ="uplad";
        AppsFlyerLib.getInstance().trackEvent(RomeActivity.GetContext(),eventName,null);
        ecLogUtil.ecLogInfo("rewarded_video","");
    }
}
