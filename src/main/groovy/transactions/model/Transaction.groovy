package transactions.model

import catalog.Ticket

/**
 * A transaction that a finish commits: the ticket and the benefits applied to it.
 */
class Transaction {
    String transactionId
    boolean offline
    String transactionStatus
    Ticket ticket
    List applies
}
