// Stand-in for Minecraft's LootTable: a block loot table read from data/<ns>/loot_table/<path>.json (item entries only).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    private static final Map<Identifier, LootTable> CACHE = new ConcurrentHashMap<>();

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) { this.pools = pools; }

    /** The table at data/<namespace>/loot_table/<path>.json on the classpath, or EMPTY if there is none. */
    public static LootTable load(Identifier id) { return CACHE.computeIfAbsent(id, LootTable::read); }

    private static LootTable read(Identifier id) {
        String resource = "data/" + id.getNamespace() + "/loot_table/" + id.getPath() + ".json";
        try (InputStream in = LootTable.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) return EMPTY;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Pool> pools = new ArrayList<>();
            JsonArray poolArray = json.has("pools") ? json.getAsJsonArray("pools") : new JsonArray();
            for (JsonElement poolElement : poolArray) {
                JsonObject pool = poolElement.getAsJsonObject();
                int rolls = pool.has("rolls") ? pool.get("rolls").getAsInt() : 1;
                List<Identifier> items = new ArrayList<>();
                for (JsonElement entryElement : pool.getAsJsonArray("entries")) {
                    JsonObject entry = entryElement.getAsJsonObject();
                    // Only minecraft:item entries are kept, and conditions, functions and weights
                    // are skipped, unlike Minecraft, which evaluates them.
                    if ("minecraft:item".equals(entry.get("type").getAsString())) items.add(Identifier.parse(entry.get("name").getAsString()));
                }
                pools.add(new Pool(rolls, items));
            }
            return new LootTable(pools);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read loot table " + resource, e);
        }
    }

    /** Every roll of every pool yields each item entry once (the plain tables here have one entry per pool). */
    public List<ItemStack> getRandomItems(LootParams params) {
        List<ItemStack> drops = new ArrayList<>();
        // There is no randomness: each roll adds every item entry, whereas Minecraft picks one
        // entry per roll by weight.
        for (Pool pool : pools)
            for (int roll = 0; roll < pool.rolls(); roll++)
                for (Identifier item : pool.items()) drops.add(new ItemStack(BuiltInRegistries.ITEM.getValue(item)));
        return drops;
    }

    private record Pool(int rolls, List<Identifier> items) {}
}
