package catalog

import catalog.base.TicketBase

class Ticket extends TicketBase {

    /**
     * Gives an independent deep copy: changes to the copy or to its entries leave this ticket as it is.
     */
    Ticket cloneTicket() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream()
        new ObjectOutputStream(bytes).withCloseable { it.writeObject(this) }
        return (Ticket) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject()
    }
}
