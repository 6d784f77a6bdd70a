package engine.benefit

import catalog.Item
import catalog.Ticket
import engine.response.BenefitApply

/**
 * A benefit with a money value, spread over the benefited items in proportion to their amounts.
 */
abstract class MonetaryBenefitBase extends BenefitBase {

    /**
     * Sets the item's share: xpToUse is the item's amount, xpSum the sum over the benefited items and
     * xpPartial the sum of the items before it.
     */
    abstract void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpToUse, double xpSum, double xpPartial, Ticket ticket)

    /** The benefit's whole value over that sum, unrounded. */
    abstract double getTotalBenefit(double xpSum)
}
