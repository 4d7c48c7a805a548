// Stand-in for Minecraft's HolderSet: a list of holders, named when it is a tag.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default Stream<Holder<T>> stream() { return contents().stream(); }
    default int size() { return contents().size(); }
    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {}

    final class Named<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;

        public Named(TagKey<T> key, List<Holder<T>> contents) {
            // The tag key is dropped here; Minecraft's Named keeps it and returns it from key().
            this.contents = contents;
        }

        @Override public List<Holder<T>> contents() { return contents; }
    }
}
