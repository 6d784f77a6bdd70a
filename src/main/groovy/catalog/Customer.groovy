package catalog

class Customer implements Serializable {
    Integer sequence
    String id
    String type
    String[] segment
    /** Named balances, such as "balance1", that a benefit may narrow itself to and spend. */
    Map<String, Double> balances = [:]
    boolean customerDiscountApplied
}
