// Stand-in for Minecraft's SoundInstance: one sound to play.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    enum Attenuation {
        NONE, LINEAR
    }

    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    Identifier getIdentifier();

    SoundSource getSource();

    boolean isLooping();

    float getVolume();

    double getX();

    double getY();

    double getZ();

    default boolean canStartSilent() {
        return false;
    }

    default boolean canPlaySound() {
        return true;
    }
}
