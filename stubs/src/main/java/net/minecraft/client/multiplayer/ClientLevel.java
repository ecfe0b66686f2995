// Stand-in for Minecraft's ClientLevel: the client's copy of a dimension, filled from the server's packets.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;

public class ClientLevel extends Level {
    private final Minecraft minecraft;
    private final Level server;

    public ClientLevel(Minecraft minecraft, Level server) {
        super(server.dimension(), server.dimensionType(), server.registryAccess(), true);
        this.minecraft = minecraft;
        this.server = server;
        setGameTime(server.getGameTime());
        setDayTime(server.getDayTime());
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    @Override
    public Entity getEntity(int id) {
        if (minecraft.player != null && minecraft.player.getId() == id) return minecraft.player;
        return server.getEntity(id);
    }

    /** Loads block entity data sent by the server (update tags). */
    public void loadBlockEntity(BlockEntity blockEntity, CompoundTag tag) {
        blockEntity.loadWithComponents(TagValueInput.create(registryAccess(), tag));
    }

    /** One client tick: the server's clock is copied and the client block entity tickers run. */
    public void tick() {
        setGameTime(server.getGameTime());
        setDayTime(server.getDayTime());
        tickBlockEntities();
    }

    @Override
    public void close() {
    }
}
