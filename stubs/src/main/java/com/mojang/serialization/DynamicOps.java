package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/** Stand-in for DataFixerUpper's DynamicOps: builds values of one serialized form (here only the ways the stand-ins encode). */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createList(Stream<T> values);

    /** A map whose keys are strings in this form; insertion order is kept. */
    T createMap(Map<T, T> map);
}
