// Stand-in for DataFixerUpper's Codec: encodes to and decodes from JSON trees (Gson).
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * Works on Gson trees directly and throws on bad input, where DataFixerUpper's Codec goes through
 * DynamicOps and returns a DataResult.
 */
public interface Codec<A> {
    Codec<String> STRING = of(JsonPrimitive::new, JsonElement::getAsString);
    Codec<Integer> INT = of(JsonPrimitive::new, JsonElement::getAsInt);
    Codec<Float> FLOAT = of(JsonPrimitive::new, JsonElement::getAsFloat);
    Codec<Double> DOUBLE = of(JsonPrimitive::new, JsonElement::getAsDouble);
    Codec<Boolean> BOOL = of(JsonPrimitive::new, JsonElement::getAsBoolean);

    JsonElement encode(A value);

    A decode(JsonElement json);

    static <A> Codec<A> of(Function<A, JsonElement> encoder, Function<JsonElement, A> decoder) {
        return new Codec<>() {
            public JsonElement encode(A value) { return encoder.apply(value); }

            public A decode(JsonElement json) { return decoder.apply(json); }
        };
    }

    static <A> Codec<A> unit(A value) { return of(v -> new com.google.gson.JsonObject(), j -> value); }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return of(b -> encode(from.apply(b)), j -> to.apply(decode(j)));
    }

    default Codec<List<A>> listOf() {
        return of(list -> {
            JsonArray arr = new JsonArray();
            list.forEach(v -> arr.add(encode(v)));
            return arr;
        }, j -> {
            List<A> out = new ArrayList<>();
            j.getAsJsonArray().forEach(e -> out.add(decode(e)));
            return out;
        });
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.of(name, this, null, false);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optional(name, this);
    }

    /**
     * Writes the field even when the value equals the default; DataFixerUpper's version leaves
     * such a field out.
     */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.of(name, this, defaultValue, true);
    }
}
