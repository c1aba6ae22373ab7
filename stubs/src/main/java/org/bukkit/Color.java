package org.bukkit;

/** Stand-in for Bukkit's Color: an alpha, red, green and blue value packed as 0xAARRGGBB. */
public class Color {
    public static final Color RED = fromRGB(0xFF0000), ORANGE = fromRGB(0xFFA500), YELLOW = fromRGB(0xFFFF00),
        LIME = fromRGB(0x00FF00), AQUA = fromRGB(0x00FFFF), BLUE = fromRGB(0x0000FF), PURPLE = fromRGB(0x800080),
        FUCHSIA = fromRGB(0xFF00FF);

    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    /**
     * Bits above the low 24 are ORed in here, whereas Bukkit throws for them.
     */
    public static Color fromRGB(int rgb) {
        return new Color(0xFF000000 | rgb);
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha << 24 | red << 16 | green << 8 | blue);
    }

    @Override
    public String toString() {
        return String.format("#%08X", argb);
    }
}
