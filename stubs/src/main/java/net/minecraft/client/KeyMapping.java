// Stand-in for Minecraft's KeyMapping: a key binding; no key is ever held here.
package net.minecraft.client;

public class KeyMapping {
    public boolean isDown() {
        return false;
    }
}
