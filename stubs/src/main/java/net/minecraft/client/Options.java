// Stand-in for Minecraft's client Options: camera type, sound volumes, key bindings.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public class Options {
    public final KeyMapping keyUse = new KeyMapping();
    public boolean highContrastBlockOutline;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public float getSoundSourceVolume(SoundSource source) {
        return volumes.getOrDefault(source, 1.0F);
    }

    public void setSoundSourceVolume(SoundSource source, float volume) {
        // The value is stored unchecked, while Minecraft's volume options keep values between 0
        // and 1.
        volumes.put(source, volume);
    }
}
