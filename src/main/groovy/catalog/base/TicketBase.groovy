/*
 * The ticket as the interpreter builds it from the caller's input: its flags, its store data and
 * its items, customers, coupons and loyalty cards, each map keyed by the entry's sequence.
 */
package catalog.base

import catalog.Coupon
import catalog.Customer
import catalog.Item
import catalog.Loyaltycard

class TicketBase implements Serializable {
    String keyTicket
    Date date = new Date()
    boolean offline
    boolean autoCommit
    boolean initTck
    boolean evaluate
    boolean extendedResponse
    Integer mapVersion
    String zone
    String subZone
    /** Comma list of the card types that the auto operation adds; "all" admits every type. */
    String autoCards = ""
    boolean forceParticipants
    boolean responseJson
    boolean ignoreBalances
    Map<Integer, Item> items = [:]
    Map<Integer, Customer> customers = [:]
    Map<Integer, Coupon> coupons = [:]
    Map<Integer, Loyaltycard> loyaltycards = [:]
}
