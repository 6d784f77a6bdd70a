/*
 * A ticket loyalty card, serializable so that cloneTicket can deep-copy it.
 */
package catalog

class Loyaltycard implements Serializable {
    String id
    String type
    Double amount
    Double originalAmount
    Double chargeAmount
    Integer sequence
}
