// Stand-in for FML's IExtensionPoint: marks a type a mod can register as an extension of its container.
package net.neoforged.fml;

public interface IExtensionPoint {
}
