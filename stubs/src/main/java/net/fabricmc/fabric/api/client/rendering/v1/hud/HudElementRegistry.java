// Stand-in for Fabric API's HudElementRegistry: mod HUD layers placed around the vanilla ones.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<Identifier> ORDER = new ArrayList<>(VanillaHudElements.ORDER);
    private static final Map<Identifier, HudElement> ELEMENTS = new HashMap<>();

    private HudElementRegistry() {
    }

    public static synchronized void attachElementAfter(Identifier afterThis, Identifier id, HudElement element) {
        int index = ORDER.indexOf(afterThis);
        if (index < 0) throw new IllegalArgumentException("No HUD element " + afterThis);
        if (ORDER.contains(id)) throw new IllegalArgumentException("HUD element " + id + " is already registered");
        ORDER.add(index + 1, id);
        ELEMENTS.put(id, element);
    }

    /** The mod HUD elements in drawing order, read by the client stand-in. */
    public static synchronized Map<Identifier, HudElement> elements() {
        Map<Identifier, HudElement> result = new LinkedHashMap<>();
        for (Identifier id : ORDER) {
            if (ELEMENTS.containsKey(id)) result.put(id, ELEMENTS.get(id));
        }
        return result;
    }
}
