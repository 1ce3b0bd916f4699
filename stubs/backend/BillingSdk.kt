package backend

/** Stand-in for the store's billing SDK (not served on these machines): no purchase is on record, so the app stays unpaid. */
object BillingSdk {
    fun queryPurchases(): List<String> = emptyList()
}
