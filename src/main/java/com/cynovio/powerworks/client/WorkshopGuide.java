/*
 * Opens the workshop guide screen, either from the client command powerworks_guide or from another
 * screen that passes itself as the parent. The command only records a request and the level it was
 * made in. A client tick handler opens the guide once the chat screen has closed. It drops the
 * request if the level has changed or another screen is showing.
 */
package com.cynovio.powerworks.client;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;

public final class WorkshopGuide {
    /**
     * The pending command request and the level it belongs to; clearRequest resets both together.
     */
    private static boolean requested;
    private static ClientLevel requestedLevel;
    public static final int FURNACE_CHAPTER = 6;

    private WorkshopGuide() {
    }

    public static void init() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(ClientCommands.literal("powerworks_guide")
                .executes(context -> {
                    Minecraft client = Minecraft.getInstance();
                    requestedLevel = client.level;
                    requested = true;
                    return 1;
                })));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!requested) {
                return;
            }
            // A request left over from another world, or from after a disconnect, is discarded
            // rather than opening the guide there.
            if (client.player == null || client.level == null || client.level != requestedLevel) {
                clearRequest();
                return;
            }
            Screen current = WorkshopGuideNavigation.current(client);
            // Wait until the chat screen that issued the command has closed.
            if (current instanceof ChatScreen) {
                return;
            }
            // Cleared before opening so a request is acted on at most once; if some other screen
            // replaced the chat, the request is dropped.
            clearRequest();
            if (current == null) {
                open(null);
            }
        });
    }

    public static void open(Screen parent) {
        open(parent, 0);
    }

    public static void open(Screen parent, int initialChapter) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null) {
            return;
        }
        // A parent that is no longer the shown screen means the caller is out of date, so nothing
        // is opened.
        if (parent != null && WorkshopGuideNavigation.current(client) != parent) {
            return;
        }
        WorkshopGuideNavigation.show(client, new WorkshopGuideScreen(parent, initialChapter));
    }

    private static void clearRequest() {
        requested = false;
        requestedLevel = null;
    }
}
