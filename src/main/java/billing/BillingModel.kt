package billing

/** The user's purchases as the store's billing reports them. */
class BillingModel {
    var purchases: List<String> = emptyList()
        /**
         * Only code in this module may set it, as start() does.
         */
        internal set
}
