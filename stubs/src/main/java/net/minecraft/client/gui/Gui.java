// Stand-in for Minecraft's Gui: holds the current screen (shown through Minecraft.setScreen) and draws the HUD.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Shows the screen (null closes it): the old one is removed, the new one laid out for the gui size. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next == null) {
            minecraft.mouseHandler.grabMouse();
            return;
        }
        minecraft.mouseHandler.releaseMouse();
        next.added();
        next.init(minecraft.guiWidth(), minecraft.guiHeight());
    }
}
