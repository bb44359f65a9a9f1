// Stand-in for NeoForge's data attachment type: a default value factory for per-holder data, with
// the codec that saves it with its holder (null: not saved).
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final boolean copyOnDeath;
    private final Codec<T> codec;

    private AttachmentType(Supplier<T> defaultValue, boolean copyOnDeath, Codec<T> codec) {
        this.defaultValue = defaultValue;
        this.copyOnDeath = copyOnDeath;
        this.codec = codec;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(defaultValue); }

    public T createDefault() { return defaultValue.get(); }

    public boolean copyOnDeath() { return copyOnDeath; }

    public Codec<T> codec() { return codec; }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private boolean copyOnDeath;
        private Codec<T> codec;

        private Builder(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

        public Builder<T> serialize(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        /**
         * NeoForge throws here when no serializer was set yet, so serialize must come first there;
         * this stub takes the flag in any order.
         */
        public Builder<T> copyOnDeath() {
            copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() { return new AttachmentType<>(defaultValue, copyOnDeath, codec); }
    }
}
