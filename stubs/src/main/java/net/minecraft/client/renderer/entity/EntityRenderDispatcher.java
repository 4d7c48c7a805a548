// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
