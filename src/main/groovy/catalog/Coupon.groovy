/*
 * A ticket coupon, serializable so that cloneTicket can deep-copy it.
 */
package catalog

class Coupon implements Serializable {
    String id
    String type
    Double amount
    Double qty
    Integer sequence
}
