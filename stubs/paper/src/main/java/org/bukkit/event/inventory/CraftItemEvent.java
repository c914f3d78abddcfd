// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

/** Taking a crafting result (raw slot 0); the current item is what the player receives. */
public class CraftItemEvent extends InventoryClickEvent {
    private final Recipe recipe;

    public CraftItemEvent(Recipe recipe, InventoryView view, ItemStack result, boolean shiftClick) {
        super(view, 0, result, shiftClick);
        this.recipe = recipe;
    }

    public Recipe getRecipe() { return recipe; }
}
