// Stand-in for NeoForge's ModConfigSpec: typed values (defaults, clamped ranges, validated lists) over a night-config TOML tree.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.neoforged.fml.config.IConfigSpec;

/**
 * Keeps the defined values in build order. correct builds a fresh tree that puts each value at its
 * path, corrected or defaulted. acceptConfig swaps in the loaded tree, and every get and set then
 * goes through it.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    /** Loaded data (or values set while nothing is loaded); an empty tree reads as all defaults. */
    private volatile CommentedConfig data = newTree();
    private volatile ILoadedConfig loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Writes the values held in memory to the config's file (which is then read back and reloaded). */
    public void save() {
        ILoadedConfig current = loaded;
        if (current == null) {
            throw new IllegalStateException("Cannot save a config that is not loaded");
        }
        current.save();
    }

    @Override
    public CommentedConfig correct(UnmodifiableConfig source) {
        CommentedConfig out = newTree();
        for (ConfigValue<?> value : values) {
            Object raw = source == null ? null : lookup(source, value.path);
            out.set(value.path, raw == null ? value.defaultCopy() : value.corrector.apply(raw));
            out.setComment(value.path, value.comment);
        }
        return out;
    }

    @Override
    public void acceptConfig(ILoadedConfig config) {
        loaded = config;
        data = config != null ? config.config() : newTree();
    }

    private static CommentedConfig newTree() {
        return TomlFormat.newConfig(LinkedHashMap::new);
    }

    /** The value at {@code path}, or null when it or one of its parents is missing or not a table. */
    private static Object lookup(UnmodifiableConfig tree, List<String> path) {
        Object node = tree;
        for (String key : path) {
            if (!(node instanceof UnmodifiableConfig table)) {
                return null;
            }
            node = table.valueMap().get(key);
        }
        return node;
    }

    private static List<String> split(String path) {
        return Arrays.asList(path.split("\\."));
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        /** Set by {@link #translation}, taken by the next push (a group) or define (a value). */
        private String pendingTranslation;

        public Builder() {
        }

        public Builder translation(String translationKey) {
            pendingTranslation = translationKey;
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(split(path));
            // Groups keep no translation key here: the stand-in has no config screen listing them.
            pendingTranslation = null;
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop more elements than pushed");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            List<String> full = fullPath(path);
            return add(new BooleanValue(full, defaultValue, comment(defaultValue, null),
                    raw -> raw instanceof Boolean ? raw : defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            List<String> full = fullPath(path);
            return add(new IntValue(full, defaultValue, comment(defaultValue, min + " ~ " + max), raw -> {
                if (raw instanceof Integer || raw instanceof Long) {
                    return (int) Math.max(min, Math.min(max, ((Number) raw).longValue()));
                }
                return defaultValue;
            }));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            List<String> full = fullPath(path);
            return add(new LongValue(full, defaultValue, comment(defaultValue, min + " ~ " + max), raw -> {
                if (raw instanceof Integer || raw instanceof Long) {
                    return Math.max(min, Math.min(max, ((Number) raw).longValue()));
                }
                return defaultValue;
            }));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            List<String> full = fullPath(path);
            return add(new DoubleValue(full, defaultValue, comment(defaultValue, min + " ~ " + max), raw -> {
                if (raw instanceof Number n && !Double.isNaN(n.doubleValue())) {
                    return Math.max(min, Math.min(max, n.doubleValue()));
                }
                return defaultValue;
            }));
        }

        /** A list whose elements must pass {@code elementValidator}; failing elements are dropped on load. */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            List<String> full = fullPath(path);
            return add(new ConfigValue<List<? extends T>>(full, defaultValue, comment(defaultValue, null), raw -> {
                if (!(raw instanceof List<?> list)) {
                    return new ArrayList<>(defaultValue);
                }
                List<Object> kept = new ArrayList<>(list.size());
                for (Object element : list) {
                    if (elementValidator.test(element)) kept.add(element);
                }
                return kept;
            }));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values));
            for (ConfigValue<?> value : values) {
                value.spec = spec;
            }
            return spec;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.translationKey = pendingTranslation;
            pendingTranslation = null;
            values.add(value);
            return value;
        }

        private static String comment(Object defaultValue, String range) {
            return range == null
                    ? " Default: " + defaultValue
                    : " Range: " + range + "\n Default: " + defaultValue;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        /** Turns a raw value read from the file into one this value accepts. */
        private final UnaryOperator<Object> corrector;
        String translationKey;
        private ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment, UnaryOperator<Object> corrector) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.corrector = corrector;
        }

        /** The loaded (or set) value, or the default when there is none. */
        public T get() {
            // Before any config is loaded, data is an empty tree, so this returns the default.
            // NeoForge instead throws when a value is read before its config loads.
            Object raw = lookup(spec.data, path);
            return raw == null ? defaultValue : convert(raw);
        }

        /** Changes the value in memory; {@link ModConfigSpec#save()} writes it to the file. */
        public void set(T value) {
            spec.data.set(path, value);
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        /** The default as stored in a tree (lists are copied so the tree never holds the default itself). */
        Object defaultCopy() {
            return defaultValue instanceof List<?> list ? new ArrayList<>(list) : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Boolean defaultValue, String comment, UnaryOperator<Object> corrector) {
            super(path, defaultValue, comment, corrector);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Integer defaultValue, String comment, UnaryOperator<Object> corrector) {
            super(path, defaultValue, comment, corrector);
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, Long defaultValue, String comment, UnaryOperator<Object> corrector) {
            super(path, defaultValue, comment, corrector);
        }

        @Override
        Long convert(Object raw) {
            // TOML reads small integers back as Integer.
            return ((Number) raw).longValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Double defaultValue, String comment, UnaryOperator<Object> corrector) {
            super(path, defaultValue, comment, corrector);
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }
}
