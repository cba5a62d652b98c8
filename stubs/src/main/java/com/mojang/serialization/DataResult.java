package com.mojang.serialization;

import java.util.Optional;

/** Stand-in for DataFixerUpper's DataResult: here always a success holding its value. */
public final class DataResult<R> {
    private final R value;

    private DataResult(R value) {
        this.value = value;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value);
    }

    /** The value. */
    public Optional<R> result() {
        return Optional.ofNullable(value);
    }

    @Override
    public String toString() {
        return "DataResult.Success[" + value + "]";
    }
}
