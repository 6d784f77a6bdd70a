/*
 * Runs an automatic transaction on one ticket: an optional loyalty validation, then a finish
 * evaluation, returning the finish response or a failure response as a string. evaluate creates a
 * loyaltyvalidation operation and a finish operation that hold the same ticket object. It moves
 * the ticket date forward by a second between steps. When the ticket carries customers or coupons,
 * evaluate strips prefixed coupons and runs the validation, then copies customer type and segment,
 * cards, coupons, coupon amounts and store zone back onto the ticket before the finish. Each
 * response goes through checkEvaluationResponse, and any exception yields a standard auto error
 * response.
 */
package engine.operation

import cache.CacheDataManager
import cache.Configuration

import catalog.Coupon
import catalog.Customer
import catalog.Item
import catalog.Loyaltycard
import catalog.base.TicketBase

import engine.response.EvaluationResponse
import engine.response.ResponseCodes

import groovy.json.JsonOutput
import groovy.time.TimeCategory
import groovy.util.logging.Log
import groovy.xml.XmlUtil

import org.apache.commons.lang.StringUtils
import org.eclipse.jetty.util.ajax.JSON

@Log
class OperationAuto extends Operation {

    /**
     * Parses both XML strings and appends every child of the second root to the first root before
     * serializing the first. The second root element and its attributes are not carried over.
     */
    String mergeXMLs(String loyeval, String eval) {
        Node x = new XmlParser().parseText(loyeval)
        Node y = new XmlParser().parseText(eval)
        x.children().addAll(y.children())
        return XmlUtil.serialize(x)
    }

    private void addSecond() {
        // Uses TimeCategory duration arithmetic on the ticket date. evaluate calls this twice for
        // an online ticket and three times for an offline one, so the finish carries a date two or
        // three seconds after the received one.
        use(TimeCategory) { ticket.date = ticket.date + 1.second }
    }

    @Override
    String evaluate() {
        log.info("Inicio una transaccion AUTO, me fijo si posee un cliente")
        try {
            OperationLoyaltyvalidation oLoyV = Operation.makeOperationFromStatus("loyaltyvalidation") as OperationLoyaltyvalidation
            oLoyV.limitSync = true
            // The validation gets this very ticket object, so everything it and the update methods
            // change is seen by the finish.
            oLoyV.ticket = this.ticket

            // An offline ticket gets one extra second and is then marked online, so the finish
            // receives it with offline false.
            if (ticket.offline) {
                addSecond()
                ticket.offline = false
            }
            addSecond()

            Operation oFinish = Operation.makeOperationFromStatus("finish")
            oFinish.ticket = ticket
            // oFinish.ticket is the same object as this.ticket, so autoCommit is also set on the
            // ticket the validation uses.
            oFinish.ticket.autoCommit = true
            if (ticket.items.size() == 0) {
                // A ticket with no items gets a placeholder item (code '0', sequence 0, quantity
                // 1, tiny magnitude), so the validation and the finish always see at least one
                // item.
                ticket.items.put(0, new Item(code: '0', sequence: 0, qty: 1, magnitude: 0.00000001))
            }
            ticket.extendedResponse = true

            // The validation runs only with at least one customer or one coupon; otherwise control
            // goes straight to the finish.
            if ((ticket.customers != null && ticket.customers.size() > 0) || (ticket.coupons != null && ticket.coupons.size() > 0)) {
                String ignoreCoupon = Configuration.getIgnoreCouponPrefix()
                // A null or empty ignore prefix skips the removal; otherwise every ticket coupon
                // whose id starts with it is dropped before validation.
                if (ignoreCoupon != null && !"".equalsIgnoreCase(ignoreCoupon))  {
                    log.info("remove coupon prefix ${ignoreCoupon}")
                    removePrefixedCoupons(ticket, ignoreCoupon)
                }
                // Customer coupons from the validation are inserted only when the insertable
                // prefix is set and at least one ticket coupon with it was removed. For example,
                // prefix "X" with coupons "X1" and "Y2" removes "X1" and enables insertion; with
                // no prefix, customer coupons stay ignored.
                boolean ignoreCustomerCoupons = true
                String insertableCouponPrefix = Configuration.getInsertCouponPrefix()
                if (insertableCouponPrefix != null && !"".equalsIgnoreCase(insertableCouponPrefix)) {
                    log.info("remove insertable coupon prefix ${insertableCouponPrefix}")
                    ignoreCustomerCoupons = (removePrefixedCoupons(ticket, insertableCouponPrefix) == false)
                }
                log.info("Si, posee un cliente, debo realizar una LoyaltyValidation...")
                EvaluationResponse erLoyV = oLoyV.evaluateCommonAndBase()
                if (checkEvaluationResponse(erLoyV, "loyaltyvalidation")) {
                    // Cards are always considered here because ignoreCards is passed as false;
                    // coupons follow the flag computed above.
                    updateCustomerInfo(erLoyV, ticket, false, ignoreCustomerCoupons)
                    updateCouponInfo(erLoyV, ticket)
                    updateStoreInfo(erLoyV, ticket)
                } else {
                    // A failed validation returns at once, and the finish is never sent.
                    erLoyV.setAck(ResponseCodes.LOYALTY_ERROR)
                    // si el rawresponse esta vacio, devuelvo el buildResponse() estandar
                    if (StringUtils.isEmpty(erLoyV.getRawResponse())) {
                        return erLoyV.buildResponse()
                    } else {
                        // reemplazo el ack 0 de la respuesta por el codigo LOYALTY_AUTO_ERROR
                        String localResponse = erLoyV.getRawResponse()
                        // Only the first literal ack="0" is rewritten; a raw response with any
                        // other ack text is returned unchanged apart from formatting.
                        localResponse = localResponse.replaceFirst("ack=\"0\"", "ack=\"${ResponseCodes.LOYALTY_AUTO_ERROR}\"")
                        return formatResponse( localResponse )
                    }
                }
            }
            ticket.initTck = false
            addSecond()
            log.fine("Operation AUTO Ticket to Send to Finish:" + JsonOutput.prettyPrint(JsonOutput.toJson(ticket)))
            oFinish.ticket.mapVersion = 0

            log.info("Envio el FINISH")

            // The cast needs the factory to return an OperationFinish for "finish"; otherwise the
            // ClassCastException ends in the catch below.
            EvaluationResponse erFinish = ((OperationFinish) oFinish).evaluateCommonAndBase()
            // On success the raw finish response is returned formatted; on failure the same
            // fallback as for the validation applies.
            if (checkEvaluationResponse(erFinish, "finish")) {
                log.info("Envio con RawResponse")
                return formatResponse( erFinish.getRawResponse() )
            }

            // si el rawresponse esta vacio, devuelvo el buildResponse() estandar
            if (StringUtils.isEmpty(erFinish.getRawResponse())) {
                return erFinish.buildResponse()
            } else {
                // reemplazo el ack 0 de la respuesta por el codigo LOYALTY_AUTO_ERROR
                String localResponse = erFinish.getRawResponse()
                localResponse = localResponse.replaceFirst("ack=\"0\"", "ack=\"${ResponseCodes.LOYALTY_AUTO_ERROR}\"")
                return formatResponse( localResponse )
            }

        } catch (Exception ex) {
            log.severe("Error en evaluate: AUTO : ${ex.message}")
            // Any exception from either step ends here, including parse errors in amounts or
            // casts, and yields an auto error response built from the ticket.
            return EvaluationResponse.error(ResponseCodes.LOYALTY_AUTO_ERROR, 0, ticket)
        }
    }

    @Override
    EvaluationResponse evaluateBase() {
        // Base evaluation is delegated to CacheDataManager for this ticket.
        return CacheDataManager.evaluateBase(ticket)
    }

    /**
     * Pairs each ticket customer with the response customer at the same position i in the ticket
     * map's iteration order. Segment is filled from the comma-separated "segment" attribute only
     * when empty. Type is filled only when missing or '-', falling back to an empty string. With
     * the default arguments, cards and coupons are skipped unless a caller passes false.
     */
    protected void updateCustomerInfo(EvaluationResponse evaluationResponse, TicketBase ticket, boolean ignoreCards = true, boolean ignoreCoupons = true) {
        if (evaluationResponse.getLoyalty().getCustomers() != null && evaluationResponse.getLoyalty().getCustomers().size() > 0) {
            log.info("Actualizo TIPO y SEGMENTO del cliente...")
            ticket.getCustomers().eachWithIndex { Map.Entry<Integer, Customer> customer, int i ->
                if (!customer.value.getSegment() || customer.value.getSegment().size() <= 0) {
                    customer.value.setSegment(evaluationResponse.getLoyalty().getCustomers()[i].getAttributes()["segment"]?.split(","))
                }
                if (!customer.value.getType() || customer.value.getType() == '-') {
                    customer.value.setType(evaluationResponse.getLoyalty().getCustomers()[i]?.getAttributes()["type"] ?: "")
                }
                if (!ignoreCards) {
                    addCustomerCards(evaluationResponse, ticket, i)
                }
                if (!ignoreCoupons) {
                    addCustomerCoupons(evaluationResponse, ticket, i)
                }
            }
        }
    }

    private void updateStoreInfo(EvaluationResponse evaluationResponse, TicketBase ticket) {
        if (evaluationResponse.getLoyalty().getStores() != null && evaluationResponse.getLoyalty().getStores().size() > 0) {
            log.info("Actualizo ZONA y SUBZONA de la tienda...")
            // Only the first store in the response is read, and zone and subZone are each copied
            // only when that key is present.
            if (evaluationResponse.getLoyalty().getStores().get(0).getAttributes().containsKey("zone")) {
                ticket.zone = evaluationResponse.getLoyalty().getStores().get(0).getAttributes().get("zone").toString()
            }
            if (evaluationResponse.getLoyalty().getStores().get(0).getAttributes().containsKey("subZone")) {
                ticket.subZone = evaluationResponse.getLoyalty().getStores().get(0).getAttributes().get("subZone").toString()
            }
        }
    }

    protected void updateCouponInfo(EvaluationResponse evaluationResponse, TicketBase ticket) {
        if (evaluationResponse.getLoyalty().getCoupons() != null && evaluationResponse.getLoyalty().getCoupons().size() > 0) {
            // For each response coupon, any stops at the first ticket coupon whose id equals the
            // "barcode" attribute. Type is set from "couponId" only when missing or '-', while
            // amount is always overwritten; for example "12.5" gives 12.5 and a missing amount
            // gives 0.
            evaluationResponse.getLoyalty().getCoupons()?.each { lcoupon ->
                ticket.getCoupons()?.values()?.any { trxCoupon ->
                    if (trxCoupon.getId() == lcoupon.getAttributes()["barcode"]) {
                        if (!trxCoupon.getType() || trxCoupon.getType() == '-') {
                            trxCoupon.setType(lcoupon.getAttributes().get("couponId", ""))
                        }
                        trxCoupon.amount = lcoupon.getAttributes().get("amount", "0").toDouble()
                        return true
                    } else {
                        return false
                    }
                }
            }
        }
    }

    /**
     * Returns true only when ack is OPERATION_OK and the loyalty error list is null or empty.
     * Otherwise the error attributes are concatenated as JSON into the log.
     */
    protected boolean checkEvaluationResponse(EvaluationResponse evaluationResponse, String operation) {
        if (evaluationResponse.ack != ResponseCodes.OPERATION_OK) {
            log.severe("checkEvaluationResponse::la respuesta a una evaluación de la operación " + operation + " es error: " + evaluationResponse.getAck())
            return false
        }
        if (evaluationResponse.ack == ResponseCodes.OPERATION_OK &&
                evaluationResponse.getLoyalty().errors != null && evaluationResponse.getLoyalty().errors.size() > 0) {
            String errors = ""
            evaluationResponse.getLoyalty().errors?.each { le ->
                errors += JSON.toString(le.getAttributes())
            }
            log.severe("checkEvaluationResponse::la respuesta a una evaluación de la operación " + operation + " es correcta pero posee los siguientes errores : " + errors)
            return false
        }
        log.severe("checkEvaluationResponse::la evaluación de la operación " + operation + " es correcta")
        return true
    }

    /**
     * Insert cards populated by the loyalty validation into
     * the ticket.
     * @param evaluationResponse
     * @param ticket
     * @param custIndex
     */
    protected void addCustomerCards(EvaluationResponse evaluationResponse, TicketBase ticket, int custIndex) {
        final String methodName = "addCustomerCards"
        // autoCards is a comma-separated list of admitted card types, and a first entry of "all"
        // admits every type; for example "gold,silver" admits only those two.
        String[] autoCardTypes = ticket.autoCards.split(",")
        evaluationResponse.getLoyalty().getCustomers()[custIndex].getCards()?.each { cCard ->
            String cardId = cCard.getAttributes().get("id")
            String cardType = cCard.getAttributes().get("type")
            // if the card has status specified filter all but active
            String cardStatus = cCard.getAttributes().get("status")
            // A card with no status passes; otherwise only "ENABLED" or a status starting with "A"
            // is kept, and any other card is skipped.
            if (cardStatus && "ENABLED" != cardStatus && !cardStatus.startsWith("A")) {
                log.info("${methodName}: ignorando ${cardType} inactiva")
                return
            }

            if (autoCardTypes[0].equals("all") || autoCardTypes.find {it == cardType}) {
                // A card is added only if no ticket card has both the same id and the same type.
                if (!ticket.getLoyaltycards()?.find { it.value.id == cardId && it.value.type == cardType }) {
                    // The new sequence is the highest existing key plus one, or 1 for an empty
                    // map; keys 1 and 4 give 5.
                    int seq = (ticket.getLoyaltycards().size() == 0) ? 1 :  ticket.getLoyaltycards().keySet()?.max() + 1
                    Loyaltycard card = new Loyaltycard()
                    card.setType(cardType)
                    card.setId(cardId)
                    // A missing or empty amount becomes 0, and originalAmount keeps this starting
                    // value.
                    card.amount = Double.parseDouble(cCard.getAttributes().get("amount") ?: "0")
                    card.originalAmount = card.getAmount().doubleValue()
                    card.setSequence(seq)
                    ticket.getLoyaltycards().put(seq, card)
                    log.info("${methodName}:auto inserting card seq: ${seq}")
                } else {
                    log.info("${methodName}: card already exists, ignoring ${cardId}")
                }
            } else {
                log.info("${methodName}: filtered, ignoring ${cardType}")
            }
        }
    }

    /**
     * Remove coupon with ID starting with prefix
     *
     * @param ticket
     * @param removePrefix
     * @return true if any coupon was removed
     */
    boolean removePrefixedCoupons(TicketBase ticket, String removePrefix) {
        final String methodName = "removePrefixedCoupons"
        Boolean removed = false
        // A null or empty prefix removes nothing and returns false.
        if (removePrefix != null && !"".equalsIgnoreCase(removePrefix)) {
            // Iterates over a clone so entries can be removed from the ticket's map meanwhile. The
            // return inside the closure only ends that entry's step, so every matching coupon is
            // removed.
            Map trxCoupons = ticket.coupons.clone()
            trxCoupons.each { Map.Entry<Integer, Coupon> tcoupon ->
                if ((tcoupon.value.id?.startsWith(removePrefix))) {
                    log.info("${methodName}:removing seq: ${tcoupon.value.sequence} -> ${tcoupon.value.id}")
                    ticket.coupons.remove(tcoupon.key)
                    removed = true
                    return true
                }
            }
        }
        return removed
    }
    /**
     * Insert coupons populated by the loyalty validation into
     * the ticket, unless the ticket already holds a coupon
     * of the same type.
     * @param evaluationResponse
     * @param ticket
     * @param custIndex
     */
    protected void addCustomerCoupons(EvaluationResponse evaluationResponse, TicketBase ticket, int custIndex) {
        final String methodName = "addCustomerCoupons"
        // Each response coupon's couponId is lowercased, defaulting to "-". Barcode defaults to
        // empty and amount to "0". A new coupon gets quantity 1 and a sequence of the highest key
        // plus one, or 1 when empty.
        evaluationResponse.getLoyalty().getCustomers()[custIndex].getCoupons()?.each { cCoupon ->
            String cBarcode = cCoupon.getAttributes().get("barcode", "")
            String cType = cCoupon.getAttributes().get("couponId", "-").toLowerCase()
            String cAmount = cCoupon.getAttributes().get("amount", "0")
            // The comparison uses the lowercased type, so a ticket coupon whose type has uppercase
            // letters does not block insertion.
            if (ticket.getCoupons()?.any {it.value.type == cType}) {
                log.info("${methodName}:ignoring: ${cBarcode} as there is one of this type(${cType})")
            } else if (!ticket.getCoupons()?.any { it.value.id == cBarcode && it.value.type == cType } ) {
                int seq = (ticket.getCoupons().size() == 0) ? 1 :  ticket.getCoupons().keySet().max() + 1
                Coupon cpn = new Coupon()
                cpn.setType(cType)
                cpn.setId(cBarcode)
                cpn.amount = Double.parseDouble(cAmount)
                cpn.qty = 1d
                cpn.setSequence(seq)
                ticket.getCoupons().put(seq, cpn)
                log.info("${methodName}:auto inserting coupon seq: ${seq} -> ${cBarcode}")
            } else {
                log.info("${methodName}: coupon already exists, ignoring ${cBarcode}")
            }
        }
    }
}
