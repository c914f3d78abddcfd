// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
}
