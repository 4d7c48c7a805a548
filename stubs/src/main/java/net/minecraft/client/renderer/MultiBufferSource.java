// Stand-in for net.minecraft.client.renderer.MultiBufferSource.
package net.minecraft.client.renderer;

public class MultiBufferSource {
}
