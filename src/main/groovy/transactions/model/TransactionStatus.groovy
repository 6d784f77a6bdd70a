package transactions.model

enum TransactionStatus {
    /** Saved offline, to be sent to the console later. */
    COMMIT_PENDING,
    /** Sent to the console to be committed. */
    COMMITTED
}
