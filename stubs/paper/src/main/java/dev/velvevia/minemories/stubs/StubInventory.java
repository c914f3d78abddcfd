// Stand-in for the Paper server (the host; see README.md): does the host's part for Minemories' calls.
package dev.velvevia.minemories.stubs;

import com.destroystokyo.paper.event.inventory.PrepareResultEvent;

import io.papermc.paper.event.player.CartographyItemEvent;

import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.CartographyInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots holding the item stacks themselves; an empty slot holds null. */
public class StubInventory implements Inventory {
    private final ItemStack[] slots;

    StubInventory(int size) {
        slots = new ItemStack[size];
    }

    @Override public int getSize() { return slots.length; }
    @Override public ItemStack getItem(int index) { return slots[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() < 1 ? null : item;
    }

    /** The stack less the amount, or null once nothing is left. */
    static ItemStack less(ItemStack item, int amount) {
        if (item == null || item.getAmount() <= amount) return null;
        ItemStack rest = item.clone();
        rest.setAmount(item.getAmount() - amount);
        return rest;
    }

    /** A player's 41 slots; the main hand is slot 0, the off hand slot 40. */
    public static final class Players extends StubInventory implements PlayerInventory {
        Players() {
            super(41);
        }

        /** Tops up plain stacks of the same type, then fills empty storage slots; returns what did not fit by argument index. */
        @Override
        public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
            HashMap<Integer, ItemStack> left = new HashMap<>();
            for (int index = 0; index < items.length; index++) {
                ItemStack rest = items[index].clone();
                int max = rest.getMaxStackSize();
                for (int slot = 0; slot < 36 && rest.getAmount() > 0; slot++) {
                    ItemStack current = getItem(slot);
                    if (current == null || current.getType() != rest.getType() || current.hasItemMeta() || rest.hasItemMeta()) continue;
                    int moved = Math.min(rest.getAmount(), max - current.getAmount());
                    if (moved < 1) continue;
                    current.setAmount(current.getAmount() + moved);
                    rest.setAmount(rest.getAmount() - moved);
                }
                for (int slot = 0; slot < 36 && rest.getAmount() > 0; slot++) {
                    if (getItem(slot) != null) continue;
                    ItemStack placed = rest.clone();
                    placed.setAmount(Math.min(rest.getAmount(), max));
                    setItem(slot, placed);
                    rest.setAmount(rest.getAmount() - placed.getAmount());
                }
                if (rest.getAmount() > 0) left.put(index, rest);
            }
            return left;
        }

        @Override
        public ItemStack[] getStorageContents() {
            ItemStack[] storage = new ItemStack[36];
            for (int slot = 0; slot < storage.length; slot++) storage[slot] = getItem(slot);
            return storage;
        }

        @Override public ItemStack getItemInMainHand() { return orAir(getItem(0)); }
        @Override public void setItemInMainHand(ItemStack item) { setItem(0, item); }
        @Override public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
        @Override public void setItemInOffHand(ItemStack item) { setItem(40, item); }
        @Override public void setItem(EquipmentSlot slot, ItemStack item) { setItem(index(slot), item); }
        public ItemStack getItem(EquipmentSlot slot) { return getItem(index(slot)); }

        private static int index(EquipmentSlot slot) {
            return switch (slot) {
                case HAND -> 0;
                case OFF_HAND -> 40;
                case FEET -> 36;
                case LEGS -> 37;
                case CHEST -> 38;
                case HEAD -> 39;
            };
        }

        private static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR) : item; }
    }

    /** An anvil a player has open. */
    public static final class Anvil extends StubInventory implements AnvilInventory {
        private final StubView view;

        Anvil(StubPlayer player) {
            super(3);
            view = new StubView(this, player);
        }

        public StubView getView() { return view; }
        @Override public ItemStack getFirstItem() { return getItem(0); }
        @Override public ItemStack getSecondItem() { return getItem(1); }

        /**
         * Puts the inputs in and fires PrepareAnvilEvent; the vanilla result of two stacks of one
         * type is their combination, which handlers may replace. Returns the result shown.
         */
        public ItemStack prepare(ItemStack first, ItemStack second) {
            setItem(0, first);
            setItem(1, second);
            view.setRepairItemCountCost(0);
            view.setRepairCost(0);
            PrepareAnvilEvent event = new PrepareAnvilEvent(view);
            event.setResult(first != null && second != null && first.getType() == second.getType() ? first.clone() : null);
            Bukkit.getServer().getPluginManager().callEvent(event);
            setItem(2, event.getResult());
            return getItem(2);
        }

        /**
         * The player takes the result (raw slot 2). Unless a handler cancels or the player lacks
         * the levels of the repair cost, they pay those levels and receive the
         * event's current item; the first input is used up and the second by the repair item count
         * cost (all of it when that is 0).
         */
        public ItemStack take() {
            if (getItem(2) == null) return null;
            InventoryClickEvent event = new InventoryClickEvent(view, 2, getItem(2), false);
            Bukkit.getServer().getPluginManager().callEvent(event);
            if (event.isCancelled() || event.getCurrentItem() == null) return null;
            StubPlayer player = (StubPlayer) view.getPlayer();
            if (player.getLevel() < view.getRepairCost()) return null;
            player.setLevel(player.getLevel() - view.getRepairCost());
            view.getPlayer().getInventory().addItem(event.getCurrentItem());
            int cost = view.getRepairItemCountCost();
            setItem(0, null);
            setItem(1, cost > 0 ? less(getItem(1), cost) : null);
            setItem(2, null);
            return event.getCurrentItem();
        }
    }

    /** A cartography table a player has open. */
    public static final class Cartography extends StubInventory implements CartographyInventory {
        private final StubView view;

        Cartography(StubPlayer player) {
            super(3);
            view = new StubView(this, player);
        }

        @Override public void setResult(ItemStack result) { setItem(2, result); }

        /**
         * Puts the inputs in and fires PrepareResultEvent; the vanilla result of a filled map with
         * an empty map is two copies, with paper one map. Returns the result shown.
         */
        public ItemStack prepare(ItemStack map, ItemStack material) {
            setItem(0, map);
            setItem(1, material);
            ItemStack vanilla = null;
            if (map != null && material != null && map.getType() == Material.FILLED_MAP
                    && (material.getType() == Material.MAP || material.getType() == Material.PAPER)) {
                vanilla = map.clone();
                vanilla.setAmount(material.getType() == Material.MAP ? 2 : 1);
            }
            PrepareResultEvent event = new PrepareResultEvent(view);
            event.setResult(vanilla);
            Bukkit.getServer().getPluginManager().callEvent(event);
            setItem(2, event.getResult());
            return getItem(2);
        }

        /** The player takes the result (raw slot 2); unless a handler cancels, each input loses one. */
        public ItemStack take() {
            if (getItem(2) == null) return null;
            CartographyItemEvent event = new CartographyItemEvent(view, 2, getItem(2));
            Bukkit.getServer().getPluginManager().callEvent(event);
            if (event.isCancelled() || event.getCurrentItem() == null) return null;
            view.getPlayer().getInventory().addItem(event.getCurrentItem());
            setItem(0, less(getItem(0), 1));
            setItem(1, less(getItem(1), 1));
            setItem(2, null);
            return event.getCurrentItem();
        }
    }
}
