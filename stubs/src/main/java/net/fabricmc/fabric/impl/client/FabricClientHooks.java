// Stand-in for Fabric API's client internals: the hooks the client stand-in calls (connection, payloads, commands, HUD, models).
package net.fabricmc.fabric.impl.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.impl.client.model.loading.ModelLoadingPlugins;
import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.flag.FeatureFlags;
import org.joml.Matrix4fc;

public final class FabricClientHooks {
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;
    private static ModelModifier.AfterBakeItem itemModifier;

    private FabricClientHooks() {
    }

    /** The client attached to a server player: connection events and client command registration. */
    public static void onJoin(Minecraft client, ClientPacketListener handler) {
        PayloadTransport.attachClient(handler.serverPlayer().connection);
        ClientPlayConnectionEvents.INIT.invoker().onPlayInit(handler, client);
        dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher,
                CommandBuildContext.simple(client.level.registryAccess(), FeatureFlags.DEFAULT_FLAGS));
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ClientPlayNetworking.getSender(), client);
    }

    public static void onDisconnect(Minecraft client, ClientPacketListener handler) {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, client);
        PayloadTransport.detachClient(handler.serverPlayer().connection);
        dispatcher = null;
    }

    /** A custom payload packet from the server, handled on the client tick. */
    public static void receivePayload(Minecraft client, ClientboundCustomPayloadPacket packet) {
        PayloadTransport.clientReceive(client, packet);
    }

    /** Runs a client command (no leading slash); false if no client command has that name. */
    public static boolean executeClientCommand(Minecraft client, String command) {
        if (dispatcher == null || dispatcher.getRoot().getChild(command.split(" ", 2)[0]) == null) return false;
        Source source = new Source(client);
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(Component.literal(e.getMessage()));
        }
        return true;
    }

    /** Draws the mod HUD elements in their order; called once per frame. */
    public static void renderHud(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (HudElement element : HudElementRegistry.elements().values()) element.render(graphics, deltaTracker);
    }

    /** Runs the model loading plugins' after-bake item modifiers on one baked item model. */
    public static synchronized ItemModel modifyItemModelAfterBake(ItemModel model, Identifier itemId, ItemModel.Unbaked source,
            ItemModel.BakingContext bakingContext, Matrix4fc transformation) {
        // The modifier is built on the first call and kept, so plugins initialize once per
        // process; Fabric API runs them again on every resource reload.
        if (itemModifier == null) itemModifier = ModelLoadingPlugins.afterBakeItem();
        return itemModifier.modifyModelAfterBake(model, new ItemContext(itemId, source, bakingContext, transformation));
    }

    private record ItemContext(Identifier itemId, ItemModel.Unbaked sourceModel, ItemModel.BakingContext bakingContext,
            Matrix4fc transformation) implements ModelModifier.AfterBakeItem.Context {
    }

    private record Source(Minecraft client) implements FabricClientCommandSource {
        @Override
        public void sendError(Component message) {
            client.getConnection().messages().add(message);
        }
    }
}
