/*
 * Validates the ticket's customers, cards and coupons with the console. The console answers with
 * each customer's type, segment, cards and coupons, the store's zone, the ticket coupons it knows
 * and an error element for what it does not know.
 */
package engine.operation

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory
import groovy.json.JsonOutput

import java.util.logging.Level
import java.util.logging.Logger

class OperationLoyaltyvalidation extends Operation implements ConsoleInteraction {

    private static final transient Logger log = Logger.getLogger("engine.operation.OperationLoyaltyvalidation")

    /** Sent with the ticket: asks the console to bring the customers' limits up to date. */
    boolean limitSync

    @Override
    String evaluate() {
        try {
            return formatResponse(remoteEvaluation())
        } catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) log.severe("<--processLoyaltyvalidation:Error: " + ex.getMessage())
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, ticket)
        }
    }

    @Override
    EvaluationResponse evaluateBase() {
        try {
            return ResponseFactory.makeEvaluationResponseFromConsole(ticket, remoteEvaluation())
        } catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) log.severe("<--OperationLoyaltyvalidation:error: " + ex.getMessage())
            return ResponseFactory.makeErrorResponse(ticket, ResponseCodes.LOYALTY_ERROR)
        }
    }

    /**
     * Evaluates remotely and keeps the raw console response in the result.
     */
    EvaluationResponse evaluateCommonAndBase() {
        try {
            String remoteEvaluationResult = remoteEvaluation()
            EvaluationResponse er = ResponseFactory.makeEvaluationResponseFromConsole(ticket, remoteEvaluationResult)
            er.rawResponse = remoteEvaluationResult
            return er
        } catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) log.severe("<--OperationLoyaltyvalidation:error: " + ex.getMessage())
            return ResponseFactory.makeErrorResponse(ticket, ResponseCodes.LOYALTY_ERROR)
        }
    }

    @Override
    String remoteEvaluation() {
        return sendMessageToConsole(JsonOutput.toJson([ticket: ticket, limitSync: limitSync]), "loyaltyvalidation", ticket)
    }
}
