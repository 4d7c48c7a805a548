// Stand-in for net.minecraft.world.item.trading.MerchantOffer.
package net.minecraft.world.item.trading;

public class MerchantOffer {
}
