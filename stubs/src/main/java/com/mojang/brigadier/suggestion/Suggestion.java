// Stand-in for Mojang's brigadier Suggestion: one suggested completion text.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    /**
     * The text is dropped; brigadier's Suggestion keeps it with its range.
     */
    public Suggestion(String text) {
    }
}
