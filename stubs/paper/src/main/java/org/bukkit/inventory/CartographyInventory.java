// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.inventory;

/** Slots: 0 the map, 1 the material, 2 the result. */
public interface CartographyInventory extends Inventory {
    void setResult(ItemStack result);
}
