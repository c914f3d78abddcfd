// Stand-in for the Paper server (the host; see README.md): does the host's part for Minemories' calls.
package dev.velvevia.minemories.stubs;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.view.AnvilView;

/** A player looking at an inventory; an anvil's view also carries its costs. */
public final class StubView implements AnvilView {
    private final Inventory top;
    private final StubPlayer player;
    private int repairItemCountCost;
    private int repairCost;
    private int maximumRepairCost = 40;

    StubView(Inventory top, StubPlayer player) {
        this.top = top;
        this.player = player;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public int getRepairItemCountCost() { return repairItemCountCost; }
    @Override public void setRepairItemCountCost(int amount) { repairItemCountCost = amount; }
    @Override public int getRepairCost() { return repairCost; }
    @Override public void setRepairCost(int levels) { repairCost = levels; }
    @Override public int getMaximumRepairCost() { return maximumRepairCost; }
    @Override public void setMaximumRepairCost(int levels) { maximumRepairCost = levels; }
}
