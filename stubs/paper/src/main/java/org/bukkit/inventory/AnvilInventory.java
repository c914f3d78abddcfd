// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.inventory;

/** Slots: 0 the item to repair, 1 the material, 2 the result. */
public interface AnvilInventory extends Inventory {
    ItemStack getFirstItem();
    ItemStack getSecondItem();
}
