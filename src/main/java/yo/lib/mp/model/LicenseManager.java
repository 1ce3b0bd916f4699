package yo.lib.mp.model;

import billing.BillingModel;

/** The user's licence: free unless the store's billing has a purchase on record. */
public class LicenseManager {
    /** The purchases billing reports; set at start in the free edition. */
    public BillingModel billingModel;

    public boolean isFree() {
        return !isSubscriptionPowered();
    }

    public boolean isSubscriptionPowered() {
        // With no billing model or no purchases the licence is free. Any single purchase counts.
        return billingModel != null && !billingModel.getPurchases().isEmpty();
    }

    /** Billing reports no trial periods, so no licence is a trial. */
    public boolean isTrial() {
        return false;
    }

    /** Nothing to start: the licence is read from billing when asked. */
    public void start() {
    }
}
