package billing

import backend.BillingSdk

/** Connects the app to the store's billing and keeps its [BillingModel]. */
class BillingHelper {
    private val model = BillingModel()

    /**
     * Always returns the one model this helper keeps; start() refills its purchases.
     */
    fun createBillingModel(): BillingModel = model

    /** Reads the purchases on record. */
    fun start() {
        model.purchases = BillingSdk.queryPurchases()
    }
}
