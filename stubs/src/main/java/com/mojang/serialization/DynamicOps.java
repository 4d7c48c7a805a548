// Stand-in for Mojang's DynamicOps: the format a Codec reads and writes (JSON only here).
package com.mojang.serialization;

/**
 * No methods, unlike Mojang's DynamicOps, which builds and reads values of its format.
 */
public interface DynamicOps<T> {
}
