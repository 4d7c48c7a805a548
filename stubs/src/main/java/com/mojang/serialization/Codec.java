// Stand-in for Mojang's Codec: two-way conversion between a value and JSON (the only format here).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.function.Function;

public interface Codec<A> {
    JsonElement toJson(A value);
    A fromJson(JsonElement json);

    Codec<Integer> INT = of(JsonPrimitive::new, JsonElement::getAsInt);

    static <A> Codec<A> of(Function<A, JsonElement> to, Function<JsonElement, A> from) {
        return new Codec<>() {
            @Override public JsonElement toJson(A value) { return to.apply(value); }
            @Override public A fromJson(JsonElement json) { return from.apply(json); }
        };
    }

    /**
     * ops is ignored and every value goes through Gson JSON cast to T; DataFixerUpper encodes
     * through ops into its format.
     */
    @SuppressWarnings("unchecked")
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        try {
            return DataResult.success((T) toJson(value));
        } catch (RuntimeException e) {
            return DataResult.error(String.valueOf(e.getMessage()));
        }
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            A a = fromJson((JsonElement) input);
            return a == null ? DataResult.error("no value") : DataResult.success(a);
        } catch (RuntimeException e) {
            return DataResult.error(String.valueOf(e.getMessage()));
        }
    }
}
