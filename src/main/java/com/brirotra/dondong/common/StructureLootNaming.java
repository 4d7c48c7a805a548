/*
 * Uses a worked match ranking for chest tables. For structure "minecraft:village", the candidate
 * "minecraft:chests/village/house" has tail "village/house", which starts with "village/", so it
 * ranks as a prefix match. That result is used unless some candidate matches exactly.
 */
package com.brirotra.dondong.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Picks a structure's chest loot tables from candidate table ids by naming convention.
 *
 * <p>Matches are ranked exact, then prefix, then suffix, then shared leading word; the first
 * non-empty group is returned sorted.
 */
public final class StructureLootNaming {
    private static final String CHESTS_PREFIX = "chests/";
    private static final String CHEST_SUFFIX = "_chest";
    private static final String DEFAULT_NAMESPACE = "minecraft";
    private static final char NAMESPACE_SEPARATOR = ':';
    private static final char DIR_SEPARATOR = '/';
    private static final char WORD_SEPARATOR = '_';
    private static final int MIN_HEAD_LENGTH = 4;

    private StructureLootNaming() {}

    public static List<String> tables(String structureId, Collection<String> candidates) {
        List<String> exact = new ArrayList<>();
        List<String> prefix = new ArrayList<>();
        List<String> suffix = new ArrayList<>();
        List<String> byHead = new ArrayList<>();
        // structureId must be non-null, because namespaceOf and pathOf call indexOf on it.
        String namespace = namespaceOf(structureId);
        String path = pathOf(structureId);
        String head = headOf(path);
        for (String candidate : candidates) {
            if (candidate == null) continue;
            String candidateNamespace = namespaceOf(candidate);
            // A candidate is kept only when its namespace equals the structure's namespace or is
            // the default namespace.
            if (!namespace.equals(candidateNamespace) && !DEFAULT_NAMESPACE.equals(candidateNamespace)) {
                continue;
            }
            String candidatePath = pathOf(candidate);
            if (!candidatePath.startsWith(CHESTS_PREFIX)) continue;
            String tail = candidatePath.substring(CHESTS_PREFIX.length());
            int slash = tail.lastIndexOf(DIR_SEPARATOR);
            // The leaf is the segment after the last slash, and the whole tail when it has no
            // slash.
            String leaf = slash < 0 ? tail : tail.substring(slash + 1);
            // Example: for structure path "igloo", the tails "igloo" and "igloo_chest", or a tail
            // whose last segment is "igloo_chest", all count as exact.
            if (tail.equals(path) || tail.equals(path + CHEST_SUFFIX) || leaf.equals(path + CHEST_SUFFIX)) {
                exact.add(candidate);
            } else if (tail.startsWith(path + WORD_SEPARATOR) || tail.startsWith(path + DIR_SEPARATOR)) {
                prefix.add(candidate);
            } else if (tail.endsWith(WORD_SEPARATOR + path)) {
                suffix.add(candidate);
            } else if (head.length() >= MIN_HEAD_LENGTH && leaf.startsWith(head + WORD_SEPARATOR)) {
                byHead.add(candidate);
            }
        }
        // Only the best-ranked non-empty group is returned. Lower-ranked matches are discarded,
        // and when no group matches the result is empty.
        List<String> chosen = !exact.isEmpty() ? exact
            : !prefix.isEmpty() ? prefix
            : !suffix.isEmpty() ? suffix
            : byHead;
        List<String> out = new ArrayList<>(chosen);
        // Sorting makes the output independent of the iteration order of candidates.
        java.util.Collections.sort(out);
        return out;
    }

    public static String select(String structureId, Collection<String> candidates) {
        List<String> out = tables(structureId, candidates);
        // Returns the alphabetically first table from the winning group, or null when nothing
        // matched.
        return out.isEmpty() ? null : out.get(0);
    }

    private static String namespaceOf(String id) {
        int colon = id.indexOf(NAMESPACE_SEPARATOR);
        // A colon at index 0 also yields the default namespace, while pathOf still strips that
        // colon.
        return colon > 0 ? id.substring(0, colon) : DEFAULT_NAMESPACE;
    }

    private static String pathOf(String id) {
        int colon = id.indexOf(NAMESPACE_SEPARATOR);
        return colon >= 0 ? id.substring(colon + 1) : id;
    }

    private static String headOf(String path) {
        int underscore = path.indexOf(WORD_SEPARATOR);
        return underscore > 0 ? path.substring(0, underscore) : path;
    }
}
