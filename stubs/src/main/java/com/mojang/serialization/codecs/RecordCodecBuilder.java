// Stand-in for DataFixerUpper's RecordCodecBuilder: a record's fields as named JSON entries.
package com.mojang.serialization.codecs;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

/**
 * Builds the codec from plain lists and casts, where DataFixerUpper's builder works through its
 * applicative Kind types; a field that fails to decode throws here rather than giving a DataResult
 * error.
 */
public final class RecordCodecBuilder<O, F> {
    final MapCodec<F> field;
    final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> b = builder.apply(new Instance<>());
        return b.field;
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    /**
     * These shapes are defined here, where DataFixerUpper takes Function3 to Function16 from
     * com.mojang.datafixers.util.
     */
    public interface F3<A, B, C, R> { R apply(A a, B b, C c); }

    public interface F4<A, B, C, D, R> { R apply(A a, B b, C c, D d); }

    public interface F5<A, B, C, D, E, R> { R apply(A a, B b, C c, D d, E e); }

    public interface F6<A, B, C, D, E, G, R> { R apply(A a, B b, C c, D d, E e, G g); }

    public interface F7<A, B, C, D, E, G, H, R> { R apply(A a, B b, C c, D d, E e, G g, H h); }

    public interface F8<A, B, C, D, E, G, H, I, R> { R apply(A a, B b, C c, D d, E e, G g, H h, I i); }

    public interface F9<A, B, C, D, E, G, H, I, J, R> { R apply(A a, B b, C c, D d, E e, G g, H h, I i, J j); }

    public interface F10<A, B, C, D, E, G, H, I, J, K, R> { R apply(A a, B b, C c, D d, E e, G g, H h, I i, J j, K k); }

    public interface F11<A, B, C, D, E, G, H, I, J, K, M, R> { R apply(A a, B b, C c, D d, E e, G g, H h, I i, J j, K k, M m); }

    public interface F12<A, B, C, D, E, G, H, I, J, K, M, N, R> { R apply(A a, B b, C c, D d, E e, G g, H h, I i, J j, K k, M m, N n); }

    /**
     * Offers only group, for 1 to 12 fields; DataFixerUpper's Instance goes up to 16 fields and
     * also has point and other helpers.
     */
    public static final class Instance<O> {
        public <A> P1<O, A> group(RecordCodecBuilder<O, A> a) {
            return new P1<>(List.of(a));
        }

        public <A, B> P2<O, A, B> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) {
            return new P2<>(List.of(a, b));
        }

        public <A, B, C> P3<O, A, B, C> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) {
            return new P3<>(List.of(a, b, c));
        }

        public <A, B, C, D> P4<O, A, B, C, D> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d) {
            return new P4<>(List.of(a, b, c, d));
        }

        public <A, B, C, D, E> P5<O, A, B, C, D, E> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) {
            return new P5<>(List.of(a, b, c, d, e));
        }

        public <A, B, C, D, E, G> P6<O, A, B, C, D, E, G> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g) {
            return new P6<>(List.of(a, b, c, d, e, g));
        }

        public <A, B, C, D, E, G, H> P7<O, A, B, C, D, E, G, H> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g, RecordCodecBuilder<O, H> h) {
            return new P7<>(List.of(a, b, c, d, e, g, h));
        }

        public <A, B, C, D, E, G, H, I> P8<O, A, B, C, D, E, G, H, I> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g, RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i) {
            return new P8<>(List.of(a, b, c, d, e, g, h, i));
        }

        public <A, B, C, D, E, G, H, I, J> P9<O, A, B, C, D, E, G, H, I, J> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g, RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i, RecordCodecBuilder<O, J> j) {
            return new P9<>(List.of(a, b, c, d, e, g, h, i, j));
        }

        public <A, B, C, D, E, G, H, I, J, K> P10<O, A, B, C, D, E, G, H, I, J, K> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g, RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i, RecordCodecBuilder<O, J> j, RecordCodecBuilder<O, K> k) {
            return new P10<>(List.of(a, b, c, d, e, g, h, i, j, k));
        }

        public <A, B, C, D, E, G, H, I, J, K, M> P11<O, A, B, C, D, E, G, H, I, J, K, M> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g, RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i, RecordCodecBuilder<O, J> j, RecordCodecBuilder<O, K> k, RecordCodecBuilder<O, M> m) {
            return new P11<>(List.of(a, b, c, d, e, g, h, i, j, k, m));
        }

        public <A, B, C, D, E, G, H, I, J, K, M, N> P12<O, A, B, C, D, E, G, H, I, J, K, M, N> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g, RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i, RecordCodecBuilder<O, J> j, RecordCodecBuilder<O, K> k, RecordCodecBuilder<O, M> m, RecordCodecBuilder<O, N> n) {
            return new P12<>(List.of(a, b, c, d, e, g, h, i, j, k, m, n));
        }
    }

    /** The grouped fields; apply builds the record from the decoded values in order. */
    public static class P<O> {
        final List<RecordCodecBuilder<O, ?>> fields;

        P(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        @SuppressWarnings({"unchecked", "rawtypes"})
        RecordCodecBuilder<O, O> build(Function<Object[], O> ctor) {
            MapCodec<O> codec = new MapCodec<>() {
                public void encode(O value, JsonObject out) {
                    for (RecordCodecBuilder f : fields) f.field.encode(f.getter.apply(value), out);
                }

                public O decode(JsonObject in) {
                    Object[] v = new Object[fields.size()];
                    for (int i = 0; i < v.length; i++) v[i] = fields.get(i).field.decode(in);
                    return ctor.apply(v);
                }
            };
            return new RecordCodecBuilder<>(codec, Function.identity());
        }
    }

    public static final class P1<O, A> extends P<O> {
        P1(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> inst, Function<A, O> f) {
            return build(v -> f.apply((A) v[0]));
        }
    }

    public static final class P2<O, A, B> extends P<O> {
        P2(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> inst, BiFunction<A, B, O> f) {
            return build(v -> f.apply((A) v[0], (B) v[1]));
        }
    }

    public static final class P3<O, A, B, C> extends P<O> {
        P3(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> inst, F3<A, B, C, O> f) {
            return build(v -> f.apply((A) v[0], (B) v[1], (C) v[2]));
        }
    }

    public static final class P4<O, A, B, C, D> extends P<O> {
        P4(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> inst, F4<A, B, C, D, O> f) {
            return build(v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3]));
        }
    }

    public static final class P5<O, A, B, C, D, E> extends P<O> {
        P5(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> inst, F5<A, B, C, D, E, O> f) {
            return build(v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4]));
        }
    }

    public static final class P6<O, A, B, C, D, E, G> extends P<O> {
        P6(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> inst, F6<A, B, C, D, E, G, O> f) {
            return build(v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (G) v[5]));
        }
    }

    public static final class P7<O, A, B, C, D, E, G, H> extends P<O> {
        P7(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> inst, F7<A, B, C, D, E, G, H, O> f) {
            return build(v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (G) v[5], (H) v[6]));
        }
    }

    public static final class P8<O, A, B, C, D, E, G, H, I> extends P<O> {
        P8(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> inst, F8<A, B, C, D, E, G, H, I, O> f) {
            return build(v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (G) v[5], (H) v[6], (I) v[7]));
        }
    }

    public static final class P9<O, A, B, C, D, E, G, H, I, J> extends P<O> {
        P9(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> inst, F9<A, B, C, D, E, G, H, I, J, O> f) {
            return build(v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (G) v[5], (H) v[6], (I) v[7], (J) v[8]));
        }
    }

    public static final class P10<O, A, B, C, D, E, G, H, I, J, K> extends P<O> {
        P10(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> inst, F10<A, B, C, D, E, G, H, I, J, K, O> f) {
            return build(v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (G) v[5], (H) v[6], (I) v[7], (J) v[8], (K) v[9]));
        }
    }

    public static final class P11<O, A, B, C, D, E, G, H, I, J, K, M> extends P<O> {
        P11(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> inst, F11<A, B, C, D, E, G, H, I, J, K, M, O> f) {
            return build(v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (G) v[5], (H) v[6], (I) v[7], (J) v[8], (K) v[9], (M) v[10]));
        }
    }

    public static final class P12<O, A, B, C, D, E, G, H, I, J, K, M, N> extends P<O> {
        P12(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> inst, F12<A, B, C, D, E, G, H, I, J, K, M, N, O> f) {
            return build(v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (G) v[5], (H) v[6], (I) v[7], (J) v[8], (K) v[9], (M) v[10], (N) v[11]));
        }
    }
}
