/*
 * Holds one typed attribute value as a kind tag plus a double and a string: NUMBER keeps its value
 * in number, BOOL stores 1.0 or 0.0 in number, and TEXT keeps its value in text. parse turns a
 * scalar read from JSON into one of the three kinds. satisfies tests the value against an operator
 * and a string operand. display, toJsonScalar and toString render it back out. Ordering groups by
 * kind first, so only values of the same kind sort by their content.
 */
package com.brirotra.dondong.lei.data;

import java.util.Locale;

import org.slf4j.LoggerFactory;

/**
 * 离散强类型属性值：{@code NUMBER | TEXT | BOOL}。
 * <p>
 * 排序在 Kind 内部按数值/字典序，跨类别按 {@link Kind} 顺序——列表场景下需保证同类别。
 * <p>
 * 比较操作符仅 {@code NUMBER} 支持 ≥ ≤ &gt; &lt;；TEXT 支持 {@code = != ~(包含)}，BOOL 仅 {@code = !=}。
 */
public record AttrValue(Kind kind, double number, String text) implements Comparable<AttrValue> {

    public enum Kind {
        NUMBER,
        TEXT,
        BOOL
    }

    public AttrValue {
        // Null text becomes an empty string, so the TEXT branches of satisfies and compareTo can
        // call string methods without a null check.
        text = text == null ? "" : text;
    }

    /** 工厂：NUMBER。 */
    public static AttrValue of(double n) {
        return new AttrValue(Kind.NUMBER, n, "");
    }

    /** 工厂：TEXT。 */
    public static AttrValue of(String s) {
        return new AttrValue(Kind.TEXT, 0.0, s == null ? "" : s);
    }

    /** 工厂：BOOL。 */
    public static AttrValue of(boolean b) {
        // BOOL reuses the number slot: true is 1.0, false is 0.0, and every reader tests number !=
        // 0.0.
        return new AttrValue(Kind.BOOL, b ? 1.0 : 0.0, "");
    }

    /**
     * 把 Gson 解析出来的 Object（{@link Double} / {@link String} / {@link Boolean}）转为 AttrValue。
     * 其它类型取 {@code String.valueOf}，形如数字时为 NUMBER，否则为 TEXT。
     */
    public static AttrValue parse(Object raw) {
        if (raw == null) {
            return null;
        }
        // Any Number subtype is widened to double, so an Integer 3 becomes NUMBER 3.0.
        if (raw instanceof Number n) {
            return of(n.doubleValue());
        }
        if (raw instanceof Boolean b) {
            return of(b.booleanValue());
        }
        String s = String.valueOf(raw);
        // isNumeric is only a pre-check and accepts strings such as "-" or "1.2.3" that
        // Double.parseDouble rejects; the catch turns those back into TEXT with the original
        // string.
        if (!s.isEmpty() && isNumeric(s)) {
            try {
                return of(Double.parseDouble(s));
            } catch (NumberFormatException ignored) {
                // 解析失败时降级为 TEXT
                LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
            }
        }
        return of(s);
    }

    private static boolean isNumeric(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A single leading sign is allowed. A sign anywhere else fails the check, and so does
            // an exponent: "1e5" has an 'e', so it becomes TEXT.
            if (i == 0 && (c == '-' || c == '+')) {
                continue;
            }
            if (c != '.' && (c < '0' || c > '9')) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判定 {@code this} 是否满足 {@code (op, operand)}。
     * <p>
     * 操作符集：{@code = != ~ >= > <= <}，仅 {@code NUMBER} 支持数值比较，失败返回 false。
     */
    public boolean satisfies(String op, String operand) {
        if (op == null || operand == null) {
            return false;
        }
        if (kind == Kind.NUMBER) {
            // The operand is trimmed and parsed. If it cannot be parsed, every operator returns
            // false rather than throwing.
            Double rhs = tryParse(operand);
            if (rhs == null) {
                return false;
            }
            return switch (op) {
                case ">=" -> number >= rhs;
                case ">" -> number > rhs;
                case "<=" -> number <= rhs;
                case "<" -> number < rhs;
                case "!=" -> number != rhs;
                // Any operator not listed, including "=" and "~", falls back to exact double
                // equality.
                default -> number == rhs;
            };
        }
        if (kind == Kind.BOOL) {
            String want = operand.trim().toLowerCase(Locale.ROOT);
            boolean self = number != 0.0;
            // Only "true", "1" and "yes" count as true, after trimming and ignoring case; any
            // other operand, such as "on", is read as false.
            boolean rhs = want.equals("true") || want.equals("1") || want.equals("yes");
            return switch (op) {
                case "!=" -> self != rhs;
                // Ordering operators on BOOL also fall through to equality.
                default -> self == rhs;
            };
        }
        // TEXT
        String a = text.toLowerCase(Locale.ROOT);
        String b = operand.toLowerCase(Locale.ROOT);
        return switch (op) {
            case "!=" -> !a.equals(b);
            // "~" is a substring test; an empty operand is contained in every text, so it always
            // matches.
            case "~" -> a.contains(b);
            default -> a.equals(b);
        };
    }

    private static Double tryParse(String s) {
        try {
            return Double.valueOf(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** 用于 UI 显示的字符串。 */
    public String display() {
        return switch (kind) {
            // Whole finite numbers print without a fraction, so 3.0 shows as "3" and 2.5 as "2.5".
            // NaN and infinities use Double's own text.
            case NUMBER ->
                number == (double) Math.floor(number) && !Double.isInfinite(number)
                    ? String.valueOf((long) number) : String.valueOf(number);
            case TEXT -> text;
            case BOOL -> number != 0.0 ? "true" : "false";
        };
    }

    /** 取到 JSON 标量（Double / String / Boolean）。 */
    public Object toJsonScalar() {
        return switch (kind) {
            case NUMBER -> number;
            case TEXT -> text;
            // BOOL yields a Boolean, so JSON output is true or false rather than 1.0 or 0.0.
            case BOOL -> number != 0.0;
        };
    }

    @Override
    public int compareTo(AttrValue o) {
        if (kind != o.kind) {
            // Different kinds order by enum position: NUMBER, then TEXT, then BOOL.
            return kind.ordinal() - o.kind.ordinal();
        }
        // TEXT uses case-sensitive String.compareTo even though satisfies ignores case. BOOL goes
        // through Double.compare, so false sorts before true.
        return kind == Kind.TEXT ? text.compareTo(o.text) : Double.compare(number, o.number);
    }

    @Override
    public String toString() {
        return display();
    }
}
