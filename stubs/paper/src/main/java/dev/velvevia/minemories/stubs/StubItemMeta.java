// Stand-in for the Paper server (the host; see README.md): does the host's part for Minemories' calls.
package dev.velvevia.minemories.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Every item's meta can carry damage; a filled map's also carries its map. */
public class StubItemMeta implements Damageable {
    private String displayName;
    private List<String> lore;
    private NamespacedKey itemModel;
    private Integer maxStackSize;
    private int damage;
    private Integer maxDamage;
    private Map<Enchantment, Integer> enchantments = new HashMap<>();
    private DataContainer data = new DataContainer();

    /** A copy of the source (or an empty meta) of the kind the type takes. */
    public static StubItemMeta copy(StubItemMeta source, Material type) {
        StubItemMeta copy = type == Material.FILLED_MAP ? new MapItemMeta() : new StubItemMeta();
        if (source != null) {
            copy.displayName = source.displayName;
            copy.lore = source.lore;
            copy.itemModel = source.itemModel;
            copy.maxStackSize = source.maxStackSize;
            copy.damage = source.damage;
            copy.maxDamage = source.maxDamage;
            copy.enchantments = new HashMap<>(source.enchantments);
            copy.data = source.data.copy();
            if (source instanceof MapItemMeta from && copy instanceof MapItemMeta to) to.view = from.view;
        }
        return copy;
    }

    public Integer maxStackSize() { return maxStackSize; }
    public int enchantmentLevel(Enchantment enchantment) { return enchantments.getOrDefault(enchantment, 0); }
    public void enchant(Enchantment enchantment, int level) { enchantments.put(enchantment, level); }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lines) { lore = lines == null ? null : List.copyOf(lines); }
    @Override public NamespacedKey getItemModel() { return itemModel; }
    @Override public void setItemModel(NamespacedKey model) { itemModel = model; }
    @Override public void setMaxStackSize(Integer max) { maxStackSize = max; }
    @Override public int getDamage() { return damage; }
    @Override public void setDamage(int value) { damage = value; }
    /**
     * Gives 0 when no maximum is set, unlike the server, which throws IllegalStateException and
     * expects hasMaxDamage to be checked first.
     */
    @Override public int getMaxDamage() { return maxDamage == null ? 0 : maxDamage; }
    @Override public void setMaxDamage(Integer value) { maxDamage = value; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public StubItemMeta clone() { return copy(this, this instanceof MapItemMeta ? Material.FILLED_MAP : Material.PAPER); }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", damage=" + damage + "/" + maxDamage + ", data=" + data.values + "}";
    }

    /** The meta of a filled map. */
    public static final class MapItemMeta extends StubItemMeta implements MapMeta {
        private MapView view;

        @Override public MapView getMapView() { return view; }
        @Override public void setMapView(MapView map) { view = map; }
    }

    /** Values by key, each kept with the Java type its PersistentDataType stores. */
    static final class DataContainer implements PersistentDataContainer {
        private final Map<NamespacedKey, Object> values = new HashMap<>();

        DataContainer copy() {
            DataContainer copy = new DataContainer();
            copy.values.putAll(values);
            return copy;
        }

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            // Keeps the complex value as given and never calls toPrimitive or fromPrimitive,
            // unlike the server, which stores the primitive. So a type is matched here by its
            // complex class, and reading a BOOLEAN entry with BYTE fails here, though the server
            // allows it.
            values.put(key, type.getComplexType().cast(value));
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getComplexType().isInstance(values.get(key));
        }

        /** A value stored under another type is refused, as the server refuses it. */
        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object value = values.get(key);
            if (value != null && !type.getComplexType().isInstance(value)) {
                throw new IllegalArgumentException("The value of " + key + " is not a " + type.getComplexType().getSimpleName());
            }
            return type.getComplexType().cast(value);
        }

        @Override
        public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
            C value = get(key, type);
            return value == null ? defaultValue : value;
        }

        @Override public void remove(NamespacedKey key) { values.remove(key); }
        @Override public Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }
    }
}
