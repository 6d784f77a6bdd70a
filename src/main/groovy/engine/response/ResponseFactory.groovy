/*
 * Reads response XML into an EvaluationResponse. The root's ack is kept apart from its other
 * attributes, and each child element is sorted into benefits or loyalty parts by its name. It also
 * builds bare error responses that carry only an ack.
 */
package engine.response

import catalog.Ticket

class ResponseFactory {

    /**
     * Reads a response's XML text, the console's or a local one, into an EvaluationResponse.
     */
    static EvaluationResponse makeEvaluationResponseFromConsole(Ticket ticket, String xml) {
        Node root = new XmlParser().parseText(xml)
        Map attributes = new LinkedHashMap(root.attributes())
        // A missing ack gives 0, OPERATION_OK. Removing ack leaves only the other root attributes,
        // such as transactionId, in attributes.
        EvaluationResponse er = new EvaluationResponse(ticket: ticket, ack: (attributes.remove("ack") ?: 0) as int, attributes: attributes)
        // Only element children are read, so text between tags is skipped. A name with no case
        // below is dropped.
        root.children().findAll { it instanceof Node }.each { Node node ->
            switch (node.name()) {
                case "benefit":
                    // Each item child becomes a BenefitApply, with its text attributes converted,
                    // so value "3.00" gives 3.0.
                    er.benefits << [args: node.attributes(), applies: node.get("item").collect { Node i ->
                        new BenefitApply(sequence: i.@sequence as Integer, value: i.@value as double) }]
                    break
                case "customer":
                    er.loyalty.customers << new LoyaltyElement(attributes: node.attributes(),
                            cards: node.get("card").collect { element(it) }, coupons: node.get("coupon").collect { element(it) })
                    break
                case "store": er.loyalty.stores << element(node); break
                // These are the root's coupon elements only; coupons nested in a customer go to
                // that customer's coupons instead.
                case "coupon": er.loyalty.coupons << element(node); break
                case "error": er.loyalty.errors << element(node); break
            }
        }
        return er
    }

    static EvaluationResponse makeErrorResponse(Ticket ticket, int ack) {
        return new EvaluationResponse(ticket: ticket, ack: ack)
    }

    /**
     * Only the attributes are kept; any children of the element are dropped.
     */
    private static LoyaltyElement element(Node node) {
        return new LoyaltyElement(attributes: node.attributes())
    }
}
