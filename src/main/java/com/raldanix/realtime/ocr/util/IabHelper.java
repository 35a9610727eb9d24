/*
 * Wraps the in-app billing service behind its AIDL interface. startSetup binds the service and
 * stores it in mService, and every other call needs that field, so those calls must come after
 * setup reports success. Without it, launchPurchaseFlow reports billing unavailable and the async
 * calls turn the resulting exception into an IABHELPER_ERROR result. launchPurchaseFlow keeps its
 * request code and listener until the host activity forwards the result to handleActivityResult.
 * queryInventoryAsync and consumeAsync run their store call on a new thread through StoreCall, and
 * an ITEM_ALREADY_OWNED answer sets the static giapagato flag.
 */
package com.raldanix.realtime.ocr.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service, version 3: setup, the purchase flow, the
 * inventory and consumption. Listeners are called on the thread that made the call.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * Code for failures inside this helper, such as exceptions or missing data; it is negative,
     * unlike the store codes above.
     */
    public static final int IABHELPER_ERROR = -1000;
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Set when the store answers that the item is already owned.
     */
    public static boolean giapagato = false;

    Context mContext;
    IInAppBillingService mService;
    /**
     * Request code and listener of the one pending purchase. A new launch overwrites both, and
     * handleActivityResult clears the listener.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The public key is for checking the store's signatures, which this helper does not do.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so the helper holds no activity; the key argument
        // is not stored.
        mContext = ctx.getApplicationContext();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, launchPurchaseFlow reports unavailable and the async calls
                // fail until the service connects again.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // asInterface returns null for a null binder, which is reported as billing
                // unavailable.
                if (mService == null) {
                    listener.onIabSetupFinished(unavailable());
                    return;
                }
                try {
                    // The store's code is passed on as it is; any non-zero value makes the result
                    // a failure.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response,
                            response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported."));
                } catch (Exception e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_ERROR, "Setup failed: " + e));
                }
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returns false when no matching service exists. The listener is then called
        // at once, before startSetup returns.
        if (!mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(unavailable());
        }
    }

    /**
     * Asks the store for a buy intent and starts it for a result with the request code.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (mService == null) {
            listener.onIabPurchaseFinished(unavailable(), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            // Bundle.getInt gives 0 when the key is absent, so a bundle holding only BUY_INTENT
            // counts as OK.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(storeResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Saved before the intent starts, so handleActivityResult can match the result that
            // comes back.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Covers remote errors and a missing BUY_INTENT, for which getIntentSender is called
            // on null and throws.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Purchase failed: " + e), null);
        }
    }

    /**
     * Hands the purchase flow's result to its listener. Returns false for other requests.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A false return tells the caller that the result is not this purchase and must be handled
        // elsewhere.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a repeated result with the same code returns false
        // and the listener is called once per launch.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Null data in IAB result."), null);
            return true;
        }
        // A missing response code counts as OK.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // A cancelled activity carrying an OK code becomes USER_CANCELED; e.g. RESULT_CANCELED
        // with code 0 gives 1. A non-zero store code is kept whatever the result code.
        if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(storeResult(response, "Problem purchasing item."), null);
            return true;
        }
        // Null or malformed INAPP_PURCHASE_DATA makes the Purchase constructor throw, which is
        // reported as a parse failure.
        try {
            listener.onIabPurchaseFinished(new IabResult(response, "Success."),
                    new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA")));
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to parse purchase data."), null);
        }
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        new StoreCall() {
            @Override
            IabResult call() throws Exception {
                // A null bundle from the store makes the next line throw. StoreCall turns that
                // into an IABHELPER_ERROR result, and the listener still receives the empty
                // inventory.
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                for (int i = 0; purchases != null && i < purchases.size(); i++) {
                    Purchase purchase = new Purchase(purchases.get(i));
                    // Keyed by SKU; a later purchase with the same SKU replaces the earlier one.
                    inventory.mPurchaseMap.put(purchase.getSku(), purchase);
                }
                // The store's code is read after the list, so the inventory is filled even when
                // the code is not OK.
                return new IabResult(owned.getInt("RESPONSE_CODE"), "Inventory query.");
            }

            @Override
            void done(IabResult result) {
                listener.onQueryInventoryFinished(result, inventory);
            }
        }.start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // The token is read on the calling thread, before the background call starts.
        final String token = purchase.mToken;
        new StoreCall() {
            @Override
            IabResult call() throws Exception {
                return new IabResult(mService.consumePurchase(API_VERSION, mContext.getPackageName(), token),
                        "Consume " + purchase.getSku() + ".");
            }

            @Override
            void done(IabResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        }.start();
    }

    /**
     * A call to the store on a thread of its own, whose result is handed back on the calling thread.
     */
    private abstract static class StoreCall implements Runnable {
        /**
         * Created by the constructor, so it is bound to the looper of the thread that builds the
         * StoreCall; that thread must have a looper.
         */
        private final Handler handler = new Handler();
        private IabResult result;

        abstract IabResult call() throws Exception;

        abstract void done(IabResult result);

        void start() {
            new Thread(this).start();
        }

        @Override
        public void run() {
            try {
                // Any exception, a null mService included, becomes an IABHELPER_ERROR result, so
                // done is posted on every path.
                result = call();
            } catch (Exception e) {
                result = new IabResult(IABHELPER_ERROR, "Store call failed: " + e);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    done(result);
                }
            });
        }
    }

    private static IabResult unavailable() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    }

    private static IabResult storeResult(int response, String message) {
        // Both the buy-intent request and the returned activity result pass store codes through
        // here, so either one can set the flag.
        if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            giapagato = true;
        }
        return new IabResult(response, message);
    }
}
