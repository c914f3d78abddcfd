// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.inventory;

import dev.velvevia.minemories.stubs.StubItemMeta;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/** getItemMeta hands out a copy; only setItemMeta writes it back. */
public class ItemStack implements Cloneable {
    /**
     * ItemStack has no equals override here, so two stacks match only when they are the same
     * object; Bukkit's equals compares type, amount and meta.
     */
    private Material type;
    private int amount;
    private StubItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null; }

    /** The meta follows the new type, as a filled map's meta becomes a plain one. */
    public void setType(Material type) {
        this.type = type;
        if (meta != null) meta = StubItemMeta.copy(meta, type);
    }

    public int getMaxStackSize() {
        return meta != null && meta.maxStackSize() != null ? meta.maxStackSize() : type.getMaxStackSize();
    }

    public ItemMeta getItemMeta() {
        return type.isAir() ? null : StubItemMeta.copy(meta, type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : StubItemMeta.copy((StubItemMeta) itemMeta, type);
        return true;
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta == null ? 0 : meta.enchantmentLevel(enchantment);
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        StubItemMeta updated = StubItemMeta.copy(meta, type);
        updated.enchant(enchantment, level);
        meta = updated;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : StubItemMeta.copy(meta, type);
        return copy;
    }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}"; }
}
