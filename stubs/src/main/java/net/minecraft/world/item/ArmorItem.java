// Stand-in for Minecraft's ArmorItem: wearable armour with its defense points.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    private final int defense;

    public ArmorItem(int defense, Properties properties) {
        super(properties);
        this.defense = defense;
    }

    public int getDefense() { return defense; }
}
