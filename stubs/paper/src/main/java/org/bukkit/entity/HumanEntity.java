// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity {
    PlayerInventory getInventory();
    GameMode getGameMode();
    int discoverRecipes(Collection<NamespacedKey> recipes);
    boolean hasDiscoveredRecipe(NamespacedKey recipe);
}
