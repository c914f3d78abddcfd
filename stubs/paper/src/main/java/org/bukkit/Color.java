// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);
    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    public static Color fromRGB(int rgb) { return new Color(rgb & 0xFFFFFF); }

    public int asRGB() { return rgb; }
}
