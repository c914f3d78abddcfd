// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.event.inventory;

import com.destroystokyo.paper.event.inventory.PrepareResultEvent;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.view.AnvilView;

public class PrepareAnvilEvent extends PrepareResultEvent {
    public PrepareAnvilEvent(AnvilView view) {
        super(view);
    }

    @Override
    public AnvilInventory getInventory() { return (AnvilInventory) super.getInventory(); }

    @Override
    public AnvilView getView() { return (AnvilView) super.getView(); }
}
