/*
 * Runs the engine end to end. Each test starts it with the shipped properties file, overridden by
 * a temporary offline folder and the stub console's address. It then passes a ticket map or its
 * JSON text and checks the EmbeddedResponse, the offline folder or the transactions the stub
 * journals. The stub runs once for the whole class. The singleton engine is stopped after every
 * test, so that the next start succeeds and takes its own settings.
 */
package communication

import cache.CacheDataManager
import engine.interpreter.RequestInterpreter
import engine.response.EmbeddedResponse
import engine.response.ResponseCodes
import groovy.json.JsonSlurper
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import java.nio.file.Files

import static org.junit.Assert.*

/**
 * Each job through EmbeddedServerDH as the point-of-sale program calls it, with the console
 * replacement of stubs/ running on a free port of this machine.
 */
class EmbeddedServerDHTest {
    static ConsoleStub console
    // Offline finishes write their TOTAL_<transactionId>.json files here.
    static File offline = Files.createTempDirectory("offline").toFile()
    static EmbeddedServerDH engine = EmbeddedServerDH.getInstance()

    @BeforeClass
    static void startConsole() {
        // Port 0 lets the system choose a free port; start reads the bound port back to build
        // consoleUrl.
        console = new ConsoleStub(data: new File("stubs/console-data.json"), journal: File.createTempFile("journal", ".jsonl")).start(0)
    }

    @AfterClass
    static void stopConsole() {
        console.stop()
    }

    @After
    void stopEngine() {
        // A started engine refuses another start, so without this a test would run with the
        // previous test's settings, such as an empty consoleUrl.
        engine.stopServer()
    }

    static boolean start(Map extra = [:]) {
        // In the map sum the right side wins, so extra can replace offlineFolder or consoleUrl.
        return engine.startServer([config: "src/main/resources/engine.properties", offlineFolder: offline.path,
                                   consoleUrl: "http://localhost:${console.server.address.port}".toString()] + extra)
    }

    static Map ticket(String key, Map more = [:]) {
        // Two items at 30 and 20, each with qty 1, so the prices sum to 50. Entries in more, such
        // as items, replace these.
        return [keyTicket: key, date: "2026-12-23T10:00:00",
                items: [[code: "A1", sequence: 1, magnitude: 30.0], [code: "A2", sequence: 2, magnitude: 20.0]]] + more
    }

    static List<Map> transactions() {
        // Each journal line is one transaction as JSON.
        return console.journal.readLines().collect { (Map) new JsonSlurper().parseText(it) }
    }

    @Test
    void startsOnceAndOnlyWithItsSettings() {
        assertTrue(start())
        // A second start while the engine runs is refused.
        assertFalse(start())
        assertTrue(engine.stopServer())
        // A missing settings file fails the start and leaves the engine stopped.
        assertFalse(engine.startServer([config: "missing.properties"]))
        assertFalse(engine.serverStarted)
        assertTrue(start())
    }

    @Test
    void percentageDiscountSharesAddUpToTheRoundedTotal() {
        start()
        EmbeddedResponse response = engine.evaluate(groovy.json.JsonOutput.toJson(ticket("T-pct")), "AUTO", true, true)
        // The shares 3.00 and 2.00 follow the prices 30 and 20 and sum to 5.00.
        assertEquals([[sequence: 1, discount: 3.0d, originalPrice: 30.0d], [sequence: 2, discount: 2.0d, originalPrice: 20.0d]], response.items)
        assertEquals("5.00", response.benefits[0].amount)

        // Three equal lines of 3.35; their shares sum to 1.01, the rounded total.
        List three = (1..3).collect { [code: "A1", sequence: it, magnitude: 3.35] }
        response = engine.evaluate(ticket("T-round", [items: three]), "auto", true, true)
        assertEquals([0.34d, 0.33d, 0.34d], response.items*.discount)
        assertEquals("1.01", response.benefits[0].amount)

        // With evaluate false, evaluateBase returns before any promotion, so no benefits are
        // given.
        assertEquals([], engine.evaluate(ticket("T-off"), "auto", false, true).benefits)
    }

    @Test
    void benefitLimitCutsTheLastShares() {
        start()
        List items = [[code: "B1", sequence: 1, magnitude: 300.0], [code: "B2", sequence: 2, magnitude: 200.0]]
        // checkPartialAccumulatedLimits works in item order, so the second share is cut to what
        // the limit has left.
        assertEquals([15.0d, 5.0d], engine.evaluate(ticket("T-limit", [items: items]), "auto", true, true).items*.discount)
    }

    @Test
    void balance1NarrowsTaxedItemsAndIsSpent() {
        start()
        // The customer has no sequence, so it is keyed 1. With taxes the items are 33 and 22.
        Map taxed = ticket("T-bal", [customers: [[id: "C1", balances: [balance1: 35.0]]],
                                     items: [[code: "A1", sequence: 1, magnitude: 30.0, taxes: 3.0], [code: "A2", sequence: 2, magnitude: 20.0, taxes: 2.0]]])
        // Items are taken while their running total stays within balance1: 33 fits in 35 but 55
        // does not, so only item 1 is benefited.
        assertEquals([1], engine.evaluate(taxed, "auto", true, true).items*.sequence)
        // The balance is read from the ticket the engine kept under the key, not from the caller's
        // map: 35 - 33 = 2.
        assertEquals(2.0d, CacheDataManager.tickets["T-bal"].customers[1].balances.balance1, 0.001d)
        assertTrue(CacheDataManager.tickets["T-bal"].customers[1].customerDiscountApplied)

        // With ignoreBalances the set is still narrowed, but the balance is left unspent.
        assertEquals([1], engine.evaluate(taxed + [ignoreBalances: true], "auto", true, true).items*.sequence)
        assertEquals(35.0d, CacheDataManager.tickets["T-bal"].customers[1].balances.balance1, 0.001d)
    }

    @Test
    void loyaltyValidationReturnsTheConsolesCustomerData() {
        start()
        // C1 is known to the stub and C9 is not, so C9 comes back as an error element.
        EmbeddedResponse response = engine.evaluate(ticket("T-lv", [customers: [[id: "C1"], [id: "C9"]], coupons: [[id: "Q10", sequence: 1]]]), "loyaltyvalidation", true, true)
        assertEquals(ResponseCodes.OPERATION_OK, response.ack)
        // Values come from XML attributes, so segment stays one comma text and amount below stays
        // the text "10".
        assertEquals(["gold", "vip,club"], [response.customers[0].type, response.customers[0].segment])
        assertEquals(["K1", "K2", "K3"], response.customers[0].cards*.id)
        assertEquals("NORTH", response.stores[0].zone)
        assertEquals([barcode: "Q10", couponId: "TENOFF", amount: "10"], response.coupons[0])
        assertEquals([code: "UNKNOWN_CUSTOMER", customer: "C9"], response.errors[0])
    }

    @Test
    void finishSendsTheTransactionOnlineOrSavesItOffline() {
        start()
        EmbeddedResponse online = engine.evaluate(ticket("T-fin"), "finish", true, true)
        assertEquals(ResponseCodes.OPERATION_OK, online.ack)
        Map sent = transactions().find { it.transactionId == online.attributes.transactionId }
        // An online finish is journaled as COMMITTED, with the ticket and the applies 3.0 and 2.0.
        assertEquals(["COMMITTED", "T-fin", [3.0, 2.0]], [sent.transactionStatus, sent.ticket.keyTicket, sent.applies*.value])

        EmbeddedResponse saved = engine.evaluate(ticket("T-offline", [offline: true]), "finish", true, true)
        // offline is an XML attribute, so it comes back as the text "true".
        assertEquals([ResponseCodes.OPERATION_OK, "true"], [saved.ack, saved.attributes.offline])
        File file = new File(offline, "TOTAL_${saved.attributes.transactionId}.json")
        assertEquals("COMMIT_PENDING", new JsonSlurper().parse(file).transactionStatus)
        // An offline finish is written only to the folder, not sent to the console.
        assertNull(transactions().find { it.transactionId == saved.attributes.transactionId })
    }

    @Test
    void compatibilityModeMergesTheLocalEvaluationIntoTheConsolesAnswer() {
        start([compatibilityMode: "true"])
        // In compatibility mode the finish appends the local evaluation, so P10 shows next to the
        // console's transactionId.
        EmbeddedResponse response = engine.evaluate(ticket("T-compat", [responseJson: true]), "finish", true, true)
        assertNotNull(response.attributes.transactionId)
        assertEquals(["P10"], response.benefits*.promotionId)
        Map sent = transactions().find { it.transactionId == response.attributes.transactionId }
        assertEquals([false, true], [sent.ticket.forceParticipants, sent.ticket.responseJson])
    }

    @Test
    void autoTransactionValidatesThenFinishes() {
        start()
        Map sale = ticket("T-auto", [autoCards: "gold", customers: [[id: "C1"]],
                                     coupons: [[id: "Q10", sequence: 1], [id: "IGN-1", sequence: 2], [id: "INS-1", sequence: 3]]])
        // The auto transaction is driven through the interpreter directly and answers XML text.
        Node answer = new XmlParser().parseText(new RequestInterpreter().interpret(sale, "auto", true, true).evaluate())
        assertEquals("0", answer.@ack)
        Map sent = transactions().find { it.transactionId == answer.@transactionId }.ticket
        // Q10 keeps its place and takes its type from the console, IGN-1 is dropped and INS-1 is
        // replaced by the customer's coupon W100.
        assertEquals([[id: "Q10", type: "TENOFF", amount: 10.0], [id: "W100", type: "welcome", amount: 5.0]],
                sent.coupons.values().collect { [id: it.id, type: it.type, amount: it.amount] })
        // autoCards "gold" limits the added cards to that type.
        assertEquals(["K1"], sent.loyaltycards.values()*.id)
        assertEquals(["gold", ["vip", "club"], "NORTH", "N1", "2026-12-23T10:00:02+0000"],
                [sent.customers["1"].type, sent.customers["1"].segment, sent.zone, sent.subZone, sent.date])

        // An unknown customer makes the auto validation fail.
        String failed = new RequestInterpreter().interpret(ticket("T-auto-fail", [customers: [[id: "C9"]], responseJson: true]), "auto", true, true).evaluate()
        // The ack is read from JSON made from XML, so it is text.
        assertEquals(ResponseCodes.LOYALTY_AUTO_ERROR.toString(), new JsonSlurper().parseText(failed).response.ack)
    }

    @Test
    void customerCouponsAreInsertedOnlyForAnInsertablePrefix() {
        // Empty prefixes are given, so IGN-1 is neither dropped nor replaced.
        start([ignoreCouponPrefix: "", insertCouponPrefix: ""])
        Map sale = ticket("T-noprefix", [autoCards: "all", customers: [[id: "C1"]], coupons: [[id: "IGN-1", sequence: 1]]])
        Node answer = new XmlParser().parseText(new RequestInterpreter().interpret(sale, "auto", true, true).evaluate())
        Map sent = transactions().find { it.transactionId == answer.@transactionId }.ticket
        assertEquals(["IGN-1"], sent.coupons.values()*.id)
        // autoCards "all" admits every card type.
        assertEquals(["K1", "K3"], sent.loyaltycards.values()*.id)
    }

    @Test
    void controlCommandRunsTheOperationThatItNames() {
        start()
        assertEquals(["P10"], engine.evaluateControl(ticket("T-ctl"), [status: "auto", evaluate: true]).benefits*.promotionId)
        // The flags pass through Boolean.valueOf of their text, so "false" turns evaluation off,
        // and a missing initTck gives false.
        assertEquals([], engine.evaluateControl(ticket("T-ctl"), [status: "auto", evaluate: "false"]).benefits)
    }

    @Test
    void withoutAConsoleAddressConsoleOperationsAnswerLoyaltyError() {
        // An empty consoleUrl makes isChannelActive false.
        start([consoleUrl: ""])
        assertEquals(ResponseCodes.LOYALTY_ERROR, engine.evaluate(ticket("T-nocon"), "finish", true, true).ack)
        assertEquals(ResponseCodes.LOYALTY_ERROR, engine.evaluate(ticket("T-nocon"), "loyaltyvalidation", true, true).ack)
    }

    @Test(expected = IllegalArgumentException)
    void anUnknownStatusIsRefused() {
        start()
        // refund names no operation, so makeOperationFromStatus throws.
        engine.evaluate(ticket("T-unknown"), "refund", true, true)
    }
}
