// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click on a slot; the raw slot numbers the top inventory first. */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final boolean shiftClick;
    private ItemStack currentItem;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ItemStack currentItem, boolean shiftClick) {
        super(view);
        this.rawSlot = rawSlot;
        this.currentItem = currentItem;
        this.shiftClick = shiftClick;
    }

    public HumanEntity getWhoClicked() { return getView().getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public boolean isShiftClick() { return shiftClick; }
    public ItemStack getCurrentItem() { return currentItem; }
    public void setCurrentItem(ItemStack item) { currentItem = item; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
