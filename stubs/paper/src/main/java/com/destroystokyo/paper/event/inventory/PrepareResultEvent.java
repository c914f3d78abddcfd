// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package com.destroystokyo.paper.event.inventory;

import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Fired when the inputs of a table change; the result set here is shown in the result slot. */
public class PrepareResultEvent extends InventoryEvent {
    private ItemStack result;

    public PrepareResultEvent(InventoryView view) {
        super(view);
    }

    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }
}
