// Stand-in for net.minecraft.tags.EntityTypeTags.
package net.minecraft.tags;

public class EntityTypeTags {
}
