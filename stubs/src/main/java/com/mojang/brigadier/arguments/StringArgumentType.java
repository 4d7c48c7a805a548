// Stand-in for com.mojang.brigadier.arguments.StringArgumentType.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
