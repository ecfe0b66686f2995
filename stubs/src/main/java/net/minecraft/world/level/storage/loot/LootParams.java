// Stand-in for Minecraft's LootParams: the named inputs of a loot roll (the plain tables here read none).
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import org.jetbrains.annotations.Nullable;

public class LootParams {
    public static class Builder {
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) {}

        public <T> Builder withOptionalParameter(LootContextParam<T> param, @Nullable T value) {
            if (value == null) params.remove(param);
            else params.put(param, value);
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> @Nullable T getOptionalParameter(LootContextParam<T> param) { return (T) params.get(param); }

        /**
         * The level and every parameter set on the builder are dropped, so the built params carry
         * nothing.
         */
        public LootParams create() { return new LootParams(); }
    }
}
