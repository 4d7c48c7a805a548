// Stand-in for net.neoforged.fml.ModLoadingContext.
package net.neoforged.fml;

public class ModLoadingContext {
}
