/*
 * Connects the app to Google Play Billing, reports in-app product prices and purchase outcomes to
 * the game, and finishes purchases by consuming or acknowledging them. Products are addressed by a
 * 1-based index into LIST_OF_SKUS, and GetSku and GetId translate between that index and the
 * product id string that Play uses. Lifecycle callbacks open and close the BillingClient
 * connection, with delayed reconnects on a main-thread handler when Play disconnects. pay
 * remembers the index in m_productid and launches the flow; Play answers in onPurchasesUpdated,
 * which sends completed purchases through processPurchases to GooglePurchaseFinished, and
 * handlePurchase later consumes the matching purchase. All Play calls go through billingClient, so
 * create must run before any of them.
 */
package com.lanmerix.Billing;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lanmerix.rome.android.RomeActivity;
import com.lanmerix.rome.android.ecNativeLib;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * BillingClientLifecycle is an implementation of the
 * {@link LifecycleObserver} to be notified when the {@link Lifecycle.Event#ON_CREATE}
 * and {@link Lifecycle.Event#ON_DESTROY} events occur.
 * <p>
 * For the ON_CREATE event the {@link BillingClient} is created, and a
 * connection is made to Google Play for in-app-purchases with
 * {@link BillingClient#startConnection(BillingClientStateListener)}.
 * <p>
 * For the ON_DESTROY event the {@link BillingClient} connection is ended with
 * {@link BillingClient#endConnection()}.
 * <p>
 * If the connection to Google Play is lost, the {@link #onBillingServiceDisconnected}
 * event is sent and the connection is retried with exponential backoff in
 * {@link #retryBillingServiceConnectionWithExponentialBackoff()}.
 * <p>
 * {@link #querySkuDetails()} reports the price of every known product to the native game.
 * The purchase flow is launched by {@link #pay(int)}, and the results are passed to
 * the game from {@link #onPurchasesUpdated} and {@link #processPurchases(List)}.
 * {@link #handlePurchase(int)} consumes or acknowledges a finished purchase.
 */
public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Product id strings sent to Google Play; a constant is reachable by the game only through its
     * position in LIST_OF_SKUS.
     */
    private static final String SKU_Weekly_Card = "rome_weekly_card";
    private static final String SKU_Premium_Pass = "rome_premium_pass";
    private static final String SKU_Pack_1 = "rome_pack_1";


    private static final String SKU_Gem_Pack = "rome_gem_pack";

    private static final String SKU_General_1 = "rome_general_1";
    private static final String SKU_General_2 = "rome_general_2";
    private static final String SKU_General_3 = "rome_general_3";
    private static final String SKU_General_4 = "rome_general_4";
    
    private static final String SKU_Medals_1 = "rome_medals_1";
    private static final String SKU_Medals_2 = "rome_medals_2";
    private static final String SKU_Medals_3 = "rome_medals_3";
    private static final String SKU_Medals_4 = "rome_medals_4";

    private static final String SKU_Medals_1_x2 = "rome_medals_1_x2";
    private static final String SKU_Medals_2_x2 = "rome_medals_2_x2";
    private static final String SKU_Medals_3_x2 = "rome_medals_3_x2";
    private static final String SKU_Medals_4_x2 = "rome_medals_4_x2";

    private static final String SKU_Flag = "rome_flag";
    private static final String SKU_Artifact_1 = "rome_artifact_1";
    private static final String SKU_Artifact_2 = "rome_artifact_2";
    private static final String SKU_Artifact_3 = "rome_artifact_3";
    
    private static final String SKU_Gem_Pack_x2 = "rome_gem_pack_x2";
    private static final String SKU_Welcome_Bundle = "rome_welcome_bundle";
    private static final String SKU_2nd_Anniv = "rome_2nd_anniv";
    private static final String SKU_Ceres_Pack = "rome_ceres_pack";
    private static final String SKU_Victoria_Pack = "rome_victoria_pack";
    private static final String SKU_Item_32 = "rome_item_32";
    private static final String SKU_Item_33 = "rome_item_33";
    private static final String SKU_Item_34 = "rome_item_34";
    private static final String SKU_Item_35 = "rome_item_35";
    private static final String SKU_Item_36 = "rome_item_36";
    private static final String SKU_Item_37 = "rome_item_37";
    private static final String SKU_Item_38 = "rome_item_38";
    private static final String SKU_Item_39 = "rome_item_39";
    private static final String SKU_Item_40 = "rome_item_40";
    private static final String SKU_Item_41 = "rome_item_41";
    private static final String SKU_Item_42 = "rome_item_42";
    private static final String SKU_Item_43 = "rome_item_43";
    private static final String SKU_Item_44 = "rome_item_44";
    private static final String SKU_Item_45 = "rome_item_45";
    private static final String SKU_Item_46 = "rome_item_46";
    private static final String SKU_Item_47 = "rome_item_47";
    private static final String SKU_Item_48 = "rome_item_48";
    private static final String SKU_Item_49 = "rome_item_49";
    private static final String SKU_Item_50 = "rome_item_50";
    private static final String SKU_Item_51 = "rome_item_51";
    private static final String SKU_Item_52 = "rome_item_52";
    private static final String SKU_Item_53 = "rome_item_53";
    private static final String SKU_Item_54 = "rome_item_54";
    private static final String SKU_Item_55 = "rome_item_55";
    private static final String SKU_Item_56 = "rome_item_56";
    private static final String SKU_Item_57 = "rome_item_57";
    private static final String SKU_Item_58 = "rome_item_58";
    private static final String SKU_Item_59 = "rome_item_59";

    /**
     * Position in this list defines the index shared with the game: entry k, counting from 1, is
     * index k, so SKU_Flag in the tenth position is index 10. The "null" strings hold their
     * positions so later entries keep their indexes; reordering or removing an entry shifts every
     * index after it, while appending keeps existing ones. The list holds 59 entries, so valid
     * indexes run from 1 to 59.
     */
    private static final List<String> LIST_OF_SKUS =
            Collections.unmodifiableList(new ArrayList<String>() {{
                add(SKU_Pack_1);                //  1
                add("null");                    //  2 Unused reserve
                add(SKU_General_1);             //  3
                add(SKU_General_2);             //  4
                add(SKU_General_3);             //  5
                add(SKU_Medals_1);              //  6
                add(SKU_Medals_2);              //  7
                add(SKU_Medals_3);              //  8
                add(SKU_Medals_4);              //  9
                add(SKU_Flag);                  // 10
                add(SKU_Artifact_1);            // 11
                add(SKU_Artifact_2);            // 12
                add(SKU_Artifact_3);            // 13
                add("null");                    // 14 Unused reserve
                add("null");                    // 15 Unused reserve
                add(SKU_Weekly_Card);           // 16
                add(SKU_General_4);             // 17
                add(SKU_Gem_Pack);              // 18
                add(SKU_Premium_Pass);          // 19
                add(SKU_Welcome_Bundle);        // 20
                add(SKU_2nd_Anniv);             // 21
                add(SKU_Ceres_Pack);            // 22
                add(SKU_Victoria_Pack);         // 23
                add(SKU_Medals_1_x2);           // 24
                add(SKU_Medals_2_x2);           // 25
                add(SKU_Medals_3_x2);           // 26
                add(SKU_Medals_4_x2);           // 27
                add(SKU_Gem_Pack_x2);           // 28
                add("null");                    // 29 Unused reserve
                add("null");                    // 30 Unused reserve
                add("null");                    // 31 Unused reserve
                add(SKU_Item_32);               // 32
                add(SKU_Item_33);               // 33
                add(SKU_Item_34);               // 34
                add(SKU_Item_35);               // 35
                add(SKU_Item_36);               // 36
                add(SKU_Item_37);               // 37
                add(SKU_Item_38);               // 38
                add(SKU_Item_39);               // 39
                add(SKU_Item_40);               // 40
                add(SKU_Item_41);               // 41
                add(SKU_Item_42);               // 42
                add(SKU_Item_43);               // 43
                add(SKU_Item_44);               // 44
                add(SKU_Item_45);               // 45
                add(SKU_Item_46);               // 46
                add(SKU_Item_47);               // 47
                add(SKU_Item_48);               // 48
                add(SKU_Item_49);               // 49
                add(SKU_Item_50);               // 50
                add(SKU_Item_51);               // 51
                add(SKU_Item_52);               // 52
                add(SKU_Item_53);               // 53
                add(SKU_Item_54);               // 54
                add(SKU_Item_55);               // 55
                add(SKU_Item_56);               // 56
                add(SKU_Item_57);               // 57
                add(SKU_Item_58);               // 58
                add(SKU_Item_59);               // 59
            }});

    /* List of nonexpendable SKUs: these are acknowledged instead of consumed */
    private static final List<String> LIST_OF_NONEXPENDABLE_SKUS =
            Collections.unmodifiableList(new ArrayList<String>() {{
            }});

    /**
     * Converts global idx 1..LIST_OF_SKUS.size() to SKU string
     * Invalid input will return empty string
     * Must be called after constructor
     */
    public String GetSku(int i) {
        // Index 1 maps to element 0, so GetSku(1) gives "rome_pack_1"; zero or a negative index
        // returns the empty string, and callers must keep the index at or below
        // LIST_OF_SKUS.size().
        if (i > 0) {                            // Valid global SKU indexes start from 1
            return LIST_OF_SKUS.get(i - 1);
        } else
            return "";
    }

    /**
     * Converts SKU string to global idx 1..LIST_OF_SKUS.size()
     * Invalid input will return 0
     * Must be called after constructor
     */
    public int GetId(String s) {
        // Linear scan from 1 through the list size, comparing through GetSku so the returned value
        // is the same 1-based index; the first match wins, so for "rome_medals_1" the loop stops
        // at i = 6.
        for (int i = 1; i <= LIST_OF_SKUS.size(); i++) {
            if (s.equals(GetSku(i)))
                return i;
        }
        // Zero means the product id is not in the list; since valid indexes start at 1, zero never
        // collides with a real product.
        return 0;
    }

    /**
     * Decides acknowledge versus consume for handlePurchase by checking the purchase's first
     * product id against LIST_OF_NONEXPENDABLE_SKUS. With that list empty the loop body never runs
     * and the result is false, so every purchase is consumed.
     */
    public boolean IsNonexpendable(Purchase p) {
        List<String> purchaseSkus = p.getProducts();
        // Only element 0 is read, so a purchase holding several products is classified by its
        // first one.
        String skuToCancel = purchaseSkus.get(0);               //todo: check if there is always 1 item in that list
        for (int i = 1; i <= LIST_OF_NONEXPENDABLE_SKUS.size(); i++) {
            if (skuToCancel.equals(LIST_OF_NONEXPENDABLE_SKUS.get(i - 1)))
                return true;
        }
        return false;
    }

    private static final String TAG = "BillingLifecycle";

    /**
     * The purchase event is observable. Only one observer will be notified.
     */
    public SingleLiveEvent<List<Purchase>> purchaseUpdateEvent = new SingleLiveEvent<>();

    /**
     * Purchases owned by the user.
     */
    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();

    private BillingClient billingClient;

    /**
     * Captured once when the object is constructed; every purchase result and the billing flow
     * launch go to this activity, so later changes to what GetGameActivity returns are not seen
     * here.
     */
    RomeActivity GameActivity = RomeActivity.GetGameActivity();

    private Application app;

    // result code for an unknown purchase result
    private static final int PURCHASE_RESULT_UNKNOWN = -2;

    // consider a purchase cancelled if result code is this value
    private static final int PURCHASE_RESULT_CANCEL = -1;

    // consider a purchase successful if result code is this value
    private static final int PURCHASE_RESULT_SUCCESS = 0;

    // consider a purchase unsuccessful for any result code except PURCHASE_RESULT_SUCCESS value
    private static final int PURCHASE_RESULT_FAILED = 1;

    /**
     * Milliseconds used for exponential backoff.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    /**
     * Bound to the main looper, so the delayed reconnect posted by
     * retryBillingServiceConnectionWithExponentialBackoff runs on the main thread whatever thread
     * reported the disconnect.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * volatile so that a thread reading INSTANCE outside the lock in getInstance sees a fully
     * constructed object.
     */
    private static volatile BillingClientLifecycle INSTANCE;

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two racing callers from both constructing one.
     * The app argument matters only on the first call; later calls return the existing instance
     * and ignore it.
     */
    public static BillingClientLifecycle getInstance(final Application app) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Stores the Application only; the BillingClient is built in create, so create must run before
     * any method that touches billingClient.
     */
    public BillingClientLifecycle(Application app) {
        this.app = app;
    }

    /**
     * Create the BillingClient via BillingClient.newBuilder().
     * Must be after that use startConnection(BillingClientStateListener), and must
     * call endConnection() to disconnect.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Log.d(TAG, "ON_CREATE");

        // This object is the purchases listener, so flow results arrive in onPurchasesUpdated, and
        // below it is also the connection listener; enablePendingPurchases lets Play return
        // purchases in the pending state, which processPurchases and handlePurchase skip until
        // they become PURCHASED.
        billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build();

        // A freshly built client is not yet connected, so this starts the connection; the outcome
        // arrives in onBillingSetupFinished or onBillingServiceDisconnected.
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        // Ends the connection only when it is ready; a client that never connected is left as it
        // is.
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.endConnection();
        }
    }

    /**
     * Together these bound the retries: RECONNECT_TIMES counts attempts against
     * RECONNECT_MAX_TIMES, and the delay starts at 1000 ms and doubles up to 900000 ms, which is
     * 15 minutes.
     */
    private static final int RECONNECT_MAX_TIMES = 3;
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;
    private static final long SKU_DETAILS_REQUERY_TIME = 4L * 60L * 60L * 1000L;
    /**
     * Static and only ever incremented, so the retry budget is shared across instances and is not
     * restored by a successful connection.
     */
    private static int RECONNECT_TIMES = 0;

    /**
     * Called when the connection setup to Google Play Billing has finished.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());

        // Only a successful setup resets the delay to 1000 ms; a failed setup keeps the last
        // doubled value for the next retry.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Reset billing retry delay after successful connection
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
        }
    }

    /**
     * Called when the connection to Google Play Billing is lost; retries a limited number of times.
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
        // Retries while the counter is at most 3, so at most four delayed reconnects are scheduled
        // over the life of the process; after that a disconnect is only logged.
        if (!billingClient.isReady() && (RECONNECT_TIMES <= RECONNECT_MAX_TIMES))
        {
            Log.d(TAG, "BillingClient: Start connection...");
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }

    /**
     * Restarts the connection after a delay that doubles on each attempt, up to a maximum.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        // The counter rises before posting, so the check in onBillingServiceDisconnected counts
        // this attempt even if the delayed runnable has not run yet.
        RECONNECT_TIMES++;
        // The lambda reads the billingClient field when it fires, not when it is posted, so it
        // reconnects whichever client the field holds at that moment.
        handler.postDelayed(
                () -> billingClient.startConnection(BillingClientLifecycle.this),
                reconnectMilliseconds);
        // The delay is doubled after posting, so the current post uses the old value: retries come
        // after 1000, 2000, 4000, then 8000 ms; the 900000 ms cap is first hit on the tenth
        // doubling, since 1000 times 1024 exceeds it.
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Play calls this when a billing flow started by pay finishes; the response code picks which
     * result code the game receives.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Returns before any getResponseCode call below can dereference the missing result.
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        String responseString = "onPurchasesUpdated: responseCode:" + billingResult.getResponseCode() + ",debugMessage:" + billingResult.getDebugMessage();
        Log.d(TAG, responseString);

        // A successful update with a null list falls through to the final else, so it is reported
        // to the game as a failure with code 1.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            processPurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The -1 and 1 used in these branches match PURCHASE_RESULT_CANCEL and
            // PURCHASE_RESULT_FAILED. Failures carry m_productid, the index last passed to pay,
            // because there is no purchase to read it from; successes take the index from each
            // purchase in processPurchases.
            GameActivity.GooglePurchaseFinished(-1, m_productid, "", "");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The item is already owned: report failure and re-query existing purchases.
            GameActivity.GooglePurchaseFinished(1, m_productid, "", "");

            // Requerying sends the owned purchase through processPurchases, so if it is in the
            // PURCHASED state the game receives it with code 0 right after this code 1 report.
            queryPurchases();
        } else {
            // Handle any other error codes.
            GameActivity.GooglePurchaseFinished(1, m_productid, "", "");
        }
    }

    /**
     * Diagnostic only: counts acknowledged and unacknowledged purchases for the debug log and
     * changes no state.
     */
    private void logAcknowledgementStatus(List<Purchase> purchasesList) {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchasesList) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes +
                " unacknowledged=" + ack_no);
    }

    /**
     * Queries the product details of every known SKU and passes the formatted prices to the native game.
     */
    public void querySkuDetails() {
        Log.d(TAG, "querySkuDetails");

        // Sends one async request per list position, 59 in all, each for a single INAPP product;
        // replies arrive independently and in no set order, and each reply sets the price for its
        // own index.
        for (int id = 1; id <= LIST_OF_SKUS.size(); id++) {
            final String sku = GetSku(id);
            ImmutableList productList = ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> productDetailsList) {
                            // A null list is skipped without logging, so no price is passed for
                            // that product.
                            if (productDetailsList != null) {
                                for (ProductDetails productDetails : productDetailsList) {
                                    try
                                    {
                                        // The index comes from the returned product id rather than
                                        // the loop variable, because the callback runs after the
                                        // loop has moved on; this inner id shadows the loop's id.
                                        int id = GetId(productDetails.getProductId());
                                        // Any exception in this step, such as a product with no
                                        // one-time offer details, is caught per product, so one
                                        // bad entry does not stop the other prices in the same
                                        // reply.
                                        String price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                        Log.d(TAG, "Item[" + id + "]:" + price);
                                        ecNativeLib.nativeSetProductPrice(id, price);
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Static, so it holds the index of the most recent pay call across instances; if pay is called
     * again before Play answers, failure reports in onPurchasesUpdated carry the newer index.
     */
    static private int m_productid=0;
    public void pay(int id) {
        // Stored before the async query so onPurchasesUpdated can report cancellations and errors
        // against this product.
        m_productid = id;
        final String sku = GetSku(id);
        ImmutableList productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // Launching the flow needs ProductDetails, so the launch waits for this query. If Play
        // returns no details or a null list, nothing is launched and no result is reported to the
        // game for this call.
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        if (productDetailsList != null) {
                            for (ProductDetails productDetails : productDetailsList) {
                                try {
                                    ImmutableList productDetailsParamsList =
                                            ImmutableList.of(
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            .setProductDetails(productDetails)
                                                            .build()
                                            );

                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(productDetailsParamsList)
                                            .build();

                                    // Launch the billing flow
                                    BillingResult billingResult1 = billingClient.launchBillingFlow(GameActivity, billingFlowParams);
                                    // OK only means the purchase screen opened; the purchase
                                    // result itself arrives later in onPurchasesUpdated.
                                    int code = billingResult1.getResponseCode();
                                    if (code == BillingClient.BillingResponseCode.OK) {
                                        Log.i(TAG, "成功启动google支付");
                                        // Skips the failure report below for this product.
                                        continue;
                                    }

                                    Log.i(TAG, "LaunchBillingFlow Fail,code=" + code);
                                    // A launch failure is reported here with code 1 and the id
                                    // argument; exceptions caught below are only printed and send
                                    // no report.
                                    GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_FAILED, id, "", "");
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
        );
    }



    /**
     * Query Google Play Billing for existing purchases.
     * <p>
     * New purchases will be provided to PurchasesUpdatedListener.
     * You still need to check the Google Play Billing API to know when purchase tokens are removed.
     */
    public void queryPurchases() {
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: INAPP");

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                        // Existing purchases take the same path as new ones from
                        // onPurchasesUpdated, so each owned PURCHASED purchase is sent to the game
                        // again; the BillingResult is not checked.
                        processPurchases(purchases);
                    }
                }
        );
    }

    /**
     * Send purchase SKU, originalJson, and signature to the game to grant the purchased entitlement.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        if (purchasesList != null) {
            Log.d(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");

            // Platform Transaction Processing
            int id;
            String receipt;
            String signature;
            for (Purchase purchase : purchasesList)
            {
                // Pending purchases are not reported until a later update or query finds them
                // PURCHASED.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    Log.d(TAG, "processPurchases: purchase not completed, state=" + purchase.getPurchaseState());
                    continue;
                }
                // Only the first product id is used, and an id not in LIST_OF_SKUS yields index 0.
                id = GetId(purchase.getSkus().get(0));
                receipt = purchase.getOriginalJson();
                signature = purchase.getSignature();

                // Passes the receipt and signature as Play gave them; nothing here consumes the
                // purchase, so it stays owned and is reported again by every queryPurchases until
                // handlePurchase consumes it.
                GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_SUCCESS, id, receipt, signature);
            }
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }
        // isUnchangedPurchaseList always returns false, so this early return is never taken and
        // both LiveData values are posted on every call.
        if (isUnchangedPurchaseList(purchasesList)) {
            Log.d(TAG, "processPurchases: Purchase list has not changed");
            return;
        }
        // postValue delivers on the main thread, so this can run from billing callbacks on any
        // thread; a null list is posted too.
        purchaseUpdateEvent.postValue(purchasesList);
        purchases.postValue(purchasesList);
        if (purchasesList != null) {
            logAcknowledgementStatus(purchasesList);
        }
    }

    /**
     * Finishes a purchase given the game's index: queries owned INAPP purchases, finds those whose
     * first product maps to id, and for each PURCHASED one either acknowledges it when
     * nonexpendable or consumes it so it can be bought again and drops out of later queries.
     * Outcomes are only logged; the game is not told whether consumption succeeded.
     */
    public void handlePurchase(int id)
    {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                        if (purchaseList != null)
                        {
                            Log.d(TAG, "processPurchases: " + purchaseList.size() + " purchase(s)");

                            List<String> productIds=null;
                            for (Purchase p:purchaseList)
                            {
                                productIds = p.getProducts();

                                // Every matching purchase is handled, not only the first, so two
                                // owned purchases with the same index would both be consumed.
                                if(GetId(productIds.get(0)) == id)
                                {
                                    if (p == null) {
                                        return;
                                    }
                                    // Pending purchases are left alone; a later handlePurchase
                                    // call after they complete is the only path here that finishes
                                    // them.
                                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        if (IsNonexpendable(p)) {
                                            // An already acknowledged purchase is skipped, so
                                            // calling handlePurchase twice for a nonexpendable
                                            // index sends one acknowledgement.
                                            if (!p.isAcknowledged()) {
                                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                        AcknowledgePurchaseParams.newBuilder()
                                                                .setPurchaseToken(p.getPurchaseToken())
                                                                .build();
                                                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                                        new AcknowledgePurchaseResponseListener() {
                                                            @Override
                                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                                    Log.d(TAG, "onAcknowledgePurchaseResponse");
                                                                }
                                                            }
                                                        });
                                            }
                                        } else {
                                            // The purchase token names the exact purchase to
                                            // consume; a failed consume is neither logged nor
                                            // retried, so the purchase stays owned and
                                            // processPurchases reports it again on the next query.
                                            ConsumeParams consumeParams =
                                                    ConsumeParams.newBuilder()
                                                            .setPurchaseToken(p.getPurchaseToken())
                                                            .build();
                                            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                                @Override
                                                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                        Log.d(TAG, "onConsumeResponse");
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Check whether the purchases have changed before posting changes.
     */
    private boolean isUnchangedPurchaseList(List<Purchase> purchasesList) {
        // TODO: Optimize to avoid updates with identical data.
        return false;
    }
}
