package com.brirotra.dondong.lei.query;

import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.store.MetaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Metadata validation: the one rule for legal tag names, and a whole-store check that reports
 * malformed tags and item anchors naming items that do not exist.
 */
public final class MetaValidation {

    private MetaValidation() {
    }

    /**
     * A legal tag name is {@code namespace:path}: lowercase letters, digits, underscore and slash
     * only, with a namespace required. The path may itself be a namespaced id (mirrored native
     * tags such as {@code tag:minecraft:logs}); every segment before the last colon is a namespace
     * (no slash), the last one the path. A {@code lei:} tag must continue with a reserved kind
     * segment ({@link TagSegments#isReserved}), e.g. {@code lei:dict/foo}.
     */
    public static boolean isValidTagName(String tag) {
        if (tag == null || tag.isEmpty()) {
            return false;
        }
        // The limit of -1 keeps trailing empty parts, so "ns:path:" gives an empty last segment
        // and fails; the default split would drop it and accept the tag.
        String[] parts = tag.split(":", -1);
        // No colon at all means no namespace.
        if (parts.length < 2) {
            return false;
        }
        for (int i = 0; i < parts.length; i++) {
            // Only the last segment may hold '/': "a/b:c" fails, "a:b/c" passes.
            if (!validSegment(parts[i], i == parts.length - 1)) {
                return false;
            }
        }
        // Runs after the character checks, so the lei rule only sees well-formed names; tags
        // outside the lei namespace pass here.
        return !TagSegments.isLeiNamespace(tag) || TagSegments.isReserved(TagSegments.leiSegment(tag));
    }

    /** Non-empty, only {@code [a-z0-9_]}, plus {@code /} when it is the path. */
    private static boolean validSegment(String s, boolean path) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || (path && c == '/');
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check every entry of the store's current snapshot: each tag must pass
     * {@link #isValidTagName}, and each {@code item} anchor (its registry id, components ignored)
     * must be in {@code knownItemAnchors} ({@code item:ns:path} form). Other anchor types are not
     * checked against the set.
     */
    public static Report validate(MetaStore store, Set<String> knownItemAnchors) {
        List<String> issues = new ArrayList<>();
        int entries = 0;
        int tags = 0;
        // Sorted so repeated runs list issues in the same order.
        for (ItemRef ref : new TreeSet<>(store.allRefs())) {
            entries++;
            if (ItemRef.TYPE_ITEM.equals(ref.type()) && !knownItemAnchors.contains(ref.registry())) {
                issues.add(ref.key() + "：锚点指向未知物品");
            }
            // The tag count covers every tag of every entry, valid or not.
            for (String tag : new TreeSet<>(store.tagsOf(ref))) {
                tags++;
                if (!isValidTagName(tag)) {
                    issues.add(ref.key() + "：标签名不合规 " + tag);
                }
            }
        }
        return new Report(entries, tags, issues);
    }

    /** Result of {@link #validate}: a summary line followed by one line per issue. */
    public static final class Report {
        private final int entries;
        private final int tags;
        private final List<String> issues;

        private Report(int entries, int tags, List<String> issues) {
            this.entries = entries;
            this.tags = tags;
            // Immutable copy: later changes to the caller's list do not reach the report.
            this.issues = List.copyOf(issues);
        }

        /** Each issue reads {@code <anchor>：<problem>}. */
        public List<String> issues() {
            return issues;
        }

        /** First line is the summary; each issue follows on its own line. */
        public String toText() {
            // E.g. 3 entries, 5 tags, 1 issue gives "元数据校验：3 个条目 / 5 个标签，问题 1 条".
            StringBuilder b = new StringBuilder("元数据校验：")
                    .append(entries).append(" 个条目 / ")
                    .append(tags).append(" 个标签，问题 ")
                    .append(issues.size()).append(" 条");
            for (String issue : issues) {
                b.append('\n').append(issue);
            }
            return b.toString();
        }
    }
}
