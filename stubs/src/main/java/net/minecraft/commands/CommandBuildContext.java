// Stand-in for Minecraft's CommandBuildContext: registry lookups and enabled features while commands are built.
package net.minecraft.commands;

import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;

public interface CommandBuildContext extends HolderLookup.Provider {
    /**
     * Features are ignored here; the game's context reports them as enabled.
     */
    static CommandBuildContext simple(HolderLookup.Provider provider, FeatureFlagSet features) {
        return new CommandBuildContext() {
            public <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) { return provider.lookup(key); }
        };
    }
}
