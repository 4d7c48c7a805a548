// Stand-in for FML's IConfigSpec: a spec that corrects a parsed TOML tree and reads/writes its loaded data.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

public interface IConfigSpec {
    /**
     * Builds the tree this spec accepts from {@code source} (a parsed file, or {@code null} for none):
     * every entry of the spec, in order, with its comment; missing or invalid entries take their
     * default, out-of-range numbers are clamped, unknown entries are dropped.
     */
    CommentedConfig correct(UnmodifiableConfig source);

    /** Binds the loaded data; {@code null} unbinds it, so every value reads its default again. */
    void acceptConfig(ILoadedConfig config);

    /** A loaded config: its data in memory, and a way to write that data to its file. */
    interface ILoadedConfig {
        CommentedConfig config();

        void save();
    }
}
