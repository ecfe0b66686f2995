// Stand-in for Brigadier's SuggestionProvider (kept for signatures; the stand-in computes no suggestions).
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface SuggestionProvider<S> {
    Object getSuggestions(CommandContext<S> context, Object builder);
}
