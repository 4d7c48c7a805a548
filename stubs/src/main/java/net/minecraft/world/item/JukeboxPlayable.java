// Stand-in for net.minecraft.world.item.JukeboxPlayable.
package net.minecraft.world.item;

public class JukeboxPlayable {
}
