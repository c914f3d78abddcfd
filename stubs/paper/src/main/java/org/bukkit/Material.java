// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit;

/** The items Minemories names, plus a block a run builds a scene from. */
public enum Material {
    AIR(0),
    SPYGLASS(1), FILLED_MAP(64), MAP(64), PAPER(64), GOLD_INGOT(64), TINTED_GLASS(64), COPPER_INGOT(64),
    REDSTONE(64), DIAMOND(64), GLOWSTONE_DUST(64), INK_SAC(64),
    STONE(64);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() { return maxStackSize; }

    public boolean isAir() { return maxStackSize == 0; }
}
