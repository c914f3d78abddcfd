// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
