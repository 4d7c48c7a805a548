package com.brirotra.dondong.client.codex.mod;

import com.brirotra.dondong.client.codex.CodexEntry;
import com.brirotra.dondong.client.compat.PatchouliCodexPatch;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-mod codex compatibility entries, gathered from the individual {@code *CodexPatch} classes.
 */
public final class ModCodexPatches {

    /**
     * Returns a fresh mutable list on each call, so callers may add to it without affecting later
     * results.
     */
    public static List<CodexEntry> entries() {
        List<CodexEntry> out = new ArrayList<>();
        out.addAll(PatchouliCodexPatch.entries());
        return out;
    }

    private ModCodexPatches() {}
}
