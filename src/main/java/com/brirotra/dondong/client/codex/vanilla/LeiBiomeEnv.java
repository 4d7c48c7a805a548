/*
 * Reads one biome's climate, fog, water and sky colours, creature spawn chance and the items its
 * world generation places, and caches the most recent result for the codex. `of` builds a cache
 * key and, on a miss, calls `read`. `read` resolves the biome through `biomeOf`, reads each group
 * of settings in its own try block, and finishes with `generatedStacks`. Item collection walks the
 * generation steps, recurses through placed and configured features down to `GEN_MAX_DEPTH`, and
 * samples block-state providers. It turns blocks into items in an insertion-ordered set. When
 * parsing yields nothing, it falls back to `LeiBiomeGeneratedJson`. The only shared state is the
 * static single-entry cache.
 */
package com.brirotra.dondong.client.codex.vanilla;

import com.brirotra.dondong.api.LeiTags;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.lei.data.ItemRef;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.GeodeBlockSettings;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.HugeFungusConfiguration;
import net.minecraft.world.level.levelgen.feature.LakeFeature;
import net.minecraft.world.level.levelgen.feature.WeightedPlacedFeature;
import net.minecraft.world.level.levelgen.feature.configurations.BlockColumnConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.BlockPileConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.BlockStateConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.DeltaFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.DiskConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.GeodeConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.HugeMushroomFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.LayerConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.MultifaceGrowthConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.RandomBooleanFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.RandomFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.RandomPatchConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.ReplaceBlockConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.ReplaceSphereConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.RootSystemConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleBlockConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleRandomFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.SpringConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.VegetationPatchConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.feature.stateproviders.RuleBasedBlockStateProvider;
import net.minecraft.world.level.levelgen.feature.treedecorators.BeehiveDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.CocoaDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.LeaveVineDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.TrunkVineDecorator;
import net.minecraft.world.level.levelgen.placement.HeightmapPlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** 群系环境信息（气候、颜色、生成物）的读取与单条缓存。 */
public final class LeiBiomeEnv {
    /**
     * Precipitation codes map `Biome.Precipitation` to ints. `PRECIP_UNKNOWN` (-1) is kept when
     * the climate read fails or no case matches.
     */
    public static final int PRECIP_RAIN = 0;
    public static final int PRECIP_SNOW = 1;
    public static final int PRECIP_NONE = 2;
    public static final int PRECIP_UNKNOWN = -1;
    /**
     * Real colours are masked to 24 bits, so they lie in 0..0xFFFFFF and can never equal this -1
     * sentinel.
     */
    public static final int COLOR_NONE = -1;
    /**
     * Kept when the mob settings cannot be read. A real probability is never negative, so -1 stays
     * distinguishable.
     */
    public static final float SPAWN_CHANCE_UNKNOWN = -1.0f;

    /** 生成物采样参数：位置数、种子数、坐标步长。 */
    private static final int GEN_POSITIONS = 24;
    /**
     * Each provider gets `GEN_POSITIONS` × `GEN_SEEDS` = 24 × 4 = 96 `getState` calls.
     */
    private static final int GEN_SEEDS = 4;
    /**
     * With step 400, x runs over (0..7 − 4) × 400 = -1600..1200, and z over (0..2 − 1) × 1200 =
     * -1200, 0, 1200.
     */
    private static final int GEN_STEP = 400;
    /** 特征递归的最大深度，防止嵌套过深或循环。 */
    static final int GEN_MAX_DEPTH = 6;
    /** 洞穴类群系标签。 */
    private static final String CAVE_TAG = "lei:biome/cave";

    /** 采样时排除的方块（空气/流体/基岩/屏障等）。 */
    private static final Set<Block> GEN_EXCLUDED = Set.of(Blocks.AIR, Blocks.CAVE_AIR, Blocks.VOID_AIR,
        Blocks.WATER, Blocks.LAVA, Blocks.BEDROCK, Blocks.BARRIER, Blocks.LIGHT,
        Blocks.STRUCTURE_VOID);

    /**
     * Single-entry cache. A lookup hits only when its key equals the last stored key; any other
     * biome replaces the entry.
     */
    private static String cacheKey;
    private static Env cacheValue;

    /**
     * `available` is false only for `empty()`. A resolved biome is reported as available even if
     * every individual read failed.
     */
    public record Env(boolean available,String temperature,String downfall,int precipitation,
        boolean neverFreezes,int fogColor,int waterColor,int waterFogColor,int skyColor,
        float creatureSpawnChance, List<ItemStack> generated){
        /**
         * The compact constructor turns a null `generated` into an empty list and always stores an
         * unmodifiable copy.
         */
        public Env{generated=List.copyOf(generated==null?List.of():generated);}
        /**
         * Every field holds its sentinel: empty strings, `PRECIP_UNKNOWN`, `COLOR_NONE` and
         * `SPAWN_CHANCE_UNKNOWN`.
         */
        public static Env empty(){return new Env(false,"","",PRECIP_UNKNOWN,false,COLOR_NONE,
            COLOR_NONE,COLOR_NONE,COLOR_NONE,SPAWN_CHANCE_UNKNOWN,List.of());}
    }

    private LeiBiomeEnv(){}

    /**
     * Returns `empty()` without touching the cache when there is no client, no loaded level, or a
     * null or empty id.
     */
    public static Env of(String biomeId){
        Minecraft mc=Minecraft.getInstance();
        if(mc==null||mc.level==null||biomeId==null||biomeId.isEmpty())return Env.empty();
        /* 缓存键含语言、世界与注册表身份：换世界/重载数据包后不复用旧快照。 */
        String key=null;
        // If building the key throws (for example, the language lookup fails), `key` stays null.
        // The result is then computed on every call and never stored.
        try{key=biomeId+"|"+LeiLang.langCode()+"|"+System.identityHashCode(mc.level)+
            "|"+System.identityHashCode(mc.level.registryAccess());}catch(Throwable ignored){}
        // On a hit the stored snapshot is returned as is. The null check covers a key stored
        // alongside a null value.
        if(key!=null&&key.equals(cacheKey))return cacheValue==null?Env.empty():cacheValue;
        Env env=read(mc,biomeId);
        // Key and value are written together so that the pair always describes the same biome.
        if(key!=null){cacheKey=key;cacheValue=env;}
        return env;
    }

    /**
     * Returns `empty()` only when the biome cannot be resolved. Otherwise each section that fails
     * keeps its sentinel while the others still fill in.
     */
    private static Env read(Minecraft mc,String biomeId){
        Biome biome=biomeOf(mc,biomeId);
        if(biome==null)return Env.empty();
        String temperature="";
        String downfall="";
        int precipitation=PRECIP_UNKNOWN;
        boolean neverFreezes=false;
        float creatureSpawnChance=SPAWN_CHANCE_UNKNOWN;
        try{
            Biome.ClimateSettings climate=biome.getModifiedClimateSettings();
            // `Locale.ROOT` forces a dot separator regardless of the user's locale. For example,
            // 0.8f becomes "0.80".
            temperature=String.format(Locale.ROOT,"%.2f",climate.temperature());
            downfall=String.format(Locale.ROOT,"%.2f",climate.downfall());
            // `neverFreezes` is true exactly when the temperature modifier is `FROZEN`.
            neverFreezes=climate.temperatureModifier()==Biome.TemperatureModifier.FROZEN;
            // Precipitation is sampled only at `BlockPos.ZERO`, so height-dependent differences
            // elsewhere are not reflected.
            precipitation=switch(biome.getPrecipitationAt(BlockPos.ZERO)){
                case RAIN -> PRECIP_RAIN;
                case SNOW -> PRECIP_SNOW;
                case NONE -> PRECIP_NONE;
                default -> PRECIP_UNKNOWN;
            };
        }catch(Throwable ignored){/* 读取失败时保持未知值 */}
        // Kept in a separate try so that a climate failure does not also lose the spawn chance.
        try{creatureSpawnChance=biome.getMobSettings().getCreatureProbability();}
        catch(Throwable ignored){/* 读取失败时保持未知值 */}

        int fogColor=COLOR_NONE;
        int waterColor=COLOR_NONE;
        int waterFogColor=COLOR_NONE;
        int skyColor=COLOR_NONE;
        try{
            BiomeSpecialEffects effects=biome.getModifiedSpecialEffects();
            // The mask keeps the low 24 RGB bits and drops any higher bits. For example,
            // 0xFF123456 becomes 0x123456.
            fogColor=effects.getFogColor()&0xFFFFFF;
            waterColor=effects.getWaterColor()&0xFFFFFF;
            waterFogColor=effects.getWaterFogColor()&0xFFFFFF;
            skyColor=effects.getSkyColor()&0xFFFFFF;
        }catch(Throwable ignored){/* 读取失败时保持无颜色 */}
        // Generated items are computed last and independently of the sections above.
        return new Env(true,temperature,downfall,precipitation,neverFreezes,fogColor,
            waterColor,waterFogColor,skyColor,creatureSpawnChance,generatedStacks(biome,biomeId));
    }

    /** 生成物：优先从群系生成设置解析；结果为空时回落到 LeiBiomeGeneratedJson。 */
    static List<ItemStack> generatedStacks(Biome biome,String biomeId){
        // A null biome skips parsing entirely and goes straight to the JSON fallback, as does a
        // parse that yields no items.
        if(biome!=null){
            List<ItemStack> api=generatedItems(biome,biomeId);
            if(!api.isEmpty())return api;
        }
        return LeiBiomeGeneratedJson.generated(biomeId);
    }

    /** 生成阶段的倒序索引：count-1 到 0。 */
    static int[] stepOrder(int count){
        // A negative count is treated as 0. For example, count 3 gives [2, 1, 0].
        int size=Math.max(0,count);
        int[] out=new int[size];
        for(int i=0;i<size;i++)out[i]=size-1-i;
        return out;
    }

    /**
     * Returns null for a malformed id, an unknown biome, or any exception thrown during lookup.
     */
    private static Biome biomeOf(Minecraft mc,String biomeId){
        try{
            ResourceLocation biomeKey=ResourceLocation.tryParse(biomeId);
            if(biomeKey==null)return null;
            /* 单人时优先取整合服注册表，取不到再用客户端注册表。 */
            IntegratedServer server=mc.getSingleplayerServer();
            if(server!=null){
                // `registryOrThrow` throws if the registry is absent. The outer catch turns that
                // into null.
                Biome fromServer=server.registryAccess().registryOrThrow(Registries.BIOME).get(biomeKey);
                if(fromServer!=null)return fromServer;
            }
            // The client registry is used in multiplayer, and also in singleplayer when the server
            // does not know the key.
            return mc.level==null?null:mc.level.registryAccess()
                .registryOrThrow(Registries.BIOME).get(biomeKey);
        }catch(Throwable ignored){
            return null;
        }
    }

    /**
     * The `LinkedHashSet` collapses duplicate items while keeping first-seen order. Any throwable
     * discards everything gathered so far and returns an empty list, which triggers the JSON
     * fallback.
     */
    private static List<ItemStack> generatedItems(Biome biome,String biomeId){
        Set<Item> items=new LinkedHashSet<>();
        try{
            boolean cave=caveBiome(biomeId);
            var steps=biome.getGenerationSettings().features();
            // Steps are visited from the last to the first, so items from later generation steps
            // appear first in the result.
            for(int step:stepOrder(steps.size()))
                for(Holder<PlacedFeature> placed:steps.get(step)){
                    /* 洞穴群系跳过按高度图放置的地表特征 */
                    if(cave&&surfaceOnly(placed))continue;
                    // Every top-level placed feature starts at depth 0.
                    collectPlaced(placed,items,0);
                }
            List<ItemStack> out=new ArrayList<>(items.size());
            for(Item item:items)out.add(new ItemStack(item));
            // The returned list is unmodifiable. Each stack holds a single item with default
            // count.
            return List.copyOf(out);
        }catch(Throwable ignored){
            return List.of();
        }
    }

    /** 自检：记录 plains 与 ocean 的生成物数量，0 表示客户端解析不到世界生成。 */
    public static void logGeneratedProbe(){
        // The counts come from `generatedItemIds`, so they include whatever the JSON fallback
        // supplies when parsing is empty.
        try{
            LeiDiag.info(
                "[LEI诊断] 群系生成层自检：plains {} 项 / ocean {} 项（0 = 客户端解析不到世界生成）",
                generatedItemIds("minecraft:plains").size(),
                generatedItemIds("minecraft:ocean").size());
        }catch(Throwable t){
            LeiDiag.info("[LEI诊断] 群系生成层自检失败：{}",
                String.valueOf(t));
        }
    }

    /** 群系生成物的物品 ID 集合。 */
    public static Set<String> generatedItemIds(String biomeId){
        // Unlike `of`, this does not require a loaded level; `biomeOf` then falls back to null and
        // the JSON path is used.
        Minecraft mc=Minecraft.getInstance();
        if(mc==null||biomeId==null||biomeId.isEmpty())return Set.of();
        Set<String> out=new LinkedHashSet<>();
        for(ItemStack stack:generatedStacks(biomeOf(mc,biomeId),biomeId)){
            try{
                // Items with no registry key, or whose lookup throws, are skipped rather than
                // aborting the whole set.
                ResourceLocation key=BuiltInRegistries.ITEM.getKey(stack.getItem());
                if(key!=null)out.add(key.toString());
            }catch(Throwable ignored){/* 取键失败跳过该项 */}
        }
        // Returns an unmodifiable copy of the collected ids.
        return Set.copyOf(out);
    }

    /** 洞穴群系判定：biome 标签含 lei:biome/cave（经 LeiTags，失败保守按地表处理）。 */
    static boolean caveBiome(String biomeId){
        // The biome is queried as an item reference prefixed with "biome:". For example,
        // "minecraft:deep_dark" becomes "biome:minecraft:deep_dark".
        if(biomeId==null||biomeId.isEmpty())return false;
        try{
            for(String tag:LeiTags.tagsOf(ItemRef.of("biome:"+biomeId)))
                if(CAVE_TAG.equals(tag))return true;
        }catch(Throwable ignored){/* 标签读取失败按地表处理 */}
        return false;
    }

    /** 含高度图放置修饰器的特征视为地表特征。 */
    private static boolean surfaceOnly(Holder<PlacedFeature> placed){
        // The presence of any `HeightmapPlacement` modifier marks the feature as surface-only. On
        // error it returns false, so the feature is still collected.
        try{
            for(var modifier:placed.value().placement())
                if(modifier instanceof HeightmapPlacement)return true;
            return false;
        }catch(Throwable ignored){
            return false;
        }
    }

    private static void collectPlaced(Holder<PlacedFeature> placed,Set<Item> out,int depth){
        // Depth check: levels 0 through 6 are processed, and a call at depth 7 returns
        // immediately.
        if(placed==null||depth>GEN_MAX_DEPTH)return;
        /* 单个特征出错不中断整个群系采样。 */
        try{collectConfigured(placed.value().feature(),out,depth);}catch(Throwable ignored){}
    }

    /**
     * The config's blocks and the feature type's representative blocks are both added at the same
     * depth. A failure in either is swallowed.
     */
    private static void collectConfigured(Holder<ConfiguredFeature<?,?>> holder,Set<Item> out,int depth){
        if(holder==null||depth>GEN_MAX_DEPTH)return;
        try{
            ConfiguredFeature<?,?> configured=holder.value();
            if(configured==null)return;
            // Exceptions from `collectConfig` skip `collectFeatureKind` for this feature, because
            // both calls share one try block.
            collectConfig(configured.config(),out,depth);
            collectFeatureKind(configured.feature(),out);
        }catch(Throwable ignored){/* 出错即略过 */}
    }

    /** 按配置类型取出特征会放置的方块，嵌套特征递归处理。 */
    private static void collectConfig(Object config,Set<Item> out,int depth){
        // Dispatch takes only the first matching config type. Unmatched types add nothing here.
        // `collectConfig` has no try of its own, so an exception abandons the rest of this config.
        if(config==null||depth>GEN_MAX_DEPTH)return;
        if(config instanceof SimpleBlockConfiguration simple){
            sampleBlocks(simple.toPlace(),out);
        }else if(config instanceof RandomPatchConfiguration randomPatch){
            // Depth increases only when descending into a nested placed feature. For example,
            // random patch → placed feature → tree moves from depth 0 to 1.
            collectPlaced(randomPatch.feature(),out,depth+1);
        }else if(config instanceof OreConfiguration ore){
            for(OreConfiguration.TargetBlockState target:ore.targetStates)
                addBlock(out,target.state);
        }else if(config instanceof ReplaceBlockConfiguration replaceBlock){
            for(OreConfiguration.TargetBlockState target:replaceBlock.targetStates)
                addBlock(out,target.state);
        }else if(config instanceof BlockStateConfiguration blockState){
            addBlock(out,blockState.state);
        }else if(config instanceof LayerConfiguration layer){
            addBlock(out,layer.state);
        }else if(config instanceof BlockColumnConfiguration column){
            /* 逐层采样方块提供器 */
            for(BlockColumnConfiguration.Layer columnLayer:column.layers())
                sampleBlocks(columnLayer.state(),out);
        }else if(config instanceof BlockPileConfiguration pile){
            sampleBlocks(pile.stateProvider,out);
        }else if(config instanceof DiskConfiguration disk){
            // Both the fallback provider and every rule's `then` provider are sampled, so blocks
            // from all rule branches can appear.
            sampleBlocks(disk.stateProvider().fallback(),out);
            for(RuleBasedBlockStateProvider.Rule rule:disk.stateProvider().rules())
                sampleBlocks(rule.then(),out);
        }else if(config instanceof DeltaFeatureConfiguration delta){
            addBlock(out,delta.contents());
            addBlock(out,delta.rim());
        }else if(config instanceof ReplaceSphereConfiguration sphere){
            addBlock(out,sphere.replaceState);
        }else if(config instanceof VegetationPatchConfiguration patch){
            sampleBlocks(patch.groundState,out);
            collectPlaced(patch.vegetationFeature,out,depth+1);
        }else if(config instanceof RootSystemConfiguration root){
            /* 根系方块，并递归其上的树特征 */
            sampleBlocks(root.rootStateProvider,out);
            sampleBlocks(root.hangingRootStateProvider,out);
            collectPlaced(root.treeFeature,out,depth+1);
        }else if(config instanceof TreeConfiguration tree){
            /* 树干、树叶与装饰器 */
            sampleBlocks(tree.trunkProvider,out);
            sampleBlocks(tree.foliageProvider,out);
            for(var decorator:tree.decorators)
                collectDecorator(decorator,out);
        }else if(config instanceof HugeMushroomFeatureConfiguration mushroom){
            sampleBlocks(mushroom.capProvider,out);
            sampleBlocks(mushroom.stemProvider,out);
        }else if(config instanceof HugeFungusConfiguration fungus){
            addBlock(out,fungus.stemState);
            addBlock(out,fungus.hatState);
            addBlock(out,fungus.decorState);
        }else if(config instanceof MultifaceGrowthConfiguration multiface){
            // Only the default state of the placed block is used.
            addBlock(out,multiface.placeBlock.defaultBlockState());
        }else if(config instanceof GeodeConfiguration geode){
            collectGeode(geode,out);
        }else if(config instanceof RandomFeatureConfiguration randomSelector){
            /* 带权选择：递归所有候选与默认特征 */
            for(WeightedPlacedFeature weighted:randomSelector.features)
                collectPlaced(weighted.feature,out,depth+1);
            // The default feature is collected alongside the weighted candidates, not only when no
            // candidate is chosen.
            collectPlaced(randomSelector.defaultFeature,out,depth+1);
        }else if(config instanceof SimpleRandomFeatureConfiguration simpleRandomSelector){
            for(Holder<PlacedFeature> nested:simpleRandomSelector.features)
                collectPlaced(nested,out,depth+1);
        }else if(config instanceof RandomBooleanFeatureConfiguration randomBooleanSelector){
            collectPlaced(randomBooleanSelector.featureTrue,out,depth+1);
            collectPlaced(randomBooleanSelector.featureFalse,out,depth+1);
        }else if(config instanceof LakeFeature.Configuration lake){
            // Water and lava are in `GEN_EXCLUDED`, so only other fluid blocks that have an item
            // form can be added.
            sampleBlocks(lake.fluid(),out);
        }else if(config instanceof SpringConfiguration spring){
            // The fluid state is converted to its block state first. Water and lava are then
            // filtered out in `addGenerated`.
            addBlock(out,spring.state.createLegacyBlock());
        }
    }

    /** 晶洞：各层方块提供器与内部放置的方块。 */
    private static void collectGeode(GeodeConfiguration geode,Set<Item> out){
        // All layers share one try block, so a failure partway through skips the remaining layers
        // and the inner placements.
        try{
            GeodeBlockSettings settings=geode.geodeBlockSettings;
            sampleBlocks(settings.fillingProvider,out);
            sampleBlocks(settings.innerLayerProvider,out);
            sampleBlocks(settings.alternateInnerLayerProvider,out);
            sampleBlocks(settings.middleLayerProvider,out);
            sampleBlocks(settings.outerLayerProvider,out);
            for(BlockState state:settings.innerPlacements)
                addBlock(out,state);
        }catch(Throwable ignored){/* 出错即略过 */}
    }

    /** 树装饰器：可可豆、藤蔓、蜂巢对应的方块。 */
    private static void collectDecorator(TreeDecorator decorator,Set<Item> out){
        try{
            // The added blocks are fixed by decorator type; no decorator configuration is read.
            if(decorator instanceof CocoaDecorator)addBlock(out,Blocks.COCOA.defaultBlockState());
            else if(decorator instanceof TrunkVineDecorator||decorator instanceof LeaveVineDecorator)
                addBlock(out,Blocks.VINE.defaultBlockState());
            else if(decorator instanceof BeehiveDecorator)addBlock(out,Blocks.BEE_NEST.defaultBlockState());
        }catch(Throwable ignored){/* 出错即略过 */}
    }

    /** 按 LeiFeatureBlocks 取特征类型的代表方块。 */
    private static void collectFeatureKind(Feature<?> feature,Set<Item> out){
        try{
            // A feature type missing from the registry adds nothing. Otherwise `LeiFeatureBlocks`
            // maps its id string to blocks.
            ResourceLocation type=BuiltInRegistries.FEATURE.getKey(feature);
            if(type==null)return;
            for(Block block:LeiFeatureBlocks.blocksOf(type.toString()))
                addGenerated(out,block);
        }catch(Throwable ignored){/* 取键失败跳过 */}
    }

    /** 用固定的种子与位置矩阵多次采样提供器，以覆盖加权/规则分支。 */
    private static void sampleBlocks(BlockStateProvider provider,Set<Item> out){
        // Each sample uses a fresh `RandomSource` built from a fixed seed, so repeated runs give
        // the same blocks. Varying positions and seeds together reaches weighted and noise-based
        // branches.
        if(provider==null)return;
        for(int i=0;i<GEN_POSITIONS;i++){
            // Example for i = 10: x = (2 − 4) × 400 = -800, z = (1 − 1) × 1200 = 0, and y = 64 − 1
            // × 48 = 16.
            int x=((i%8)-4)*GEN_STEP;
            int z=((i/8)-1)*GEN_STEP*3;
            // Since i % 3 is 0, 1 or 2, y cycles through 64, 16 and -32.
            int y=64-((i%3)*48);
            for(int seed=0;seed<GEN_SEEDS;seed++){
                try{
                    // A throw at one point skips only that seed at that position.
                    addBlock(out,provider.getState(RandomSource.create(seed),new BlockPos(x,y,z)));
                }catch(Throwable ignored){/* 某点采样抛出则跳过 */}
            }
        }
    }

    private static void addBlock(Set<Item> out,BlockState state){
        // A null state is ignored, because some configs and providers can yield null.
        if(state!=null)addGenerated(out,state.getBlock());
    }

    /** 排除环境方块与没有物品形态的方块。 */
    static void addGenerated(Set<Item> out,Block block){
        // The excluded set drops air, fluids, bedrock, barrier, light and structure-void blocks
        // before any item lookup.
        if(out==null||block==null||GEN_EXCLUDED.contains(block))return;
        Item item=block.asItem();
        // Blocks without an item form map to `Items.AIR`, so they are skipped. Duplicates collapse
        // in the set.
        if(item!=null&&item!=Items.AIR)out.add(item);
    }

}
