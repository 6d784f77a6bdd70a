/*
 * Wraps the embedded server behind one shared instance that callers start, query and stop.
 * startServer forces embedded mode into the caller's arguments, initialises Configuration and
 * waits briefly for it to load. evaluate and evaluateControl each build an Operation through a
 * fresh RequestInterpreter, run evaluateBase and convert the EvaluationResponse into an
 * EmbeddedResponse. The serverStarted flag is the only state kept between calls: startServer sets
 * it and stopServer clears it.
 */
package communication

import cache.CacheDataManager
import cache.Configuration
import engine.interpreter.RequestInterpreter
import engine.operation.Operation
import engine.response.EmbeddedResponse
import engine.response.EvaluationResponse
import groovy.json.JsonOutput
import groovy.util.logging.Log
import groovy.transform.Memoized

import java.util.logging.Level

/**
 * Singleton class that wraps all the calls to perform server requests.
 */
@Log
class EmbeddedServerDH {
    /**
     * Filled lazily by getInstance; there is no synchronisation, so two threads calling it first
     * at the same moment could each build an instance.
     */
    private static EmbeddedServerDH instance = null
    /**
     * Guards startServer against a second start; only startServer and stopServer change it.
     */
    public boolean serverStarted = false

    /**
     * Returns the shared instance, creating it on first use.
     */
    @Memoized
    static getInstance() {
        // @Memoized also caches the result of this no-argument method, so later calls return the
        // first value without reaching this check.
        if (instance == null) {
            instance = new EmbeddedServerDH()
        }
        return instance
    }

    /**
     * Start the embedded server
     * @param args  Main arguments for operation
     * @return      If operation succeeds or not
     */
    boolean startServer(Map<String, String> args) throws Exception {
        // The args map is mutated below, so the caller's map must be modifiable or the put throws.
        log.info("-->startServer: Starting embedded server:args:" + JsonOutput.prettyPrint(JsonOutput.toJson(args)))
        if (serverStarted) {
            log.info("<--startServer: Already Running")
            return false
        }

        // Define mode as embedded
        args.put("embedded", "true")
        if (!Configuration.initialize(args)) {
            log.info("<--startServer: Config Failed")
            return false
        }

        // Wait until the configuration is loaded, up to 5s
        int count = 0
        // Polls every 500 ms for at most 10 tries (about 5 s); the loop ends either when loadedOk
        // turns true or on the tenth try.
        while (! Configuration.loadedOk && count < 10) {
            count++
            Thread.sleep(500)
        }

        // Reached after the wait whether or not loadedOk became true.
        serverStarted = true
        log.info("<--startServer: $serverStarted")
        return serverStarted
    }

    /**
     *  Stop the embedded server
     * @return  TRUE operation was completed successfully
     */
    boolean stopServer() throws Exception {
        try {
            log.info("-->stopServer")
            // If the cache stop throws, serverStarted stays true and the method returns false
            // without logging.
            CacheDataManager.stop()
            serverStarted = false
            Thread.sleep(1000)
            log.info("<--stopServer")
            return true
        } catch (Exception ex) {
            return false
        }
    }

    /**
     * Execute a request to the server
     * @param ticket    Input JSON
     * @param status    Type of operation
     * @param evaluate  Evaluate flag passed to the interpreter
     * @param initTck   Ticket initialization flag passed to the interpreter
     * @return          Output EmbeddedResponse
     */
    EmbeddedResponse evaluate(Object ticket, String status, boolean evaluate, boolean initTck) throws Exception {
        log.info("-->evaluate: $status")
        // The guard skips the JSON serialisation and pretty-printing cost unless FINE logging is
        // on.
        if (log.isLoggable(Level.FINE))
            log.fine("esvr:input ticket:" + JsonOutput.prettyPrint(JsonOutput.toJson(ticket)))
        // Status is lower-cased before interpretation, so a null status throws here.
        Operation operation = new RequestInterpreter().interpret(ticket, status.toLowerCase(), evaluate, initTck)
        // Runs after interpretation and before evaluateBase, on the same ticket object.
        EmbeddedResponse.saveOriginalValuesAndLoadPrefixs(ticket)
        EvaluationResponse evr = operation.evaluateBase()
        EmbeddedResponse response =  evr.toEmbedded()
        if (log.isLoggable(Level.FINE))
            log.fine("esvr:response:" + JsonOutput.prettyPrint(JsonOutput.toJson(response)))
        log.info("<--evaluate")

        return response
    }

    /**
     * Execute a control ticket command
     * @param ticket        Input JSON
     * @param commandArgs   Command arguments
     * @return              Output EmbeddedResponse
     */
    EmbeddedResponse evaluateControl(Object ticket, Map commandArgs) throws Exception {
        String METHODNAME = "evaluateControl"
        log.info("-->${METHODNAME}")
        if (log.isLoggable(Level.FINE))
            log.fine("esvr:input ticket:" + JsonOutput.prettyPrint(JsonOutput.toJson(ticket)))
        // Unlike evaluate, this path takes no status and skips saveOriginalValuesAndLoadPrefixs.
        EvaluationResponse evr = new RequestInterpreter().interpretControl(ticket, commandArgs).evaluateBase()
        EmbeddedResponse response =  evr.toEmbedded()
        if (log.isLoggable(Level.FINE))
            log.fine("esvr:response:" + JsonOutput.prettyPrint(JsonOutput.toJson(response)))
        log.info("<--${METHODNAME}")

        return response
    }
}
