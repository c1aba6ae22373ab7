package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.util.Transformation;

/**
 * Stand-in for Bukkit's TextDisplay: a floating text label. How it is drawn (billboard, background,
 * shadow, see-through, scale) is the client's rendering, which the stand-in has none of, so those
 * setters keep nothing.
 */
public class TextDisplay extends Display {
    private Component text = Component.empty();

    public TextDisplay(Location location) {
        super(location);
    }

    public void text(Component text) {
        this.text = text;
    }

    public void setBillboard(Billboard billboard) { }
    public void setBackgroundColor(Color color) { }
    public void setShadowed(boolean shadowed) { }
    public void setSeeThrough(boolean seeThrough) { }
    public void setDefaultBackground(boolean defaultBackground) { }
    public void setTransformation(Transformation transformation) { }

    @Override
    public String toString() {
        return "label #" + getEntityId() + " \"" + Server.plain(text) + "\" " + text.color();
    }
}
