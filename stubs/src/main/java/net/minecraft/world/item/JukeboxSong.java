// Stand-in for net.minecraft.world.item.JukeboxSong.
package net.minecraft.world.item;

public class JukeboxSong {
}
