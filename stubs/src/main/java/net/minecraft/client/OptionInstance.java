// Stand-in for Minecraft's OptionInstance: one option value with its caption key; no widget.
package net.minecraft.client;

public final class OptionInstance<T> {
    private final String captionKey;
    private T value;

    public OptionInstance(String captionKey, T initialValue) {
        this.captionKey = captionKey;
        this.value = initialValue;
    }

    public T get() { return value; }
    /**
     * Any value is stored; Minecraft validates it first.
     */
    public void set(T value) { this.value = value; }

    @Override public String toString() { return captionKey; }
}
