/*
 * Finishes a ticket's operation. remoteEvaluation first runs the local evaluation to mark applied
 * records. It then switches to the cached copy of the ticket, keeping the charge amounts from the
 * incoming cards. Next it builds a finish transaction and either stores it offline or sends it to
 * the console. In compatibility mode, a local evaluation of a cloned ticket is appended to the
 * console XML. Each of the three entry points wraps remoteEvaluation and turns any exception into
 * a LOYALTY_ERROR response, returned as text, as a parsed response, or as a parsed response with
 * the raw string.
 */
package engine.operation

import cache.CacheDataManager
import cache.Configuration

import catalog.Ticket

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import groovy.json.JsonBuilder
import groovy.xml.XmlUtil

import java.util.logging.Level
import java.util.logging.Logger

import transactions.model.Transaction
import transactions.model.TransactionFactory

class OperationFinish extends Operation implements ConsoleInteraction {

    /**
     * Loggable class
     */
    private static final transient Logger log = Logger.getLogger("engine.operation.OperationFinish")

    @Override
    String evaluate() {
        try{
            // formatResponse comes from Operation; any failure here or in remoteEvaluation is
            // logged and becomes a LOYALTY_ERROR.
            return formatResponse(remoteEvaluation())
        }catch (Exception ex){
            if(log.isLoggable(Level.SEVERE)) log.severe("<--processFinish:Error: " + ex.getMessage())
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, ticket)
        }
    }

    @Override
    EvaluationResponse evaluateBase() {
        try{
            return ResponseFactory.makeEvaluationResponseFromConsole(ticket, remoteEvaluation())
        }catch (Exception ex){
            if(log.isLoggable(Level.SEVERE)) log.severe("<--OperationFinish:error: " + ex.getMessage())
            return ResponseFactory.makeErrorResponse(ticket, ResponseCodes.LOYALTY_ERROR)
        }
    }

    /**
     * Evaluates remotely and keeps the raw console response in the result.
     */
    EvaluationResponse evaluateCommonAndBase() {
        try{
            String remoteEvaluationResult = remoteEvaluation()
            EvaluationResponse er = ResponseFactory.makeEvaluationResponseFromConsole(ticket, remoteEvaluationResult)
            // Keeps the unparsed console string beside the parsed result, so callers can read
            // fields the factory does not map.
            er.rawResponse = remoteEvaluationResult
            return er
        }catch (Exception ex){
            if(log.isLoggable(Level.SEVERE)) log.severe("<--OperationFinish:error: " + ex.getMessage())
            return ResponseFactory.makeErrorResponse(ticket, ResponseCodes.LOYALTY_ERROR)
        }
    }


    //----------------------------------------------------------------
    // Core of the operation
    //----------------------------------------------------------------


    /**
     * Builds the finish transaction and saves it offline or sends it to the console.
     */
    @Override
    String remoteEvaluation() {

        // Timing is measured only when INFO logging is on, and startTime stays 0 otherwise.
        String METHODNAME = "OperationFinish:remoteEvaluation"
        long startTime = 0
        if (log.isLoggable(Level.INFO)) {
            startTime = loggerTimeStart(METHODNAME)
        }

        //First trigger internal evaluation to mark the applied records.
        List optionalApplies = CacheDataManager.evaluateAsCollection(ticket)

        //Restore prefilled data
        Map ltyCards = ticket.loyaltycards
        // The cached ticket under keyTicket replaces this.ticket when present. The cards map is
        // read before the swap, so each charge amount copies from the incoming ticket onto the
        // same key in the cached one. A key missing there throws, which the entry points report as
        // LOYALTY_ERROR.
        def cachedTicket = CacheDataManager.tickets[ticket.keyTicket]
        this.ticket = cachedTicket ?: ticket
        ltyCards.each{ k, v ->
            ticket.loyaltycards[k].setChargeAmount(v.chargeAmount)
        }

        //Compatibility mode...calculate Standard DirectCalculation
        String standardEvaluation = null
        if(Configuration.isCompatibilityMode()){
            // The evaluation runs on a clone, so forcing participants and turning off JSON output
            // do not change the ticket used for the transaction; its result is later parsed as
            // XML.
            Ticket t2 = ticket.cloneTicket()
            t2.forceParticipants = true
            t2.responseJson = false
            standardEvaluation = CacheDataManager.evaluate(t2)
        }

        Transaction transaction = TransactionFactory.makeTransactionFinish(ticket, optionalApplies)
        JsonBuilder builder = new JsonBuilder(transaction)

        String res = null
        if(ticket.isOffline()){
            // Offline transactions use the TOTAL prefix, while online ones are sent with method
            // total.
            res = saveOfflineTransaction(transaction, builder, "TOTAL", this.ticket)
        }else{
            res = sendMessageToConsole(builder.toString(), "total", ticket)
        }

        if(Configuration.isCompatibilityMode()){
            // The merge runs after either path, so both the offline result and the console result
            // must be parseable XML in this mode.
            res = mergeXMLs(res, standardEvaluation)
        }

        if (log.isLoggable(Level.INFO)) {
            loggerTimeStop(METHODNAME, startTime, res)
        }
        return res
    }


    String mergeXMLs(String xmlLoyalty, String xmlEval){
        // The evaluation root's children are appended under the loyalty root, so <a><x/></a> and
        // <b><y/></b> give <a><x/><y/></a>.
        Node x = new XmlParser().parseText(xmlLoyalty)
        Node y = new XmlParser().parseText(xmlEval)
        x.children().addAll(y.children())
        return XmlUtil.serialize(x)
    }
}
