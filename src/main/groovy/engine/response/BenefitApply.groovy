package engine.response

/**
 * One benefit's share on one item.
 */
class BenefitApply {
    Integer sequence
    double value
    Double staggeredValue
}
