// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package io.papermc.paper.event.player;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.CartographyInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class CartographyItemEvent extends InventoryClickEvent {
    public CartographyItemEvent(InventoryView view, int rawSlot, ItemStack currentItem) {
        super(view, rawSlot, currentItem, false);
    }

    @Override
    public CartographyInventory getInventory() { return (CartographyInventory) super.getInventory(); }
}
