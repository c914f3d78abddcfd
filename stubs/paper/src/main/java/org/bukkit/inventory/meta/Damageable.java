// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();
    void setDamage(int damage);
    int getMaxDamage();
    void setMaxDamage(Integer maxDamage);
}
