/*
 * Does the calling point-of-sale program's part: starts the engine with the shipped settings,
 * evaluates one ticket by status, runs a control command and the auto transaction, prints what
 * comes back and stops the engine. Start the console replacement first (see the README).
 */
import communication.EmbeddedServerDH
import engine.interpreter.RequestInterpreter
import groovy.json.JsonOutput

String ticket = '''{"keyTicket": "T-1", "date": "2026-12-23T10:00:00", "autoCards": "gold",
  "items": [{"code": "A1", "sequence": 1, "qty": 2, "magnitude": 15.0, "taxes": 3.0},
            {"code": "A2", "sequence": 2, "qty": 1, "magnitude": 20.0, "taxes": 2.0},
            {"code": "B1", "sequence": 3, "qty": 1, "magnitude": 12.5}],
  "customers": [{"id": "C1", "sequence": 1, "balances": {"balance1": 100.0}}],
  "coupons": [{"id": "Q10", "sequence": 1}, {"id": "INS-7", "sequence": 2}]}'''

EmbeddedServerDH engine = EmbeddedServerDH.getInstance()
println "started: " + engine.startServer([config: "src/main/resources/engine.properties"])
["auto", "loyaltyvalidation", "finish"].each { status ->
    println "${status}: " + JsonOutput.toJson(engine.evaluate(ticket, status, true, true))
}
println "control: " + JsonOutput.toJson(engine.evaluateControl(ticket, [status: "auto", evaluate: true, initTck: false]))
println "auto transaction: " + new RequestInterpreter().interpret(ticket, "auto", true, true).evaluate()
println "stopped: " + engine.stopServer()
