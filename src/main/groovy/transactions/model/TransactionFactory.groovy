package transactions.model

import catalog.Ticket

class TransactionFactory {

    /**
     * A new committed transaction, with its own id, of the ticket and the benefits applied to it.
     */
    static Transaction makeTransactionFinish(Ticket ticket, List optionalApplies) {
        return new Transaction(transactionId: UUID.randomUUID().toString(), offline: ticket.offline,
                transactionStatus: TransactionStatus.COMMITTED.toString(), ticket: ticket, applies: optionalApplies)
    }
}
