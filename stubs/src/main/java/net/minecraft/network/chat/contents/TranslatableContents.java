// Stand-in for Minecraft's TranslatableContents: a language key with arguments, resolved on read.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }

    @Override
    public String text() {
        String pattern = Language.getInstance().has(key) ? Language.getInstance().getOrDefault(key)
                : fallback != null ? fallback : key;
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) plain[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        return Language.format(pattern, plain);
    }

    /**
     * Ignores the fallback, unlike Minecraft, whose equality also compares it, so key and
     * arguments alone decide here.
     */
    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args);
    }
    @Override public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }
}
