// Stand-in for Minecraft's WeighedSoundEvents: one sounds.json entry (its sound file names).
package net.minecraft.client.sounds;

import java.util.List;

import net.minecraft.resources.Identifier;

public class WeighedSoundEvents {
    private final Identifier location;
    private final List<String> sounds;

    public WeighedSoundEvents(Identifier location, List<String> sounds) {
        this.location = location;
        this.sounds = sounds;
    }

    public Identifier location() {
        return location;
    }

    public List<String> sounds() {
        return sounds;
    }
}
