// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.inventory.view;

import org.bukkit.inventory.InventoryView;

public interface AnvilView extends InventoryView {
    int getRepairItemCountCost();
    void setRepairItemCountCost(int amount);
    int getRepairCost();
    void setRepairCost(int levels);
    int getMaximumRepairCost();
    void setMaximumRepairCost(int levels);
}
