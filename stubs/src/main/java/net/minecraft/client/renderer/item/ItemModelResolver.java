// Stand-in for Minecraft's ItemModelResolver: bakes each item's definition (assets/<ns>/items/<id>.json).
package net.minecraft.client.renderer.item;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.impl.client.FabricClientHooks;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.TextureSlots;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

public class ItemModelResolver {
    private final Map<Identifier, Optional<ItemModel>> models = new HashMap<>();
    /** Model files are not read: every model resolves without textures. */
    private final ModelBaker baker = id -> () -> new TextureSlots();

    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext,
                                 Level level, ItemOwner owner, int seed) {
        state.clear();
        // The real resolver takes the model from the stack's item model component; here the item's
        // registry id is used, so changing that component has no effect.
        ItemModel model = stack.isEmpty() ? null : model(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        if (model != null) {
            model.update(state, stack, this, displayContext, level instanceof ClientLevel client ? client : null, owner, seed);
        }
    }

    /** The baked model of the item, or null when no item definition exists for it. */
    private ItemModel model(Identifier itemId) {
        // Definitions are read on first use, and a missing one is cached as empty; the real client
        // bakes all of them when resources load.
        return models.computeIfAbsent(itemId, id -> Optional.ofNullable(load(id))).orElse(null);
    }

    private ItemModel load(Identifier itemId) {
        JsonObject definition = json("assets/" + itemId.getNamespace() + "/items/" + itemId.getPath() + ".json");
        if (definition == null || !definition.has("model")) return null;
        ItemModel.Unbaked unbaked = unbaked(definition.getAsJsonObject("model"));
        if (unbaked == null) return null;
        ItemModel.BakingContext context = new ItemModel.BakingContext(baker);
        Matrix4f transformation = new Matrix4f();
        ItemModel baked = unbaked.bake(context, transformation);
        return FabricClientHooks.modifyItemModelAfterBake(baked, itemId, unbaked, context, transformation);
    }

    /** Only the plain "minecraft:model" kind of item definition is known here. */
    private static ItemModel.Unbaked unbaked(JsonObject model) {
        String type = model.get("type").getAsString();
        if (!Identifier.parse(type).equals(Identifier.withDefaultNamespace("model"))) return null;
        return new CuboidItemModelWrapper.Unbaked(Identifier.parse(model.get("model").getAsString()));
    }

    private static JsonObject json(String path) {
        InputStream in = ItemModelResolver.class.getClassLoader().getResourceAsStream(path);
        if (in == null) return null;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
