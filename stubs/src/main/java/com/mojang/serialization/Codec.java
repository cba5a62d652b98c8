package com.mojang.serialization;

/** Stand-in for DataFixerUpper's Codec: here only the encoding side. */
public interface Codec<A> {
    /** Encodes a value into the form the ops build. */
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
