/*
 * Implements the shared console behaviour for operations. A message is sent to the remote console
 * only when the overridable precondition check returns OPERATION_OK and the client channel is
 * active; otherwise an error response is built for the ticket. As an alternative path, a
 * transaction can be written as a JSON file in the offline folder and reported as an offline
 * success. Implementers supply remoteEvaluation, which chooses between these paths.
 */
package engine.operation

import cache.Configuration

import catalog.Ticket

import communication.PromoCentralClient

import engine.response.EvaluationResponse
import engine.response.ResponseCodes

import groovy.json.JsonBuilder

import transactions.ConsoleRemoteResponse
import transactions.model.Transaction
import transactions.model.TransactionStatus

/**
 * Trait used to connect to the remote console.
 */
trait ConsoleInteraction {

    String status

    /**
     * Sends messages to console.
     * Returns an error response when the validation fails or the console channel is not active.
     */
    String sendMessageToConsole(String message, String method, Ticket ticket) {
        // The precondition result is checked first, so its error code wins over the
        // inactive-channel code when both apply.
        int ack = validation() //First validation of preconditions
        if (ack == ResponseCodes.OPERATION_OK && !PromoCentralClient.isChannelActive){
            ack = ResponseCodes.LOYALTY_ERROR //Console channel is not active
        }
        if (ack != ResponseCodes.OPERATION_OK) {
            return EvaluationResponse.error(ack, 0, ticket)
        } else {
            // A fresh client is created for each message and shut down once the reply is read.
            PromoCentralClient pc = new PromoCentralClient()
            ConsoleRemoteResponse er = pc.sendMessage(message, method)
            pc.shutdown()
            return er.content
        }

    }

    /**
     * Interface Operation Dependent Method to save a transaction as offline operation.
     */
    String saveOfflineTransaction(Transaction transaction, JsonBuilder builder, String prefix, Ticket ticket) {
        transaction.setOffline(true)
        transaction.setTransactionStatus(TransactionStatus.COMMIT_PENDING.toString())

        // The file name is built from the prefix and the transaction id, so prefix TOTAL and id 42
        // give TOTAL_42.json in the offline folder.
        File f = new File(Configuration.getOfflineFolder() + '/' + prefix + '_' + transaction.getTransactionId() + '.json')
        f.write(builder.toString())
        return EvaluationResponse.offlineSuccess(ticket, transaction.getTransactionId())
    }

    /**
     * Precondition check run before a message is sent to the console.
     */
    Integer validation(){
        // By default this always passes; implementers override it to block sending with their own
        // response code.
        return ResponseCodes.OPERATION_OK
    }

    /**
     * Performs the remote evaluation of the operation.
     */
    abstract String remoteEvaluation()

}
