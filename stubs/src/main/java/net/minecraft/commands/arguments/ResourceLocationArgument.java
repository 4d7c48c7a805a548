// Stand-in for net.minecraft.commands.arguments.ResourceLocationArgument.
package net.minecraft.commands.arguments;

public class ResourceLocationArgument {
}
