// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Cancelling denies both the clicked block and the item; the item is used unless useItemInHand is DENY. */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final EquipmentSlot hand;
    /**
     * The block result always starts at ALLOW here; Bukkit starts it at DENY when no block was
     * clicked, so an air click begins cancelled there.
     */
    private Result useClickedBlock = Result.ALLOW;
    private Result useItemInHand = Result.DEFAULT;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.item = item;
        this.hand = hand;
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public EquipmentSlot getHand() { return hand; }
    public Result useInteractedBlock() { return useClickedBlock; }
    public Result useItemInHand() { return useItemInHand; }
    public void setUseInteractedBlock(Result result) { useClickedBlock = result; }
    public void setUseItemInHand(Result result) { useItemInHand = result; }

    @Override
    public boolean isCancelled() { return useClickedBlock == Result.DENY; }

    @Override
    public void setCancelled(boolean cancel) {
        setUseInteractedBlock(cancel ? Result.DENY : useClickedBlock == Result.DENY ? Result.DEFAULT : useClickedBlock);
        setUseItemInHand(cancel ? Result.DENY : useItemInHand == Result.DENY ? Result.DEFAULT : useItemInHand);
    }
}
