package com.brirotra.dondong.client.lei;

import net.minecraft.client.Minecraft;

/**
 * Authority snapshot reassembly buffer.
 *
 * <p>The sender splits the snapshot's final JSON string into fragments; the receiver records them by
 * {@code (id, total, index)} and assembles the string once all {@code total} slots are filled.
 *
 * <p>Constraints:
 * <ul>
 *     <li><b>Session partitioning</b>: a world change (different {@link Minecraft#level}) discards any unfinished
 *         assembly.</li>
 *     <li><b>Defense</b>: stale assemblies expire after {@link #TIMEOUT_NANOS}; fragment count and total length are
 *         capped; duplicate indices are ignored.</li>
 * </ul>
 */
final class LeiAuthorityFragmentBuffer {

    /** Time since the last received fragment after which an unfinished assembly is discarded. */
    static final long TIMEOUT_NANOS = 60_000_000_000L;

    /** {@code messageId} of the snapshot under reassembly; {@code null} = idle. */
    private static String messageId;
    private static int total;
    /** Slots by {@code index}; {@code null} = missing. */
    private static String[] parts;
    private static int received;
    /** Accumulated characters received (assembly dropped when over the cap). */
    private static int chars;
    /** Time of the last received fragment (nanos); only used for expiry. */
    private static long lastTouch;
    /** World seen at the last check; a change discards the assembly. */
    private static Object sessionKey;

    private LeiAuthorityFragmentBuffer() {
    }

    /**
     * Accepts one fragment. Returns the complete JSON text once all fragments are present, otherwise {@code null};
     * invalid input discards the current assembly.
     *
     * @param id       snapshot id shared by all fragments of this snapshot
     * @param total    total fragments in [1,256]
     * @param index    this fragment's index in [0,total)
     * @param jsonPart this fragment of the JSON text
     */
    static String accept(String id, int total, int index, String jsonPart) {
        dropIfSessionChanged();
        // Any malformed fragment aborts the assembly in progress, not just the fragment itself.
        if (id == null || id.isEmpty() || total <= 0 || total > 256
                || index < 0 || index >= total || jsonPart == null) {
            drop();
            return null;
        }
        // Only index 0 may open a new message; later fragments of an unknown id are ignored.
        if (index > 0 && !id.equals(messageId)) {
            return null;
        }
        // An index-0 fragment with a new id, or one arriving after 60 s of silence, restarts the
        // assembly.
        if (expired() || !id.equals(messageId)) {
            drop();
        }
        if (parts == null) {
            messageId = id;
            LeiAuthorityFragmentBuffer.total = total;
            parts = new String[total];
            received = 0;
            chars = 0;
        }
        lastTouch = System.nanoTime();
        // A duplicate index is ignored: neither the counter nor the character total changes.
        if (parts[index] == null) {
            parts[index] = jsonPart;
            received++;
            chars += jsonPart.length();
        }
        // The cap is 2,097,152 characters across all fragments; exceeding it drops the assembly.
        if (chars > 2_097_152) {
            drop();
            return null;
        }
        if (received < LeiAuthorityFragmentBuffer.total) {
            return null;
        }
        // Every slot should be filled once received equals total; the null check guards that
        // invariant.
        StringBuilder sb = new StringBuilder(chars);
        for (int i = 0; i < LeiAuthorityFragmentBuffer.total; i++) {
            String part = parts[i];
            if (part == null) {
                drop();
                return null;
            }
            sb.append(part);
        }
        String json = sb.toString();
        // The buffer resets after success, so the next snapshot needs a fresh index-0 fragment.
        drop();
        return json;
    }

    /** Discards any partial assembly. */
    static void drop() {
        messageId = null;
        total = 0;
        parts = null;
        received = 0;
        chars = 0;
        lastTouch = 0L;
    }

    /** Discards the partial assembly when the world has changed. */
    static void dropIfSessionChanged() {
        if (sessionChanged()) {
            drop();
        }
    }

    private static boolean expired() {
        // lastTouch equal to 0 marks an idle buffer, which never expires.
        return parts != null && lastTouch != 0L && System.nanoTime() - lastTouch > TIMEOUT_NANOS;
    }

    private static boolean sessionChanged() {
        Object now = currentSessionKey();
        // Reference comparison; going from a world to no world, or back, also counts as a change.
        if (now == sessionKey) {
            return false;
        }
        sessionKey = now;
        return true;
    }

    /** Current client world, or {@code null} when there is none or it cannot be read. */
    private static Object currentSessionKey() {
        try {
            // Any failure reading the world is treated as no world.
            return Minecraft.getInstance().level;
        } catch (Throwable t) {
            return null;
        }
    }
}
