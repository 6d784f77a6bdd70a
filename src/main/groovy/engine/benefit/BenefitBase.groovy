package engine.benefit

import cache.Configuration
import catalog.Item
import catalog.Ticket
import engine.response.BenefitApply

/**
 * A promotion's benefit, made from the promotion's definition: the items it names by code (all
 * the ticket's items when it names none) and, optionally, a limit on its total value.
 */
abstract class BenefitBase {
    String id
    String benefitType
    String value
    String unit
    String name
    List<String> itemCodes = []
    Double limit
    /** What this benefit has given so far in the evaluation. */
    double accumulated

    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        return [index: index, promotionId: id, benefitType: benefitType,
                amount: Configuration.format(benefitAppliedElements.sum(0d) { it.value })]
    }

    Collection<Item> getAllBenefitSet(Ticket ticket) {
        return ticket.items.values().findAll { !itemCodes || itemCodes.contains(it.code) }
    }

    /**
     * Cuts the value so that the benefit's running total stays within its limit, and adds it to
     * that total.
     */
    void checkPartialAccumulatedLimits(BenefitApply benefitAppliedElement, Ticket ticket) {
        if (limit != null) {
            benefitAppliedElement.value = Math.max(0d, Math.min(benefitAppliedElement.value, Configuration.roundDecimal(limit - accumulated)))
        }
        accumulated += benefitAppliedElement.value
    }

    /**
     * Where a benefit draws on a customer balance as it applies, it spends it here; the percentage
     * discount spends balance1 when it narrows its set instead, so this spends nothing.
     */
    void updateTicketCustomerBalances(BenefitApply benefitAppliedElement, Ticket ticket) {
    }
}
