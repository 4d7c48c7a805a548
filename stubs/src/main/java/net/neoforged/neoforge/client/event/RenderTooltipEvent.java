// Stand-in for NeoForge's RenderTooltipEvent: game-bus events when an item's tooltip is put together and drawn.
package net.neoforged.neoforge.client.event;

import com.mojang.datafixers.util.Either;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderTooltipEvent extends Event {
    private final ItemStack itemStack;

    protected RenderTooltipEvent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    /** The item the tooltip is for; empty for a tooltip of no item. */
    public ItemStack getItemStack() { return itemStack; }

    /** Before the tooltip is drawn; cancelling skips it. */
    public static class Pre extends RenderTooltipEvent implements ICancellableEvent {
        /**
         * Only the stack; NeoForge's Pre also carries graphics, position, font and components.
         */
        public Pre(ItemStack itemStack) { super(itemStack); }
    }

    /** While the tooltip's elements (text lines and image components) are collected; listeners may add to them. */
    public static class GatherComponents extends Event implements ICancellableEvent {
        private final ItemStack itemStack;
        private final List<Either<FormattedText, TooltipComponent>> tooltipElements;

        public GatherComponents(ItemStack itemStack, List<Either<FormattedText, TooltipComponent>> tooltipElements) {
            this.itemStack = itemStack;
            this.tooltipElements = tooltipElements;
        }

        public ItemStack getItemStack() { return itemStack; }

        /** The elements in order; a mutable list. */
        public List<Either<FormattedText, TooltipComponent>> getTooltipElements() { return tooltipElements; }
    }
}
