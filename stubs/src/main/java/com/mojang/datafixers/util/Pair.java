// Stand-in for DataFixerUpper's Pair.
package com.mojang.datafixers.util;

import java.util.function.Function;

public record Pair<F, S>(F getFirst, S getSecond) {
    public static <F, S> Pair<F, S> of(F first, S second) { return new Pair<>(first, second); }

    public <F2> Pair<F2, S> mapFirst(Function<? super F, ? extends F2> f) { return new Pair<>(f.apply(getFirst), getSecond); }
    public <S2> Pair<F, S2> mapSecond(Function<? super S, ? extends S2> f) { return new Pair<>(getFirst, f.apply(getSecond)); }
}
