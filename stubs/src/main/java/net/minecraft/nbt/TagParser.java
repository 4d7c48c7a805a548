// Stand-in for Minecraft's TagParser: reads the SNBT that CompoundTag writes.
package net.minecraft.nbt;

public final class TagParser {
    private final String s;
    private int i;

    private TagParser(String s) { this.s = s; }

    public static CompoundTag parseTag(String snbt) {
        TagParser p = new TagParser(snbt.trim());
        CompoundTag t = p.compound();
        p.skipWs();
        if (p.i != p.s.length()) throw p.error("Trailing data");
        return t;
    }

    /**
     * Failures throw IllegalArgumentException here, where Minecraft's parser throws
     * CommandSyntaxException.
     */
    private IllegalArgumentException error(String msg) { return new IllegalArgumentException(msg + " at: " + i + " in " + s); }

    private void skipWs() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private void expect(char c) {
        skipWs();
        if (i >= s.length() || s.charAt(i) != c) throw error("Expected '" + c + "'");
        i++;
    }

    private CompoundTag compound() {
        expect('{');
        CompoundTag t = new CompoundTag();
        skipWs();
        if (i < s.length() && s.charAt(i) == '}') { i++; return t; }
        while (true) {
            skipWs();
            String key = s.charAt(i) == '"' ? quoted() : bare();
            expect(':');
            skipWs();
            t.values.put(key, value());
            skipWs();
            if (i < s.length() && s.charAt(i) == ',') { i++; continue; }
            expect('}');
            return t;
        }
    }

    private Object value() {
        char c = s.charAt(i);
        if (c == '{') return compound();
        if (c == '"') return quoted();
        String tok = bare();
        char last = Character.toLowerCase(tok.charAt(tok.length() - 1));
        String num = tok.substring(0, tok.length() - 1);
        try {
            // Unlike Minecraft's parser, the short suffix is not read, so 5s stays the string
            // "5s", and true and false stay strings rather than becoming the bytes 1 and 0.
            switch (last) {
                case 'b': return Byte.parseByte(num);
                case 'l': return Long.parseLong(num);
                case 'f': return Float.parseFloat(num);
                case 'd': return Double.parseDouble(num);
                default:
                    return tok.contains(".") ? (Object) Double.parseDouble(tok) : (Object) Integer.parseInt(tok);
            }
        } catch (NumberFormatException e) {
            return tok;
        }
    }

    private String quoted() {
        i++;
        StringBuilder sb = new StringBuilder();
        while (i < s.length() && s.charAt(i) != '"') {
            char c = s.charAt(i++);
            if (c == '\\' && i < s.length()) c = s.charAt(i++);
            sb.append(c);
        }
        if (i >= s.length()) throw error("Unterminated string");
        i++;
        return sb.toString();
    }

    private String bare() {
        int start = i;
        while (i < s.length() && "{}:,\"".indexOf(s.charAt(i)) < 0 && !Character.isWhitespace(s.charAt(i))) i++;
        if (start == i) throw error("Expected value");
        return s.substring(start, i);
    }
}
