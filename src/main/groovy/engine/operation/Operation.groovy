package engine.operation

import catalog.Ticket
import engine.response.EvaluationResponse
import groovy.util.logging.Log

/**
 * An operation on one ticket, made from the status that the caller names.
 */
@Log
abstract class Operation {
    private static final Map<String, Class<? extends Operation>> OPERATIONS =
            [auto: OperationAuto, finish: OperationFinish, loyaltyvalidation: OperationLoyaltyvalidation]

    Ticket ticket

    /** Runs the operation and gives its response text. */
    abstract String evaluate()

    /** Runs the operation and gives its parsed response. */
    abstract EvaluationResponse evaluateBase()

    /**
     * Gives the response's XML text as it is, or turned into JSON when the ticket asks for JSON.
     */
    String formatResponse(String response) {
        return ticket.responseJson ? EvaluationResponse.toJson(response) : response
    }

    long loggerTimeStart(String method) {
        log.info("-->${method}")
        return System.currentTimeMillis()
    }

    void loggerTimeStop(String method, long startTime, String response) {
        log.info("<--${method}: ${System.currentTimeMillis() - startTime} ms")
        log.fine("${method}: response: ${response}")
    }

    static Operation makeOperationFromStatus(String status) {
        Class<? extends Operation> operation = OPERATIONS[status]
        if (operation == null) {
            throw new IllegalArgumentException("Unknown operation status: ${status}")
        }
        return operation.newInstance()
    }
}
