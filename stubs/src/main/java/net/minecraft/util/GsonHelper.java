// Stand-in for net.minecraft.util.GsonHelper.
package net.minecraft.util;

public class GsonHelper {
}
