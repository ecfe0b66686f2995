// Stand-in for Minecraft's AbstractSoundInstance: the fields of a sound instance.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final Identifier identifier;
    protected final SoundSource source;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    protected boolean relative;

    /**
     * The random source is ignored in this stub; the game keeps it for choosing among the event's
     * sound files.
     */
    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this.identifier = event.location();
        this.source = source;
    }

    @Override
    public Identifier getIdentifier() {
        return identifier;
    }

    @Override
    public SoundSource getSource() {
        return source;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }
}
