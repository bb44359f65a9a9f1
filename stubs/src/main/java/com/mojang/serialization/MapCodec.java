// Stand-in for DataFixerUpper's MapCodec: reads and writes named fields of a JSON object.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;

import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public abstract class MapCodec<A> {
    public abstract void encode(A value, JsonObject out);

    public abstract A decode(JsonObject in);

    public static <A> MapCodec<A> of(String name, Codec<A> codec, A defaultValue, boolean optional) {
        return new MapCodec<>() {
            public void encode(A value, JsonObject out) {
                if (value != null) out.add(name, codec.encode(value));
            }

            public A decode(JsonObject in) {
                if (!in.has(name)) {
                    if (optional) return defaultValue;
                    // Throws here, where DataFixerUpper reports a missing key as a DataResult
                    // error.
                    throw new IllegalArgumentException("No key " + name + " in " + in);
                }
                return codec.decode(in.get(name));
            }
        };
    }

    static <A> MapCodec<Optional<A>> optional(String name, Codec<A> codec) {
        return new MapCodec<>() {
            public void encode(Optional<A> value, JsonObject out) {
                value.ifPresent(v -> out.add(name, codec.encode(v)));
            }

            public Optional<A> decode(JsonObject in) {
                return in.has(name) ? Optional.of(codec.decode(in.get(name))) : Optional.empty();
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    public <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public void encode(B value, JsonObject out) { self.encode(from.apply(value), out); }

            public B decode(JsonObject in) { return to.apply(self.decode(in)); }
        };
    }

    public Codec<A> codec() {
        return Codec.of(v -> {
            JsonObject o = new JsonObject();
            encode(v, o);
            return o;
        }, j -> decode(j.getAsJsonObject()));
    }

    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            public void encode(A v, JsonObject out) {}

            public A decode(JsonObject in) { return value; }
        };
    }
}
