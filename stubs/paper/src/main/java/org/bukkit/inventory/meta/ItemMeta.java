// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    List<String> getLore();
    void setLore(List<String> lore);
    NamespacedKey getItemModel();
    void setItemModel(NamespacedKey model);
    void setMaxStackSize(Integer max);
    PersistentDataContainer getPersistentDataContainer();
    ItemMeta clone();
}
