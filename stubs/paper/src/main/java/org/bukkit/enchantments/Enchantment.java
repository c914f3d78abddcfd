// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");
    private final String key;

    private Enchantment(String key) {
        this.key = key;
    }

    @Override
    public String toString() { return key; }
}
