/*
 * Answers LEI tag queries for game objects through the LeiTags API once register() installs the
 * single shared instance. Each refOf overload turns an object into an ItemRef made of a kind
 * string ("block", "entity", "fluid", "biome", "structure", "effect", "potion"), its registry id
 * and an empty third argument. It returns null when the object or its id is missing; item stacks
 * are handed to LeiMetaBridge. Tag and description queries look the reference up in
 * LeiMetaEngine's store, with LeiAdvancementMeta adding advancement-state tags and runtime
 * references on top.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.api.LeiTags;
import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.data.MetaEntry;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * LEI 客户端标签查询实现（{@link LeiTags.Lookup}），经 {@link #register()} 注册到 {@link LeiTags}。
 *
 * <p>各类对象（物品、方块、实体、流体、生物群系、结构、效果、药水）按注册 id 转为
 * {@link ItemRef}，标签与描述取自 LEI 元数据存储。</p>
 */
public final class LeiTagLookup implements LeiTags.Lookup {

    /**
     * Holds no state, so one instance serves every query.
     */
    private static final LeiTagLookup INSTANCE = new LeiTagLookup();

    private LeiTagLookup() {
    }

    /** 安装为 API 层实现。 */
    public static void register() {
        LeiTags.registerLookup(INSTANCE);
    }

    @Override
    public Set<String> tagsOf(ItemRef ref) {
        MetaEntry e = ref == null ? null : LeiMetaEngine.store().get(ref);
        // A missing entry still goes through withState with an empty set, so an object without
        // metadata can still report advancement-derived tags.
        return LeiAdvancementMeta.withState(ref, e == null ? Set.of() : e.tags());
    }

    @Override
    public boolean hasTag(ItemRef ref, String tag) {
        MetaEntry e = ref == null ? null : LeiMetaEngine.store().get(ref);
        Set<String> base = e == null ? Set.of() : e.tags();
        Set<String> merged = LeiAdvancementMeta.withState(ref, base);
        // 未追加进度状态标签时沿用元数据条目自身的判定。
        if (merged == base) return e != null && e.hasTag(tag);
        // Once state tags have been added, the merged set is searched by hasTagIn, which also
        // counts child tags as hits.
        return hasTagIn(merged, tag);
    }

    /** 精确匹配，或存在以 {@code tag/} 为前缀的子标签也算命中。 */
    private static boolean hasTagIn(Set<String> tags, String tag) {
        if (tag == null || tag.isEmpty()) return false;
        if (tags.contains(tag)) return true;
        // Example: tag "ore" becomes prefix "ore/", so a set holding "ore/iron" matches while
        // "ores" does not; a tag already ending in "/" is used as given.
        String prefix = tag.endsWith("/") ? tag : tag + "/";
        for (String t : tags) {
            if (t.startsWith(prefix)) return true;
        }
        return false;
    }

    @Override
    public Collection<ItemRef> refsByTag(String tag) {
        // 在存储索引结果的基础上并入进度相关的运行时引用。
        return LeiAdvancementMeta.withRuntimeRefs(tag, LeiMetaEngine.refsByTag(tag));
    }

    @Override
    public List<String> descriptionsOf(ItemRef ref) {
        // Descriptions come from the stored entry only; unlike tags, nothing from advancement
        // state is merged in.
        MetaEntry e = ref == null ? null : LeiMetaEngine.store().get(ref);
        return e == null ? List.of() : e.desc();
    }

    @Override
    public ItemRef refOf(ItemStack stack) {
        return (stack == null || stack.isEmpty()) ? null : LeiMetaBridge.refOf(stack);
    }

    @Override
    public ItemRef refOf(BlockState state) {
        if (state == null) return null;
        Block block = state.getBlock();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        // Only the block's registry id is kept, so all states of one block share a single
        // reference.
        return id == null ? null : ItemRef.of("block", id.toString(), "");
    }

    // ---- entity ----

    @Override
    public ItemRef refOf(EntityType<?> type) {
        if (type == null) return null;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return id == null ? null : ItemRef.of("entity", id.toString(), "");
    }

    @Override
    public ItemRef refOf(Entity entity) {
        // Every entity of one type maps to the same reference.
        return entity == null ? null : refOf(entity.getType()); // 复用上一重载
    }

    // ---- fluid ----

    @Override
    public ItemRef refOf(FluidStack fluid) {
        if (fluid == null || fluid.isEmpty()) return null;
        Fluid f = fluid.getFluid();
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(f);
        return id == null ? null : ItemRef.of("fluid", id.toString(), "");
    }

    // ---- biome / structure：按注册键 id 构造引用 ----

    @Override
    public ItemRef refOf(Holder<Biome> biome) {
        // A holder with no registry key (unwrapKey empty) yields null rather than a reference.
        return biome == null ? null : biome.unwrapKey()
                .map(ResourceKey::location)
                .map(id -> ItemRef.of("biome", id.toString(), ""))
                .orElse(null);
    }

    @Override
    public ItemRef refOf(ResourceKey<Structure> structure) {
        // Structure 注册键本身即携带 id，无需从 Holder 解包。
        return structure == null ? null : ItemRef.of("structure", structure.location().toString(), "");
    }

    @Override
    public ItemRef refOf(MobEffect effect) {
        if (effect == null) return null;
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(effect);
        return id == null ? null : ItemRef.of("effect", id.toString(), "");
    }

    // ---- potion：id 由 {@link LeiPotionMeta} 解析 ----

    @Override
    public ItemRef refOf(Potion potion) {
        // LeiPotionMeta.idOf decides whether the potion has an id; a null id gives a null
        // reference.
        ResourceLocation id = LeiPotionMeta.idOf(potion);
        return id == null ? null : ItemRef.of("potion", id.toString(), "");
    }
}
