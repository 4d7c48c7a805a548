// Stand-in for net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions.
package net.neoforged.neoforge.client.extensions.common;

public class IClientFluidTypeExtensions {
}
