package cache

import catalog.Item
import catalog.Ticket
import catalog.base.ItemBase
import engine.benefit.MonetaryBenefitBase
import engine.benefit.PercentageDiscountBenefit
import engine.response.BenefitApply
import engine.response.EvaluationResponse
import groovy.json.JsonSlurper

/**
 * Holds the loaded promotions and the tickets last evaluated, and evaluates tickets locally: each
 * promotion's benefit is spread over the items it benefits, in proportion to their prices.
 */
class CacheDataManager {
    private static final Map<String, Class<? extends MonetaryBenefitBase>> BENEFITS = [PercentageDiscount: PercentageDiscountBenefit]

    /** keyTicket to the ticket last evaluated. */
    static Map<String, Ticket> tickets = [:]
    /** The promotions' definitions, as the promotions file gives them. */
    private static List<Map> promotions = []

    static void load(File promotionsFile) {
        promotions = (List<Map>) new JsonSlurper().parse(promotionsFile)
    }

    static void stop() {
        promotions = []
        tickets.clear()
        Configuration.loadedOk = false
    }

    /** The evaluation's text: XML, or JSON when the ticket asks for JSON. */
    static String evaluate(Ticket ticket) {
        String xml = evaluateBase(ticket).buildResponse()
        return ticket.responseJson ? EvaluationResponse.toJson(xml) : xml
    }

    /** Every BenefitApply of the evaluation. */
    static List<BenefitApply> evaluateAsCollection(Ticket ticket) {
        return evaluateBase(ticket).benefits.collectMany { it.applies }
    }

    /**
     * Evaluates the ticket and keeps it as the ticket last evaluated under its key.
     */
    static EvaluationResponse evaluateBase(Ticket ticket) {
        tickets[ticket.keyTicket] = ticket
        EvaluationResponse response = new EvaluationResponse(ticket: ticket)
        if (!ticket.evaluate) return response
        promotions.eachWithIndex { Map definition, int index ->
            MonetaryBenefitBase benefit = BENEFITS[definition.benefitType].newInstance(definition)
            Collection<Item> benefited = benefit.getAllBenefitSet(ticket)
            double sum = benefited.sum(0d) { Item item -> item.getNumericValue(ItemBase.PRICE) }
            double partial = 0
            List<BenefitApply> applies = benefited.collect { Item item ->
                double amount = item.getNumericValue(ItemBase.PRICE)
                BenefitApply apply = new BenefitApply(sequence: item.sequence)
                benefit.calculateProportionalAppliedValue(apply, item, amount, sum, partial, ticket)
                partial += amount
                return apply
            }
            if (applies) response.benefits << [args: benefit.responseArgs(index, applies), applies: applies]
        }
        return response
    }
}
