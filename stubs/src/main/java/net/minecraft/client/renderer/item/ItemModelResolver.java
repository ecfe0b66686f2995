// Stand-in for Minecraft's ItemModelResolver: loads each item's definition (assets/<ns>/items/<id>.json), bakes it
// (then lets Fabric's model loading plugins modify it) and fills item render states.
package net.minecraft.client.renderer.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.impl.client.FabricClientHooks;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.TextureSlots;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

public class ItemModelResolver {
    private final Map<Identifier, Optional<ItemModel>> models = new HashMap<>();
    private final ModelBaker baker = new FileModelBaker();

    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext,
                                 Level level, ItemOwner owner, int seed) {
        state.clear();
        if (stack.isEmpty()) return;
        state.displayContext = displayContext;
        appendItemLayers(state, stack, displayContext, level, owner, seed);
    }

    public void appendItemLayers(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext,
                                 Level level, ItemOwner owner, int seed) {
        ItemModel model = model(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        if (model != null) {
            model.update(state, stack, this, displayContext, level instanceof ClientLevel client ? client : null, owner, seed);
        }
    }

    /** The baked model of the item, or null when no item definition exists for it. */
    public ItemModel model(Identifier itemId) {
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

    /** Reads assets/<ns>/models/<path>.json and its parents; a missing file resolves to an empty model. */
    private static final class FileModelBaker implements ModelBaker {
        private final Map<Identifier, ResolvedModel> resolved = new HashMap<>();

        @Override
        public ResolvedModel getModel(Identifier id) {
            return resolved.computeIfAbsent(id, this::resolve);
        }

        private ResolvedModel resolve(Identifier id) {
            Map<String, String> textures = new LinkedHashMap<>();
            JsonObject model = json("assets/" + id.getNamespace() + "/models/" + id.getPath() + ".json");
            for (int depth = 0; model != null && depth < 16; depth++) {
                if (model.has("textures")) {
                    for (Map.Entry<String, JsonElement> texture : model.getAsJsonObject("textures").entrySet()) {
                        textures.putIfAbsent(texture.getKey(), texture.getValue().getAsString());
                    }
                }
                if (!model.has("parent")) break;
                Identifier parent = Identifier.parse(model.get("parent").getAsString());
                model = json("assets/" + parent.getNamespace() + "/models/" + parent.getPath() + ".json");
            }
            TextureSlots slots = new TextureSlots(Map.copyOf(textures));
            return new ResolvedModel() {
                @Override
                public String debugName() {
                    return id.toString();
                }

                @Override
                public TextureSlots getTopTextureSlots() {
                    return slots;
                }
            };
        }
    }
}
