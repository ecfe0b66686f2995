// Stand-in for Minecraft's WeighedSoundEvents: one sounds.json entry and those of its sound files that are present.
package net.minecraft.client.sounds;

import java.util.List;

import net.minecraft.resources.Identifier;

public class WeighedSoundEvents {
    private final List<Identifier> sounds;

    WeighedSoundEvents(List<Identifier> sounds) {
        this.sounds = List.copyOf(sounds);
    }

    boolean isEmpty() {
        return sounds.isEmpty();
    }
}
