// Stand-in for Minecraft's LocalPlayer: the client's own player, a copy of the server player it plays, taken each tick.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    private final Minecraft minecraft;
    private final ServerPlayer server;
    private boolean spectator;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, ServerPlayer server) {
        super(level, server.getGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
        this.server = server;
        setId(server.getId());
        copyFromServer();
        setOldPosAndRot();
    }

    /** Takes over what the server player holds now; stacks are replaced only when they changed. */
    public void copyFromServer() {
        // The real LocalPlayer has no such copy; it gets position, health and inventory from
        // server packets and its own input.
        setOldPosAndRot();
        setPos(server.position());
        setYRot(server.getYRot());
        setXRot(server.getXRot());
        setShiftKeyDown(server.isShiftKeyDown());
        setHealth(server.getHealth());
        spectator = server.isSpectator();
        getAbilities().mayBuild = server.getAbilities().mayBuild;
        getAbilities().instabuild = server.getAbilities().instabuild;
        setBlockInteractionRange(server.blockInteractionRange());
        Inventory inventory = getInventory();
        Inventory source = server.getInventory();
        for (int slot = 0; slot < source.getContainerSize(); slot++) {
            if (!ItemStack.matches(inventory.getItem(slot), source.getItem(slot))) {
                inventory.setItem(slot, source.getItem(slot).copy());
            }
        }
        inventory.setSelectedSlot(source.getSelectedSlot());
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    @Override
    public boolean isSpectator() {
        return spectator;
    }

    /** Closes the open menu here and tells the server. */
    @Override
    public void closeContainer() {
        connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        minecraft.setScreen(null);
    }
}
