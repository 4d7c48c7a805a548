// Stand-in for Minecraft's MultiBufferSource: where vertices would be buffered; nothing is drawn.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    /** The immediate buffer source; ending a batch draws nothing here. */
    class BufferSource implements MultiBufferSource {
        public void endBatch() {}
    }
}
