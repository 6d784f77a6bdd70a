package transactions

/**
 * The console's reply to one message.
 */
class ConsoleRemoteResponse {
    String content
}
