// Stand-in for Minecraft's SoundEngine: keeps the active sound instances and ticks them, plays nothing.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.sounds.SoundSource;

public class SoundEngine {
    public enum PlayResult {
        STARTED, STARTED_SILENTLY, NOT_STARTED
    }

    private final Options options;
    private final List<SoundInstance> active = new ArrayList<>();

    public SoundEngine(Options options) {
        this.options = options;
    }

    /**
     * This only records the instance as active and opens no audio, unlike the game, which actually
     * plays the sound.
     */
    PlayResult play(SoundInstance sound, WeighedSoundEvents event) {
        // An event whose sound files are all missing does not start, as in the game.
        if (event == null || event.isEmpty() || !sound.canPlaySound()) return PlayResult.NOT_STARTED;
        float volume = sound.getVolume() * options.getSoundSourceVolume(sound.getSource())
                * (sound.getSource() == SoundSource.MASTER ? 1.0F : options.getSoundSourceVolume(SoundSource.MASTER));
        if (volume <= 0.0F && !sound.canStartSilent()) return PlayResult.NOT_STARTED;
        active.add(sound);
        return volume <= 0.0F ? PlayResult.STARTED_SILENTLY : PlayResult.STARTED;
    }

    public void tick() {
        for (SoundInstance sound : List.copyOf(active)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) active.remove(sound);
            } else if (!sound.isLooping()) {
                // A one-shot sound counts as finished after one tick.
                active.remove(sound);
            }
        }
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
    }

    public void stopAll() {
        active.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    public List<SoundInstance> active() {
        return List.copyOf(active);
    }
}
