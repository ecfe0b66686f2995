// Stand-in for Minecraft's NarratableEntry: a widget that narrates.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    void updateNarration(NarrationElementOutput output);
}
