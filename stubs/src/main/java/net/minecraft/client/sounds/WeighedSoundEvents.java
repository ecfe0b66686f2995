// Stand-in for Minecraft's WeighedSoundEvents: one sounds.json entry (its sound files are not read).
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
