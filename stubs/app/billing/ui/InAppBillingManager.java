package app.billing.ui;

import android.content.Context;

/**
 * Stand-in for the in-app billing service, which is not rebuilt here: it connects to no store and
 * nothing is ever purchased.
 */
public final class InAppBillingManager {

    public static void startBilling(Context context, String productId) {
    }
}
