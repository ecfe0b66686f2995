/*
 * Wraps the baked energy meter item model so that a live screen layer can be added on top of it in
 * first-person view. init hooks model loading after each item model bakes. It leaves every other
 * model unchanged and pairs the meter's model with a special-model screen driven by
 * MeterHandRenderer. At render time, update lets the wrapped model fill the render state first,
 * then adds the screen only when the local player holds this exact stack in a first-person hand.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.Powerworks;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.wrapper.WrapperBakedItemModel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.CuboidItemModelWrapper;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.ModelRenderProperties;
import net.minecraft.client.renderer.item.SpecialModelWrapper;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvedModel;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

final class MeterHandModel extends WrapperBakedItemModel {
    /**
     * Read once at class load from a JVM system property; when false, none of the trace branches
     * run.
     */
    private static final boolean TRACE = Boolean.getBoolean("powerworks.meterNativeTrace");
    /**
     * Each flag flips once through compareAndSet, so at most one bake line and one update line are
     * logged per run, even if several threads reach them.
     */
    private static final AtomicBoolean TRACE_BAKE = new AtomicBoolean();
    private static final AtomicBoolean TRACE_UPDATE = new AtomicBoolean();
    /**
     * Layer added to the render state after the base model; it is built in init around a new
     * MeterHandRenderer.
     */
    private final ItemModel screen;

    private MeterHandModel(ItemModel base, ItemModel screen) {
        super(base);
        this.screen = screen;
    }

    static void init() {
        // The hook affects only bakes that happen after registration, so this must run before item
        // models are baked.
        ModelLoadingPlugin.register(plugin -> plugin.modifyItemModelAfterBake().register((model, context) -> {
            // The trace matches loosely on the id text, so near misses also get logged, along with
            // which of the exact checks below would pass.
            if (TRACE && context.itemId().toString().contains("energy_meter") && TRACE_BAKE.compareAndSet(false, true)) {
                ItemModel.Unbaked candidate = context.sourceModel();
                boolean sourceMatch = candidate instanceof CuboidItemModelWrapper.Unbaked;
                boolean modelMatch = candidate instanceof CuboidItemModelWrapper.Unbaked source
                        && source.model().equals(Powerworks.id("item/energy_meter"));
                Powerworks.LOGGER.info("POWERWORKS_METER_NATIVE_TRACE phase=bake itemId={} source={} itemMatch={} sourceMatch={} modelMatch={}",
                        context.itemId(), candidate == null ? "null" : candidate.getClass().getName(),
                        context.itemId().equals(Powerworks.id("energy_meter")), sourceMatch, modelMatch);
            }
            if (!context.itemId().equals(Powerworks.id("energy_meter"))) {
                return model;
            }
            ItemModel.Unbaked unbaked = context.sourceModel();
            // Only a plain cuboid source pointing at the meter's own item model is wrapped; any
            // other model kind or path renders without the screen.
            if (!(unbaked instanceof CuboidItemModelWrapper.Unbaked source)
                    || !source.model().equals(Powerworks.id("item/energy_meter"))) {
                return model;
            }
            // The screen's render properties come from the same resolved model, and it reuses the
            // item's transformation, so it is placed like the base model.
            ModelBaker baker = context.bakingContext().blockModelBaker();
            ResolvedModel resolved = baker.getModel(source.model());
            ModelRenderProperties properties = ModelRenderProperties.fromResolvedModel(baker, resolved, resolved.getTopTextureSlots());
            SpecialModelWrapper<MeterHandRenderer.Lcd> screen = new SpecialModelWrapper<>(
                    new MeterHandRenderer(), properties, context.transformation());
            return new MeterHandModel(model, screen);
        }));
    }

    @Override
    public void update(
            ItemStackRenderState state,
            ItemStack stack,
            ItemModelResolver resolver,
            ItemDisplayContext displayContext,
            ClientLevel level,
            ItemOwner owner,
            int seed) {
        // Runs first and unconditionally, so the base meter model is always present and the screen
        // is only ever added on top.
        wrapped.update(state, stack, resolver, displayContext, level, owner, seed);
        Minecraft client = Minecraft.getInstance();
        if (TRACE
                && stack.is(Powerworks.ENERGY_METER)
                && (displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                        || displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND)
                && TRACE_UPDATE.compareAndSet(false, true)) {
            Powerworks.LOGGER.info("POWERWORKS_METER_NATIVE_TRACE phase=update context={} ownerClass={} playerPresent={} ownerMatch={} levelPresent={} levelMatch={} firstPerson={} mainStackMatch={} offStackMatch={}",
                    displayContext, owner == null ? "null" : owner.getClass().getName(),
                    client.player != null, owner == client.player, level != null, level == client.level,
                    client.options.getCameraType().isFirstPerson(),
                    client.player != null && stack == client.player.getMainHandItem(),
                    client.player != null && stack == client.player.getOffhandItem());
        }
        // Third-person views, other holders, other levels and non-meter stacks all stop here,
        // showing only the base model.
        if (owner != client.player
                || client.player == null
                || level != client.level
                || !stack.is(Powerworks.ENERGY_METER)
                || !client.options.getCameraType().isFirstPerson()
                || (displayContext != ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                && displayContext != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND)) {
            return;
        }
        // Identity check: only the very instance in the player's main hand or off hand passes, not
        // an equal copy.
        if (stack != client.player.getMainHandItem() && stack != client.player.getOffhandItem()) {
            return;
        }
        screen.update(state, stack, resolver, displayContext, level, owner, seed);
    }
}
