// Stand-in for Mojang's brigadier Suggestions: the completions offered for an argument.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    /**
     * The list is dropped; brigadier's Suggestions keeps it.
     */
    public Suggestions(List<Suggestion> suggestions) {
    }
}
