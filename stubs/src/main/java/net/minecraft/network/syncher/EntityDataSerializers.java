// Stand-in for Minecraft's EntityDataSerializers: the value kinds of synced entity data.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Long> LONG = new EntityDataSerializer<>() {};

    private EntityDataSerializers() {}
}
