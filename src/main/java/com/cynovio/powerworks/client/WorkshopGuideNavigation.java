/*
 * Keeps the guide's screen reads and writes in one place: show replaces the current screen and
 * current returns it. WorkshopGuide's tick handler opens the guide only when current returns null.
 */
package com.cynovio.powerworks.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Routes guide screen changes through {@link Minecraft#gui}'s screen reference.
 */
public final class WorkshopGuideNavigation {
    private WorkshopGuideNavigation() {
    }

    public static void show(Minecraft client, Screen screen) {
        client.gui.setScreen(screen);
    }

    public static Screen current(Minecraft client) {
        return client.gui.screen();
    }
}
