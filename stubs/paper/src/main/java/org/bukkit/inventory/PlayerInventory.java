// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.inventory;

import java.util.HashMap;

/** Slots 0 to 35 are storage (0 to 8 the hotbar), 36 to 39 armour and 40 the off hand. */
public interface PlayerInventory extends Inventory {
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    ItemStack[] getStorageContents();
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
    void setItem(EquipmentSlot slot, ItemStack item);
}
