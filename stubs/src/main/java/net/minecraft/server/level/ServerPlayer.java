// Stand-in for Minecraft's ServerPlayer: a player on the server with a connection, game mode, menus and the messages it received.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final List<Message> messages = new ArrayList<>();
    private final Set<ResourceKey<Recipe<?>>> knownRecipes = new HashSet<>();
    private int containerCounter;
    private int permissionLevel;
    private final ContainerSynchronizer synchronizer = new ContainerSynchronizer() {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data) {
            send(new ClientboundContainerSetContentPacket(menu.containerId, menu.incrementStateId(), items, carried));
            for (int i = 0; i < data.length; i++) sendDataChange(menu, i, data[i]);
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            send(new ClientboundContainerSetSlotPacket(menu.containerId, menu.incrementStateId(), slot, stack));
        }

        // The wire carries a short: the client sees the value cut to 16 bits and sign-extended.
        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            send(new ClientboundContainerSetDataPacket(menu.containerId, id, (short) value));
        }
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.gameMode = new ServerPlayerGameMode(this);
        this.inventoryMenu.setSynchronizer(synchronizer);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    private void send(net.minecraft.network.protocol.Packet<?> packet) {
        if (connection != null) connection.send(packet);
    }

    // Each server tick (through the player list): menus send their changes; an invalid menu closes.
    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
            containerMenu = inventoryMenu;
        }
    }

    // Commands: the player's permission level (0 unless the harness makes it an operator).
    public void setPermissionLevel(int permissionLevel) {
        // The game takes the permission level from the server's operator list, not from a field.
        this.permissionLevel = permissionLevel;
    }

    public CommandSourceStack createCommandSourceStack() {
        return CommandSourceStack.forPlayer(this, permissionLevel);
    }

    // Game mode.
    public boolean setGameMode(GameType type) {
        // Only the game mode and its abilities change here; the game also sends the client a
        // game-mode event, stops a spectator riding and updates abilities on the client.
        return gameMode.changeGameModeForPlayer(type);
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    // Messages: kept in order, readable by tests and the example, and sent to a connected client.
    public record Message(Component text, boolean overlay) {}

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        messages.add(new Message(message, overlay));
        send(new ClientboundSystemChatPacket(message, overlay));
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        sendSystemMessage(message, overlay);
    }

    public List<Message> getMessages() {
        return messages;
    }

    public List<Component> getSystemMessages() {
        return messages.stream().filter(m -> !m.overlay()).map(Message::text).toList();
    }

    public List<Component> getOverlayMessages() {
        return messages.stream().filter(Message::overlay).map(Message::text).toList();
    }

    public void clearMessages() {
        messages.clear();
    }

    // Menus.
    private void nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        // A null menu returns empty with no message, where the game shows a spectator an overlay
        // message that it can't open the container.
        if (menu == null) return OptionalInt.empty();
        send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName()));
        menu.setSynchronizer(synchronizer);
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    // Recipes: remembered, nothing else.
    @Override
    public int awardRecipes(Collection<RecipeHolder<?>> recipes) {
        int added = 0;
        for (RecipeHolder<?> recipe : recipes) if (knownRecipes.add(recipe.id())) added++;
        return added;
    }

    public Set<ResourceKey<Recipe<?>>> getKnownRecipes() {
        return knownRecipes;
    }

    /**
     * Empty here, while the game fires the recipe-crafted advancement trigger.
     */
    @Override
    public void triggerRecipeCrafted(RecipeHolder<?> recipe, List<ItemStack> items) {
    }
}
