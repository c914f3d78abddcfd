// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

/** Fired when a player releases an item being used, such as a spyglass held up. */
public class PlayerStopUsingItemEvent extends PlayerEvent {
    private final ItemStack item;
    private final int ticksHeldFor;

    public PlayerStopUsingItemEvent(Player player, ItemStack item, int ticksHeldFor) {
        super(player);
        this.item = item;
        this.ticksHeldFor = ticksHeldFor;
    }

    public ItemStack getItem() { return item; }
    public int getTicksHeldFor() { return ticksHeldFor; }
}
