// Stand-in for Minecraft's ItemStack: item, count and data components; no rendering.
package net.minecraft.world.item;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) {
                    buf.writeVarInt(0);
                    return;
                }
                // This stub sends the item as its id string and the component changes as JSON
                // text, unlike Minecraft, which sends the item by its registry holder and the
                // changes with the patch's own stream codec.
                buf.writeVarInt(stack.getCount());
                buf.writeUtf(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                buf.writeUtf(DataComponentPatch.CODEC.encodeStart(JsonOps.INSTANCE, stack.getComponentsPatch()).getOrThrow().toString());
            },
            buf -> {
                int count = buf.readVarInt();
                if (count <= 0) return EMPTY;
                ItemStack s = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf())), count);
                s.applyComponents(DataComponentPatch.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(buf.readUtf())).getOrThrow());
                return s;
            });

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                OPTIONAL_STREAM_CODEC.encode(buf, stack);
            },
            buf -> {
                ItemStack s = OPTIONAL_STREAM_CODEC.decode(buf);
                if (s.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
                return s;
            });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int n) { if (this != EMPTY) count = n; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return getItem().builtInRegistryHolder().is(tag); }
    public Stream<TagKey<Item>> getTags() { return getItem().builtInRegistryHolder().tags(); }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack s = new ItemStack(item, n);
        s.patch.putAll(patch);
        return s;
    }

    public ItemStack split(int n) {
        int k = Math.min(n, getCount());
        ItemStack out = copyWithCount(k);
        shrink(k);
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Optional<?> o = patch.get(type);
        if (o != null) return (T) o.orElse(null);
        return (T) item.defaultComponent(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T def) {
        T v = get(type);
        return v != null ? v : def;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    public <T> T set(DataComponentType<? super T> type, T value) {
        T old = getCast(type);
        if (Objects.equals(item.defaultComponent(type), value)) patch.remove(type);
        else patch.put(type, Optional.ofNullable(value));
        return old;
    }

    @SuppressWarnings("unchecked")
    private <T> T getCast(DataComponentType<?> type) { return (T) get(type); }

    public DataComponentPatch getComponentsPatch() { return isEmpty() ? DataComponentPatch.EMPTY : new DataComponentPatch(patch); }

    public void applyComponents(DataComponentPatch p) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : p.entries().entrySet()) {
            // A present value stays in the patch here even when it equals the item's default.
            // Minecraft drops such an entry, so two stacks that Minecraft counts as equal can
            // differ here.
            if (e.getValue().isPresent()) patch.put(e.getKey(), e.getValue());
            else if (item.defaultComponent(e.getKey()) != null) patch.put(e.getKey(), Optional.empty());
            else patch.remove(e.getKey());
        }
    }

    public <T> T getCapability(net.neoforged.neoforge.capabilities.ItemCapability<T, Void> cap) { return cap.getCapability(this); }

    /**
     * Items in this stub have a stack-size component only after stacksTo or durability, so 64 here
     * plays the part of the default that every Minecraft item carries; Minecraft's own fallback in
     * this method is 1.
     */
    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 64); }
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }
    public int getDamageValue() { return getOrDefault(DataComponents.DAMAGE, 0); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }
    /** Whether the enchantments component holds any enchantment (stored ones in a book do not count). */
    public boolean isEnchanted() {
        net.minecraft.world.item.enchantment.ItemEnchantments e = get(DataComponents.ENCHANTMENTS);
        return e != null && !e.isEmpty();
    }
    public String getDescriptionId() { return getItem().getDescriptionId(); }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    /** A copy with another item and the same count and component changes. */
    public ItemStack transmuteCopy(ItemLike other) { return transmuteCopy(other, getCount()); }

    public ItemStack transmuteCopy(ItemLike other, int n) {
        if (isEmpty()) return EMPTY;
        ItemStack s = new ItemStack(other, n);
        s.applyComponents(getComponentsPatch());
        return s;
    }

    /** The item's default components with this stack's changes applied. */
    public net.minecraft.core.component.DataComponentMap getComponents() {
        if (isEmpty()) return net.minecraft.core.component.DataComponentMap.EMPTY;
        Map<DataComponentType<?>, Object> m = new LinkedHashMap<>();
        net.minecraft.core.component.DataComponentMap defaults = item.components();
        for (DataComponentType<?> t : defaults.keySet()) m.put(t, defaults.get(t));
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
            if (e.getValue().isPresent()) m.put(e.getKey(), e.getValue().get());
            else m.remove(e.getKey());
        }
        return new net.minecraft.core.component.DataComponentMap(m);
    }

    /** The rarity component, one step higher when enchanted (as the game shows it). */
    public Rarity getRarity() {
        Rarity r = getOrDefault(DataComponents.RARITY, Rarity.COMMON);
        net.minecraft.world.item.enchantment.ItemEnchantments e = get(DataComponents.ENCHANTMENTS);
        if (e == null || e.isEmpty()) return r;
        return switch (r) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE -> Rarity.EPIC;
            default -> r;
        };
    }

    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) { return getItem().getDestroySpeed(this, state); }

    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) { return getItem().isCorrectToolForDrops(this, state); }

    /**
     * The tooltip: the name in its rarity colour, the item's own lines, enchantments and stored enchantments;
     * with the advanced flag also the durability, the item id and the component count.
     */
    public java.util.List<Component> getTooltipLines(Item.TooltipContext context, net.minecraft.world.entity.player.Player player, TooltipFlag flag) {
        // The stub builds only these lines, while Minecraft's tooltip also shows other components,
        // such as lore, dye colour, trims and attribute modifiers.
        java.util.List<Component> lines = new java.util.ArrayList<>();
        if (isEmpty()) return lines;
        lines.add(getHoverName().copy().withStyle(getRarity().color()));
        getItem().appendHoverText(this, context, lines, flag);
        addEnchantmentLines(lines, get(DataComponents.STORED_ENCHANTMENTS));
        addEnchantmentLines(lines, get(DataComponents.ENCHANTMENTS));
        if (flag.isAdvanced()) {
            if (isDamaged()) {
                lines.add(Component.translatable("item.durability", getMaxDamage() - getDamageValue(), getMaxDamage()));
            }
            lines.add(Component.literal(BuiltInRegistries.ITEM.getKey(getItem()).toString()).withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            int n = getComponents().size();
            if (n > 0) lines.add(Component.translatable("item.components", n).withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    private static void addEnchantmentLines(java.util.List<Component> lines, net.minecraft.world.item.enchantment.ItemEnchantments e) {
        if (e == null) return;
        e.entrySet().forEach(en -> {
            net.minecraft.network.chat.MutableComponent name = en.getKey().value().description().copy();
            if (en.getValue() != 1 || en.getKey().value().getMaxLevel() != 1) {
                name.append(" ").append(Component.translatable("enchantment.level." + en.getValue()));
            }
            // Every enchantment line is grey in this stub, unlike Minecraft, which shows curses in
            // red.
            lines.add(name.withStyle(net.minecraft.ChatFormatting.GRAY));
        });
    }

    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    public boolean isItemEnabled(net.minecraft.world.flag.FeatureFlagSet enabled) { return isEmpty() || getItem().isItemEnabled(enabled); }

    public java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage() { return getItem().getTooltipImage(this); }

    public boolean isBarVisible() { return getItem().isBarVisible(this); }
    public int getBarWidth() { return getItem().getBarWidth(this); }
    public int getBarColor() { return getItem().getBarColor(this); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getItem() == b.getItem() && a.getComponentsPatch().equals(b.getComponentsPatch());
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
