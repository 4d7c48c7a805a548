// Stand-in for Minecraft's Tool component: mining rules by block tag or block list (speed, correct for drops), a default speed.
package net.minecraft.world.item.component;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record Tool(List<Rule> rules, float defaultMiningSpeed, int damagePerBlock) {
    /** JSON as the game writes it: {"rules": [{"blocks": "#tag" or [ids], "speed": s, "correct_for_drops": b}], "default_mining_speed", "damage_per_block"}. */
    public static final Codec<Tool> CODEC = Codec.of(t -> {
        JsonArray rules = new JsonArray();
        for (Rule r : t.rules) {
            JsonObject o = new JsonObject();
            o.add("blocks", r.blocks.map(tag -> new JsonPrimitive("#" + tag.location()), list -> {
                JsonArray ids = new JsonArray();
                for (Block b : list) ids.add(BuiltInRegistries.BLOCK.getKey(b).toString());
                return ids;
            }));
            r.speed.ifPresent(s -> o.addProperty("speed", s));
            r.correctForDrops.ifPresent(c -> o.addProperty("correct_for_drops", c));
            rules.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("rules", rules);
        o.addProperty("default_mining_speed", t.defaultMiningSpeed);
        o.addProperty("damage_per_block", t.damagePerBlock);
        return o;
    }, j -> {
        JsonObject o = j.getAsJsonObject();
        List<Rule> rules = new ArrayList<>();
        for (var e : o.getAsJsonArray("rules")) {
            JsonObject r = e.getAsJsonObject();
            var b = r.get("blocks");
            List<Block> list = new ArrayList<>();
            boolean tag = b.isJsonPrimitive() && b.getAsString().startsWith("#");
            if (!tag) for (var id : b.isJsonArray() ? b.getAsJsonArray() : List.of(b)) list.add(BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id.getAsString())));
            rules.add(new Rule(tag ? Either.left(BlockTags.create(ResourceLocation.parse(b.getAsString().substring(1)))) : Either.right(list),
                    r.has("speed") ? Optional.of(r.get("speed").getAsFloat()) : Optional.empty(),
                    r.has("correct_for_drops") ? Optional.of(r.get("correct_for_drops").getAsBoolean()) : Optional.empty()));
        }
        return new Tool(rules, o.has("default_mining_speed") ? o.get("default_mining_speed").getAsFloat() : 1.0f,
                o.has("damage_per_block") ? o.get("damage_per_block").getAsInt() : 1);
    });

    /** The speed of the first rule with a speed whose blocks hold the state, else the default. */
    public float getMiningSpeed(BlockState state) {
        for (Rule r : rules) if (r.speed.isPresent() && r.matches(state)) return r.speed.get();
        return defaultMiningSpeed;
    }

    /** The verdict of the first rule with one whose blocks hold the state, else false. */
    public boolean isCorrectForDrops(BlockState state) {
        for (Rule r : rules) if (r.correctForDrops.isPresent() && r.matches(state)) return r.correctForDrops.get();
        return false;
    }

    /** The blocks of a rule: a tag (from the data) or a list of blocks. */
    public record Rule(Either<TagKey<Block>, List<Block>> blocks, Optional<Float> speed, Optional<Boolean> correctForDrops) {
        public static Rule deniesDrops(TagKey<Block> blocks) { return new Rule(Either.left(blocks), Optional.empty(), Optional.of(false)); }
        public static Rule minesAndDrops(TagKey<Block> blocks, float speed) { return new Rule(Either.left(blocks), Optional.of(speed), Optional.of(true)); }
        public static Rule minesAndDrops(List<Block> blocks, float speed) { return new Rule(Either.right(blocks), Optional.of(speed), Optional.of(true)); }
        public static Rule overrideSpeed(TagKey<Block> blocks, float speed) { return new Rule(Either.left(blocks), Optional.of(speed), Optional.empty()); }

        boolean matches(BlockState state) { return blocks.map(state::is, list -> list.contains(state.getBlock())); }
    }
}
