/*
 * Stand-in for the central console, which is an outside server: a small replacement on the JDK's
 * HTTP server. Each request's path names the method and its body is the engine's JSON message.
 * "loyaltyvalidation" looks the ticket's customers and coupons up in console-data.json and answers
 * in the responses' XML shape; "total" appends the transaction to its journal file and answers
 * with its id. Run: ConsoleStub [port] [data file] [journal file].
 */
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.xml.MarkupBuilder

class ConsoleStub {
    File data
    File journal
    HttpServer server

    static void main(String[] args) {
        ConsoleStub stub = new ConsoleStub(data: new File(args.length > 1 ? args[1] : "stubs/console-data.json"),
                journal: new File(args.length > 2 ? args[2] : "stubs/console-transactions.jsonl"))
        stub.start(args ? args[0] as int : 8765)
        println "Console replacement listening on port ${stub.server.address.port}"
    }

    /** Starts listening on this machine; port 0 takes a free port. */
    ConsoleStub start(int port) {
        server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
        server.createContext("/") { exchange ->
            byte[] reply = answer(exchange.requestURI.path.substring(1), (Map) new JsonSlurper().parse(exchange.requestBody, "UTF-8")).getBytes("UTF-8")
            exchange.sendResponseHeaders(200, reply.length)
            exchange.responseBody.withStream { it.write(reply) }
        }
        server.start()
        return this
    }

    void stop() {
        server.stop(0)
    }

    String answer(String method, Map message) {
        StringWriter out = new StringWriter()
        MarkupBuilder xml = new MarkupBuilder(out)
        xml.doubleQuotes = true
        if (method == "total") {
            journal << JsonOutput.toJson(message) + "\n"
            xml.response(ack: 0, transactionId: message.transactionId)
        } else if (method == "loyaltyvalidation") {
            Map known = (Map) new JsonSlurper().parse(data)
            Map ticket = (Map) message.ticket
            xml.response(ack: 0) {
                ticket.customers.values().each { Map customer ->
                    Map found = known.customers[customer.id]
                    if (found == null) {
                        xml.error(code: "UNKNOWN_CUSTOMER", customer: customer.id)
                        return
                    }
                    xml.customer(id: customer.id, type: found.type, segment: found.segment) {
                        found.cards.each { xml.card(it) }
                        found.coupons.each { xml.coupon(it) }
                    }
                }
                xml.store(known.store)
                ticket.coupons.values().each { Map coupon ->
                    if (known.coupons[coupon.id]) xml.coupon([barcode: coupon.id] + known.coupons[coupon.id])
                }
            }
        } else {
            xml.response(ack: 0) { xml.error(code: "UNKNOWN_METHOD", method: method) }
        }
        return out.toString()
    }
}
