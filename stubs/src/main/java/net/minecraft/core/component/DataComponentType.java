// Stand-in for Minecraft's DataComponentType: the key of a typed item component, with its codecs.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

public interface DataComponentType<T> {
    /** Null for a transient component (not saved). */
    Codec<T> codec();

    default Codec<T> codecOrThrow() {
        Codec<T> codec = codec();
        if (codec == null) throw new IllegalStateException(this + " is not a persistent component");
        return codec;
    }

    static <T> Builder<T> builder() { return new Builder<>(); }

    class Builder<T> {
        private Codec<T> codec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public DataComponentType<T> build() {
            Codec<T> c = codec;
            return new DataComponentType<>() {
                public Codec<T> codec() { return c; }
                @Override public String toString() {
                    return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this));
                }
            };
        }
    }
}
