// Stand-in for Fabric API's VanillaHudElements: ids of the vanilla HUD layers, in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    public static final Identifier CROSSHAIR = Identifier.fromNamespaceAndPath("minecraft", "crosshair");
    public static final Identifier HOTBAR = Identifier.fromNamespaceAndPath("minecraft", "hotbar");
    public static final Identifier OVERLAY_MESSAGE = Identifier.fromNamespaceAndPath("minecraft", "overlay_message");
    public static final Identifier CHAT = Identifier.fromNamespaceAndPath("minecraft", "chat");
    /**
     * Fabric API names many more vanilla layers; this stub knows only these four.
     */
    static final List<Identifier> ORDER = List.of(CROSSHAIR, HOTBAR, OVERLAY_MESSAGE, CHAT);

    private VanillaHudElements() {
    }
}
