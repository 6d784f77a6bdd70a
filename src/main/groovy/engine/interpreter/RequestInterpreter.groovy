package engine.interpreter

import catalog.Coupon
import catalog.Customer
import catalog.Item
import catalog.Loyaltycard
import catalog.Ticket
import engine.operation.Operation
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.text.SimpleDateFormat

/**
 * Turns the caller's input, a JSON string or the Map parsed from one, into the Operation that a
 * status names, holding the Ticket built from that input. Input keys are the ticket's property
 * names; items, customers, coupons and loyaltycards come as lists and are keyed by sequence. A
 * date comes as epoch milliseconds or as yyyy-MM-dd'T'HH:mm:ss.
 */
class RequestInterpreter {
    private static final Map<String, Class> ENTRIES = [items: Item, customers: Customer, coupons: Coupon, loyaltycards: Loyaltycard]

    Operation interpret(Object ticket, String status, boolean evaluate, boolean initTck) {
        Operation operation = Operation.makeOperationFromStatus(status)
        operation.ticket = buildTicket(ticket)
        operation.ticket.evaluate = evaluate
        operation.ticket.initTck = initTck
        return operation
    }

    /**
     * Builds the operation that commandArgs names under "status", its "evaluate" and "initTck"
     * entries as the flags.
     */
    Operation interpretControl(Object ticket, Map commandArgs) {
        return interpret(ticket, (String) commandArgs.status, Boolean.valueOf("${commandArgs.evaluate}"), Boolean.valueOf("${commandArgs.initTck}"))
    }

    static Map toMap(Object input) {
        return input instanceof Map ? (Map) input : (Map) new JsonSlurper().parseText(input.toString())
    }

    /**
     * Builds the ticket from a copy of the input, so that what the evaluation spends, such as a
     * customer's balance, is not taken from the caller's own map.
     */
    private static Ticket buildTicket(Object input) {
        Ticket ticket = new Ticket()
        toMap(input instanceof Map ? JsonOutput.toJson(input) : input).each { String key, value ->
            if (ENTRIES[key]) {
                ticket.setProperty(key, value.withIndex().collectEntries { Map entry, int i ->
                    [((entry.sequence ?: i + 1) as Integer): ENTRIES[key].newInstance(entry)] })
            } else if (key == "date" && value != null) {
                ticket.date = value instanceof Number ? new Date(value as long) : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(value.toString())
            } else {
                ticket.setProperty(key, value)
            }
        }
        return ticket
    }
}
