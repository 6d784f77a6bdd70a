package engine.response

/**
 * The ack codes of the responses.
 */
class ResponseCodes {
    static final int OPERATION_OK = 0
    /** The console could not be reached, or answered with an error. */
    static final int LOYALTY_ERROR = 1
    /** The auto operation's validation or finish failed. */
    static final int LOYALTY_AUTO_ERROR = 2
}
