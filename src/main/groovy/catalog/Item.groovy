/*
 * An item line of the ticket, with every field and price from ItemBase.
 */
package catalog

import catalog.base.ItemBase

class Item extends ItemBase {
}
