package communication

import cache.Configuration
import transactions.ConsoleRemoteResponse

/**
 * Posts messages to the central console at the address that the settings give: the message
 * method is the last part of the path, the message the body.
 */
class PromoCentralClient {
    private HttpURLConnection connection

    /** True when the settings give a console address. */
    static boolean getIsChannelActive() {
        return Configuration.getConsoleUrl() != ""
    }

    ConsoleRemoteResponse sendMessage(String message, String method) {
        connection = (HttpURLConnection) new URL("${Configuration.getConsoleUrl()}/${method}").openConnection()
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        connection.outputStream.withStream { it.write(message.getBytes("UTF-8")) }
        return new ConsoleRemoteResponse(content: connection.inputStream.getText("UTF-8"))
    }

    void shutdown() {
        connection?.disconnect()
    }
}
