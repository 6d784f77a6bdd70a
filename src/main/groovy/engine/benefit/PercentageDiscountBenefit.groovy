/*
 * Applies a percentage discount to the items of a ticket. The percent arrives as a string, is kept
 * as the base value and parsed into valueNum. valueNum then drives the total, per-item and
 * response calculations. Before distributing the discount, getAllBenefitSet may narrow the
 * benefited items to a customer's balance1 and spend that balance.
 */
package engine.benefit

import cache.Configuration
import catalog.Customer
import catalog.Item
import catalog.Ticket
import catalog.base.ItemBase
import engine.response.BenefitApply
import helpers.TicketHelper
import java.util.logging.Logger

/**
 * Representation of percentage discount benefit as defined on engine
 * Contract: benefitType, percent, unit, name
 */
class PercentageDiscountBenefit extends MonetaryBenefitBase {
    private static final transient Logger log = Logger.getLogger("engine.benefit.PercentageDiscountBenefit")

    double            valueNum

    PercentageDiscountBenefit() {
        super()
        benefitType = "PercentageDiscount"
    }

    void setPercent(String percent) {
        setValue(percent)
        // For example, "15" gives valueNum 15.0; a non-numeric string throws here.
        valueNum = getValue().toDouble()
    }

    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpToUse, double xpSum, double xpPartial, Ticket ticket) {
        // A staggered value replaces valueNum when present; by Groovy truth a null or 0 staggered
        // value falls back to valueNum.
        calculateProportionalAppliedValue(benefitAppliedElement, item, benefitAppliedElement.getStaggeredValue() ?: valueNum,
                xpToUse, xpSum, xpPartial, this, ticket)
    }
    static calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double valueNum, double xpToUse, double xpSum, double xpPartial, BenefitBase benefit, Ticket ticket) {
        // Rounding the running totals and taking their difference makes the per-item parts add up
        // to the rounded discount on the whole sum. For example, at 10 % with xpPartial 30 and
        // xpToUse 20, this gives 5.00 - 3.00 = 2.00.
        benefitAppliedElement.setValue(Configuration.roundDecimal((xpPartial + xpToUse) * (valueNum / 100)) -
                Configuration.roundDecimal(xpPartial * (valueNum / 100))) // Calcular los de arriba y restar
        benefit.checkPartialAccumulatedLimits(benefitAppliedElement, ticket)
        benefit.updateTicketCustomerBalances(benefitAppliedElement, ticket)
        return null
    }

    @Override
    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        Map args = super.responseArgs(index, benefitAppliedElements)
        // Formats the stored string value again rather than using valueNum.
        args.put("discountPercentage", Configuration.format(value.toDouble()))
        if (unit != null)
            args.put("unit", unit)
        if (name != null)
            args.put("name", name)
        return args
    }

    @Override
    double getTotalBenefit(double xpSum) {
        // No rounding here; for example, xpSum 200 at 15 % gives 30.0.
        return xpSum * (valueNum / 100)
    }

    @Override
    Collection<Item> getAllBenefitSet(Ticket ticket) {
        Collection res = super.getAllBenefitSet(ticket)

        Customer customer = TicketHelper.getCustomer(ticket)
        boolean itemWithTaxes = res.any { it.getTaxes() > 0.0 }
        // Narrowing happens only when the customer has a balance1 entry and at least one item has
        // taxes above zero.
        if (customer != null && customer.getBalances().containsKey("balance1") && itemWithTaxes) {
            res = TicketHelper.buildPartialBenefitedSet(res, (Double) customer.getBalances().get("balance1"), ItemBase.PRICE_WITH_TAXES)
            if (!ticket.getIgnoreBalances()) {
                Map balances = customer.getBalances()
                // The balance drops by the summed with-tax prices of the narrowed set; for
                // example, 50 minus items worth 30 leaves 20.
                balances.put("balance1", balances.get("balance1") - (Double) res.sum(0.0d) { Item i -> i.getNumericValue(ItemBase.PRICE_WITH_TAXES) })
                customer.setCustomerDiscountApplied(true)
            }
        }
        return res
    }

}
