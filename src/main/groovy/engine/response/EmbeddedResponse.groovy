package engine.response

import cache.Configuration
import catalog.Item
import catalog.base.ItemBase
import engine.interpreter.RequestInterpreter

/**
 * What the calling program gets back from an evaluation: the ack and the root's attributes, the
 * discount that each item got, the benefits and the loyalty parts.
 */
class EmbeddedResponse {
    /**
     * The caller's original item prices and the coupon prefixes, kept by the last evaluate for the
     * next response alone: the first toEmbedded after it takes them.
     */
    private static Map saved

    int ack
    Map attributes
    /** Each benefited item: sequence, discount (its benefits' sum) and originalPrice where kept. */
    List<Map> items
    /** Each benefit's response attributes with its applies. */
    List<Map> benefits
    List<Map> customers
    List<Map> stores
    List<Map> coupons
    List<Map> errors
    String ignoreCouponPrefix
    String insertCouponPrefix

    EmbeddedResponse(EvaluationResponse er) {
        Map kept = saved ?: [:]
        saved = null
        ack = er.ack
        attributes = er.attributes
        Map<Integer, Double> discounts = [:]
        er.benefits.each { Map b ->
            b.applies.each { BenefitApply a -> discounts[a.sequence] = Configuration.roundDecimal((discounts[a.sequence] ?: 0d) + a.value) }
        }
        items = discounts.collect { sequence, discount -> [sequence: sequence, discount: discount, originalPrice: kept.prices?.get(sequence)] }
        benefits = er.benefits.collect { Map b -> b.args + [applies: b.applies] }
        customers = er.loyalty.customers.collect { it.attributes + [cards: it.cards*.attributes, coupons: it.coupons*.attributes] }
        stores = er.loyalty.stores*.attributes
        coupons = er.loyalty.coupons*.attributes
        errors = er.loyalty.errors*.attributes
        ignoreCouponPrefix = kept.ignoreCouponPrefix
        insertCouponPrefix = kept.insertCouponPrefix
    }

    /**
     * Keeps the caller's item prices, as they came in, and the configured coupon prefixes for the
     * next response.
     */
    static void saveOriginalValuesAndLoadPrefixs(Object ticket) {
        Map input = RequestInterpreter.toMap(ticket)
        saved = [prices: input.items?.collectEntries { [(it.sequence as Integer): new Item(it).getNumericValue(ItemBase.PRICE)] },
                 ignoreCouponPrefix: Configuration.getIgnoreCouponPrefix(), insertCouponPrefix: Configuration.getInsertCouponPrefix()]
    }
}
