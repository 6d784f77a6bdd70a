package catalog.base

class ItemBase implements Serializable {
    /** The line's price: unit price times quantity. */
    public static final String PRICE = "price"
    /** The line's price plus its taxes. */
    public static final String PRICE_WITH_TAXES = "priceWithTaxes"

    String code
    Integer sequence
    double qty = 1
    /** The unit price. */
    double magnitude
    /** The tax amount of the whole line. */
    double taxes

    /**
     * Gives the named numeric value: PRICE, PRICE_WITH_TAXES or a numeric property such as qty.
     */
    double getNumericValue(String field) {
        double price = magnitude * qty
        if (field == PRICE) return price
        if (field == PRICE_WITH_TAXES) return price + taxes
        return (double) getProperty(field)
    }
}
