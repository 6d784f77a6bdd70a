/*
 * The response of an evaluation, local or from the console, in one XML shape:
 *   <response ack="0" transactionId="...">
 *     <benefit index="0" promotionId="P10" ...><item sequence="1" value="3.00"/></benefit>
 *     <customer id="C1" type="gold" segment="vip,club"><card .../><coupon .../></customer>
 *     <store zone="NORTH" subZone="N1"/>
 *     <coupon barcode="Q10" couponId="TENOFF" amount="10"/>
 *     <error code="UNKNOWN_CUSTOMER" customer="C9"/>
 *   </response>
 * Every element is optional; the root's attributes besides ack go to attributes.
 */
package engine.response

import cache.Configuration
import catalog.Ticket
import groovy.json.JsonOutput
import groovy.xml.MarkupBuilder

class EvaluationResponse {
    Ticket ticket
    int ack = ResponseCodes.OPERATION_OK
    /** The root's attributes besides ack, such as transactionId. */
    Map attributes = [:]
    /** The unparsed text that this response was read from, where it was kept. */
    String rawResponse
    /** Each benefit as [args: its response attributes, applies: its BenefitApply list]. */
    List<Map> benefits = []
    Loyalty loyalty = new Loyalty()

    String buildResponse() {
        StringWriter out = new StringWriter()
        MarkupBuilder xml = new MarkupBuilder(out)
        xml.doubleQuotes = true
        xml.response([ack: ack] + attributes) {
            benefits.each { Map b ->
                xml.benefit(b.args) {
                    b.applies.each { BenefitApply a -> xml.item(sequence: a.sequence, value: Configuration.format(a.value)) }
                }
            }
            loyalty.customers.each { LoyaltyElement c ->
                xml.customer(c.attributes) {
                    c.cards.each { xml.card(it.attributes) }
                    c.coupons.each { xml.coupon(it.attributes) }
                }
            }
            loyalty.stores.each { xml.store(it.attributes) }
            loyalty.coupons.each { xml.coupon(it.attributes) }
            loyalty.errors.each { xml.error(it.attributes) }
        }
        return out.toString()
    }

    /**
     * The text of an error response with this ack; a non-zero code is added to the root.
     */
    static String error(int ack, int code, Ticket ticket) {
        EvaluationResponse er = ResponseFactory.makeErrorResponse(ticket, ack)
        if (code != 0) er.attributes.code = code
        return er.buildResponse()
    }

    /**
     * The text of the success response for a transaction that was saved offline.
     */
    static String offlineSuccess(Ticket ticket, transactionId) {
        return new EvaluationResponse(ticket: ticket, attributes: [transactionId: transactionId, offline: true]).buildResponse()
    }

    /**
     * Turns a response's XML text into JSON: each element an object of its attributes, with a list
     * for each name of its child elements.
     */
    static String toJson(String xml) {
        Node root = new XmlParser().parseText(xml)
        return JsonOutput.toJson([(root.name()): toMap(root)])
    }

    private static Map toMap(Node node) {
        Map map = new LinkedHashMap(node.attributes())
        node.children().findAll { it instanceof Node }.each { Node child ->
            ((List) (map[child.name()] = map[child.name()] ?: [])) << toMap(child)
        }
        return map
    }

    EmbeddedResponse toEmbedded() {
        return new EmbeddedResponse(this)
    }
}

/**
 * The loyalty parts of a response.
 */
class Loyalty {
    List<LoyaltyElement> customers = []
    List<LoyaltyElement> stores = []
    List<LoyaltyElement> coupons = []
    List<LoyaltyElement> errors = []
}

/**
 * One loyalty element: its attributes and, for a customer, its cards and coupons.
 */
class LoyaltyElement {
    Map attributes = [:]
    List<LoyaltyElement> cards = []
    List<LoyaltyElement> coupons = []
}
