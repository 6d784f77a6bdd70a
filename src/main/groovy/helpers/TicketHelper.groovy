package helpers

import catalog.Customer
import catalog.Ticket

class TicketHelper {

    /** The ticket's first customer, or null. */
    static Customer getCustomer(Ticket ticket) {
        return ticket.customers ? ticket.customers.values().first() : null
    }

    /**
     * The items, in order, as long as their summed field stays within the limit.
     */
    static Collection buildPartialBenefitedSet(Collection items, Double limit, String field) {
        double sum = 0
        return items.takeWhile { (sum += it.getNumericValue(field)) <= limit }
    }
}
