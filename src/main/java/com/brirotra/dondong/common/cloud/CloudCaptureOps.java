/*
 * Moves living entities between the world and each player's capture list in CloudStorage, which
 * stores them as SNBT strings. Capture saves and discards an entity, release spawns an entry at a
 * block and deletes the entry, and summon spawns a copy as a pet while keeping the entry. A pet is
 * linked to its entry only by equality of the nbtJson string; recall writes the pet's current save
 * back over that entry. applyRiddenControl and applyPetFollow run from the ticker and use the
 * shared PETS list along with the input, descend and cooldown maps held by CloudModeTicker. Most
 * state changes finish by sending the owner a capture sync.
 */
package com.brirotra.dondong.common.cloud;

import com.brirotra.dondong.core.config.LeiServerConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * 捕获 / 召唤（云灵）的服务端操作：捕获生物存入云匣、在方块处释放、召唤为宠物与召回，
 * 宠物跟随 / 走失传送、骑乘操控、战斗姿态。
 * <p>
 * 条目的 nbtJson 是实体存档（含 id）的 SNBT；召唤中的宠物以该串对应其条目。
 */
final class CloudCaptureOps {

    private CloudCaptureOps() {}

    /** 骑乘时的水平速度（格/tick）。 */
    private static final double RIDE_SPEED = 0.4;
    /** 飞行坐骑升降速度（格/tick）。 */
    private static final double RIDE_RISE = 0.3;
    /** 地面坐骑起跳初速度。 */
    private static final double RIDE_JUMP = 0.5;
    /** 超出跟随距离时拉向主人的速度。 */
    private static final float PET_FOLLOW_SPEED = 0.5f;

    /** 一只已召唤的宠物：主人、召唤时条目的 nbtJson、实体本身、跟随开关与战斗姿态（0 不战 / 1 护主 / 2 助攻）。 */
    private static final class Pet {
        final UUID owner;
        /**
         * This string is the only link back to the entry: petAt, summonedIndicesFor and storeBack
         * all find the entry by string equality, so entries with identical SNBT match the same
         * pet.
         */
        final String nbtJson;
        final Entity entity;
        /**
         * Marked volatile so that values written by the request handlers are visible to the tick
         * methods that read them.
         */
        volatile boolean follow = true;
        /**
         * Starts at 0, so a newly summoned pet does not fight until a stance is set.
         */
        volatile int stance;

        Pet(UUID owner, String nbtJson, Entity entity) {
            this.owner = owner;
            this.nbtJson = nbtJson;
            this.entity = entity;
        }
    }

    /** 全服已召唤的宠物。 */
    private static final List<Pet> PETS = new CopyOnWriteArrayList<>();

    // ---- tick ----

    /** 每 tick：主人骑着自己的宠物时，按其移动输入操控坐骑（朝向跟随主人视角）。 */
    static void applyRiddenControl(MinecraftServer server) {
        // PETS is copy-on-write, so this loop walks a snapshot and is not disturbed by pets being
        // added or removed meanwhile.
        for (Pet p : PETS) {
            Entity e = p.entity;
            if (e.isRemoved()) continue;
            ServerPlayer owner = server.getPlayerList().getPlayer(p.owner);
            // Control applies only while the pet's own owner sits on this entity; other riders or
            // a dismounted owner fall through.
            if (owner == null || owner.getVehicle() != e) continue;
            float[] in = CloudModeTicker.playerMoveInput.get(p.owner);
            if (in == null) continue;
            // A missing flag counts as false, so a player who never sent a descend state does not
            // sink.
            boolean down = Boolean.TRUE.equals(CloudModeTicker.petDescendFlags.get(p.owner));
            float yaw = owner.getYRot();
            e.setYRot(yaw);
            // Input is {strafe, forward, jump}; rotated by yaw the same way as player movement
            // (forward at yaw 0 is +z), and capped at length 1 so diagonals are not faster.
            double strafe = in[0], fwd = in[1];
            // Example: strafe 1 and forward 1 give a length of about 1.414, so each is scaled to
            // about 0.707 and the diagonal speed stays at RIDE_SPEED.
            double len = Math.sqrt(strafe * strafe + fwd * fwd);
            if (len > 1) { strafe /= len; fwd /= len; }
            double rad = Math.toRadians(yaw);
            double sin = Math.sin(rad), cos = Math.cos(rad);
            // At yaw 90, sin is 1 and cos is 0, so pure forward input gives vx = -0.4 and vz = 0,
            // which moves toward -x the way a player facing that yaw would.
            double vx = (strafe * cos - fwd * sin) * RIDE_SPEED;
            double vz = (fwd * cos + strafe * sin) * RIDE_SPEED;
            // The current vertical motion is kept, so ground mounts keep falling under gravity
            // between jumps.
            double vy = e.getDeltaMovement().y;
            if (e instanceof FlyingMob || e.isNoGravity()) {
                // 飞行坐骑：跳跃上升，下降键下降，否则悬停
                vy = in[2] > 0 ? RIDE_RISE : down ? -RIDE_RISE : 0;
            } else if (in[2] > 0 && e.onGround()) {
                vy = RIDE_JUMP;
            }
            // The whole motion is replaced each tick, so releasing the movement keys stops
            // horizontal movement at once instead of letting it drift.
            e.setDeltaMovement(vx, vy, vz);
        }
    }

    /** 每 4 tick：清理死亡宠物；主人离线或换了维度时收回；超出走失距离传送到主人身边，开启跟随且超出跟随距离时拉近；按姿态设定攻击目标。 */
    static void applyPetFollow(MinecraftServer server) {
        if (PETS.isEmpty()) return;
        CloudStorage cs = CloudStorage.get();
        // Without storage nothing can be written back, so the whole pass is skipped and pets keep
        // their last state.
        if (cs == null) return;
        LeiServerConfig cfg = LeiServerConfig.get();
        double follow = cfg.petFollowRange();
        double lost = cfg.petLostRange();
        // Owners are collected in a set, so each one gets a single sync after the loop even if
        // several of their pets changed.
        Set<UUID> changed = new HashSet<>();
        for (Pet p : PETS) {
            Entity e = p.entity;
            if (e.isRemoved() || !e.isAlive()) {
                // Died or unloaded: the entry stays in the casket, it is just no longer summoned.
                PETS.remove(p);
                changed.add(p.owner);
                continue;
            }
            ServerPlayer owner = server.getPlayerList().getPlayer(p.owner);
            // Being offline or in another level sends the pet back through storeBack, which saves
            // its current state into the entry before discarding it.
            if (owner == null || e.level() != owner.level()) {
                storeBack(p, cs);
                changed.add(p.owner);
                continue;
            }
            // A ridden pet is steered by applyRiddenControl.
            if (owner.getVehicle() == e) continue;
            double d2 = e.distanceToSqr(owner);
            // Squared distances avoid a square root. For example, with follow 6 and lost 32, a pet
            // at distance 10 is pulled and one at 40 is teleported.
            if (d2 > lost * lost) {
                // Teleporting comes first and ignores the follow toggle, so even a pet with follow
                // off is brought back once it is past the lost range.
                e.moveTo(owner.getX(), owner.getY(), owner.getZ());
            } else if (p.follow && d2 > follow * follow) {
                pullToward(owner, e, PET_FOLLOW_SPEED);
            }
            // Stance is applied on every pass for mobs, whether or not the pet was moved.
            if (e instanceof Mob mob) applyStance(owner, mob, p.stance);
        }
        for (UUID id : changed) {
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            if (sp != null) CapturePackets.sendCaptureSync(sp, cs.getCaptures(id));
        }
    }

    /** 把实体以 speed（格/tick）朝玩家脚下方向推动（磁吸物品 / 经验球、宠物跟随共用）。 */
    static void pullToward(ServerPlayer sp, Entity e, float speed) {
        double dx = sp.getX() - e.getX();
        double dy = sp.getY() - e.getY();
        double dz = sp.getZ() - e.getZ();
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A pet already standing on the player's position is left alone instead of dividing by a
        // near-zero length.
        if (len < 1.0E-4) return;
        // Scales the offset so the resulting speed equals speed: at distance 10 with speed 0.5, k
        // is 0.05.
        double k = speed / len;
        e.setDeltaMovement(dx * k, dy * k, dz * k);
    }

    /** 姿态：永不以主人为目标；0 不战（清目标），1 护主（打伤害主人者），2 助攻（打主人攻击的目标，否则护主）。 */
    private static void applyStance(ServerPlayer owner, Mob mob, int stance) {
        LivingEntity cur = mob.getTarget();
        // A target that is the owner is always cleared; stance 0 also clears any other target and
        // stops here.
        if (stance == 0 || cur == owner) {
            if (cur != null) mob.setTarget(null);
            if (stance == 0) return;
        }
        // Only stance 2 looks at the mob the owner last hurt; if there is none or it is dead, and
        // for stance 1, the choice falls back to whoever last hurt the owner.
        LivingEntity want = stance == 2 ? owner.getLastHurtMob() : null;
        if (want == null || !want.isAlive()) want = owner.getLastHurtByMob();
        // The target is set only when it differs from the current one, so an ongoing attack is not
        // reset each pass.
        if (want != null && want != mob && want != owner && want.isAlive() && want != mob.getTarget()) mob.setTarget(want);
    }

    // ---- 请求 ----

    /** 捕获：范围、冷却、容量、仅生物、Boss 规则检查后，实体存档写入条目并移除实体。捕获自己的宠物即召回它。 */
    static void handleCaptureRequest(ServerPlayer sp, int targetEntityId) {
        LeiServerConfig cfg = LeiServerConfig.get();
        if (!cfg.captureEnabled()) return;
        CloudStorage cs = CloudStorage.get();
        if (cs == null) return;
        UUID id = sp.getUUID();
        Entity target = sp.level().getEntity(targetEntityId);
        // Only living, alive entities that are not players can be captured; anything else is
        // ignored without a message.
        if (!(target instanceof LivingEntity) || target instanceof Player || !target.isAlive()) return;
        Pet pet = petOf(target);
        // This check runs before the cooldown and range checks, so taking back one's own pet is
        // never blocked by them.
        if (pet != null) {
            if (!pet.owner.equals(id)) { msg(sp, "gui.lazy_enough_items.cloud.capture.denied"); return; }
            storeBack(pet, cs);
            CapturePackets.sendCaptureSync(sp, cs.getCaptures(id));
            return;
        }
        long now = System.currentTimeMillis();
        Long until = CloudModeTicker.captureCooldownUntil.get(id);
        if (until != null && now < until) {
            // The remaining time is rounded up to whole seconds: 1500 ms left shows as (1500 +
            // 999) / 1000 = 2.
            msg(sp, "gui.lazy_enough_items.cloud.capture.cooldown", (until - now + 999) / 1000);
            return;
        }
        double range = cfg.captureRange();
        if (sp.distanceToSqr(target) > range * range) { msg(sp, "gui.lazy_enough_items.cloud.capture.too_far"); return; }
        if (cfg.captureMobOnly() && !(target instanceof Mob)) { msg(sp, "gui.lazy_enough_items.cloud.capture.denied"); return; }
        boolean boss = target instanceof EnderDragon || target instanceof WitherBoss;
        if (boss && !cfg.captureBossEnabled()) { msg(sp, "gui.lazy_enough_items.cloud.capture.denied"); return; }
        List<CloudData.CaptureEntry> list = cs.getCaptures(id);
        // The list is full once its size reaches the configured maximum, so a maximum of 10 allows
        // indices 0 to 9.
        if (list.size() >= cfg.captureMaxEntries()) { msg(sp, "gui.lazy_enough_items.cloud.capture.full", cfg.captureMaxEntries()); return; }
        CompoundTag tag = new CompoundTag();
        // If the entity cannot be saved, capture stops silently before anything is removed.
        if (!target.saveAsPassenger(tag)) return;
        // Records the biome id at the entity's block, or null when the biome has no registry key.
        String biome = sp.level().getBiome(target.blockPosition()).unwrapKey()
                .map(k -> k.location().toString()).orElse(null);
        // saveAsPassenger writes the entity type under "id", and the full tag is kept as its SNBT
        // string.
        CloudData.CaptureEntry entry = new CloudData.CaptureEntry(tag.getString("id"), tag.toString(), now, biome, "");
        // 捕获末影龙时解除其与龙战的绑定，龙战按击杀收尾而不会再补一条龙
        if (boss && cfg.captureBossReleaseDependency() && target instanceof EnderDragon dragon && dragon.getDragonFight() != null) {
            dragon.getDragonFight().setDragonKilled(dragon);
        }
        // The name is read before discard so the confirmation message can still show it.
        Component name = target.getDisplayName();
        target.discard();
        cs.addCapture(id, entry);
        // The cooldown starts only after a successful capture; every rejection above leaves it
        // untouched.
        CloudModeTicker.captureCooldownUntil.put(id, now + cfg.captureCooldownMs());
        CapturePackets.sendCaptureSync(sp, cs.getCaptures(id));
        msg(sp, "gui.lazy_enough_items.cloud.capture.done", name);
    }

    /** 释放：条目实体放到所点方块上方并从云匣移除（召唤中的先收回）。 */
    static void handleReleaseRequest(ServerPlayer sp, int index, int x, int y, int z) {
        LeiServerConfig cfg = LeiServerConfig.get();
        if (!cfg.captureEnabled()) return;
        CloudStorage cs = CloudStorage.get();
        if (cs == null) return;
        UUID id = sp.getUUID();
        List<CloudData.CaptureEntry> list = cs.getCaptures(id);
        if (index < 0 || index >= list.size()) return;
        double range = cfg.captureRange();
        // The spawn point is the centre of the top face of the clicked block.
        double px = x + 0.5, py = y + 1, pz = z + 0.5;
        if (sp.distanceToSqr(px, py, pz) > range * range) { msg(sp, "gui.lazy_enough_items.cloud.capture.too_far"); return; }
        // A summoned pet is taken back first, so the released copy does not coexist with the live
        // pet.
        Pet pet = petAt(id, list, index);
        if (pet != null) storeBack(pet, cs);
        Entity e = spawnFrom(sp, list.get(index), px, py, pz);
        if (e == null) {
            msg(sp, "gui.lazy_enough_items.cloud.capture.release_failed");
        } else {
            // The entry is removed only when spawning succeeds; on failure it stays in the casket.
            cs.removeCapture(id, index);
            msg(sp, "gui.lazy_enough_items.cloud.capture.released", e.getDisplayName());
        }
        // The list is synced in both cases, because storeBack may already have changed it.
        CapturePackets.sendCaptureSync(sp, cs.getCaptures(id));
    }

    /** 强制下发完整捕获列表。 */
    static void sendCaptureList(ServerPlayer sp) {
        CloudStorage cs = CloudStorage.get();
        if (cs == null) return;
        CapturePackets.sendCaptureSync(sp, cs.getCaptures(sp.getUUID()), true);
    }

    /** 删除条目；召唤中的宠物一并移除。 */
    static void handleDeleteRequest(ServerPlayer sp, int index) {
        CloudStorage cs = CloudStorage.get();
        if (cs == null) return;
        UUID id = sp.getUUID();
        List<CloudData.CaptureEntry> list = cs.getCaptures(id);
        Pet pet = petAt(id, list, index);
        // The pet is discarded without storeBack, since its entry is deleted next and there is
        // nothing to write back to.
        if (pet != null) { PETS.remove(pet); pet.entity.discard(); }
        // A sync is sent only when removeCapture returns an entry, so a bad index sends nothing.
        if (cs.removeCapture(id, index) != null) CapturePackets.sendCaptureSync(sp, cs.getCaptures(id));
    }

    /** 召唤：条目实体生成在玩家身边并作为宠物跟随（条目保留），受最大召唤数限制。 */
    static void handleSummonRequest(ServerPlayer sp, int index) {
        LeiServerConfig cfg = LeiServerConfig.get();
        if (!cfg.captureEnabled()) return;
        CloudStorage cs = CloudStorage.get();
        if (cs == null) return;
        UUID id = sp.getUUID();
        List<CloudData.CaptureEntry> list = cs.getCaptures(id);
        // Out-of-range indices and entries that are already summoned are ignored, so each entry
        // can have at most one live pet.
        if (index < 0 || index >= list.size() || petAt(id, list, index) != null) return;
        int summoned = 0;
        // Only this owner's pets whose entities are still present count toward the limit.
        for (Pet p : PETS) if (p.owner.equals(id) && !p.entity.isRemoved()) summoned++;
        if (summoned >= cfg.petMaxSummons()) { msg(sp, "gui.lazy_enough_items.cloud.capture.summon_limit", cfg.petMaxSummons()); return; }
        CloudData.CaptureEntry entry = list.get(index);
        Entity e = spawnFrom(sp, entry, sp.getX(), sp.getY(), sp.getZ());
        if (e == null) { msg(sp, "gui.lazy_enough_items.cloud.capture.release_failed"); return; }
        // The entry's current SNBT becomes the pet's link key, and the entry itself stays in the
        // list.
        PETS.add(new Pet(id, entry.nbtJson(), e));
        CapturePackets.sendCaptureSync(sp, cs.getCaptures(id));
    }

    /** 召回：宠物当前状态写回条目并移除实体。 */
    static void handleRecallRequest(ServerPlayer sp, int index) {
        CloudStorage cs = CloudStorage.get();
        if (cs == null) return;
        UUID id = sp.getUUID();
        Pet pet = petAt(id, cs.getCaptures(id), index);
        if (pet == null) return;
        storeBack(pet, cs);
        CapturePackets.sendCaptureSync(sp, cs.getCaptures(id));
    }

    /** 下降键状态（骑乘飞行坐骑时下降）。 */
    static void handlePetDescend(ServerPlayer sp, boolean down) {
        // Kept per player and read each tick by applyRiddenControl while that player rides a
        // flying pet.
        CloudModeTicker.petDescendFlags.put(sp.getUUID(), down);
    }

    static void handlePetFollowToggle(ServerPlayer sp, int index, boolean follow) {
        CloudStorage cs = CloudStorage.get();
        if (cs == null) return;
        Pet pet = petAt(sp.getUUID(), cs.getCaptures(sp.getUUID()), index);
        // Does nothing unless the entry is summoned; the next applyPetFollow pass uses the new
        // value.
        if (pet != null) pet.follow = follow;
    }

    static void handlePetStance(ServerPlayer sp, int index, int stance) {
        CloudStorage cs = CloudStorage.get();
        if (cs == null) return;
        Pet pet = petAt(sp.getUUID(), cs.getCaptures(sp.getUUID()), index);
        // The stance is stored as given; applyStance reads it on the next follow pass.
        if (pet != null) pet.stance = stance;
    }

    /** list 中当前已召唤（宠物实体仍在）的下标，升序。 */
    static List<Integer> summonedIndicesFor(ServerPlayer sp, List<CloudData.CaptureEntry> list) {
        // Live link keys are collected first, so the loop below checks each entry once, and the
        // indices come out in ascending order.
        Set<String> live = new HashSet<>();
        for (Pet p : PETS) if (p.owner.equals(sp.getUUID()) && !p.entity.isRemoved()) live.add(p.nbtJson);
        List<Integer> out = new ArrayList<>();
        if (live.isEmpty()) return out;
        for (int i = 0; i < list.size(); i++) if (live.contains(list.get(i).nbtJson())) out.add(i);
        return out;
    }

    // ---- 事件 ----

    /** 空手右键自己的宠物：骑上它。 */
    static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        Pet pet = petOf(event.getTarget());
        if (pet == null || !pet.owner.equals(sp.getUUID())) return;
        // Mounting needs an empty main hand; right-clicking a pet the player already rides does
        // nothing.
        if (!sp.getMainHandItem().isEmpty() || sp.getVehicle() == pet.entity) return;
        if (sp.startRiding(pet.entity, true)) {
            // Cancelling with SUCCESS stops the normal interaction with the entity from also
            // running.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** 已召唤的宠物不受爆炸影响。 */
    static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (PETS.isEmpty()) return;
        // Removing pets from the affected list means the explosion neither damages nor pushes
        // them.
        event.getAffectedEntities().removeIf(e -> petOf(e) != null);
    }

    // ---- 内部 ----

    private static Pet petOf(Entity e) {
        // Matches by object identity, and entities that are already removed never count as pets.
        for (Pet p : PETS) if (p.entity == e && !e.isRemoved()) return p;
        return null;
    }

    /** 条目 index 对应的该玩家在场宠物。 */
    private static Pet petAt(UUID owner, List<CloudData.CaptureEntry> list, int index) {
        if (index < 0 || index >= list.size()) return null;
        String nbt = list.get(index).nbtJson();
        // Only a pet of the same owner whose entity is still present matches.
        for (Pet p : PETS) if (p.owner.equals(owner) && p.nbtJson.equals(nbt) && !p.entity.isRemoved()) return p;
        return null;
    }

    /** 收回宠物：当前存档写回其条目，移除实体。 */
    private static void storeBack(Pet p, CloudStorage cs) {
        // The pet is dropped from PETS first, so the tick methods stop handling it.
        PETS.remove(p);
        CompoundTag tag = new CompoundTag();
        // If saving fails, the entry keeps its previous SNBT, but the entity is still discarded
        // below.
        if (p.entity.saveAsPassenger(tag)) {
            // The lookup uses the SNBT captured at summon time; if that entry is gone (index -1),
            // nothing is written.
            int i = cs.indexOfCapture(p.owner, p.nbtJson);
            if (i >= 0) cs.setCaptureNbt(p.owner, i, tag.toString());
        }
        p.entity.discard();
    }

    /** 由条目存档生成实体于 (x, y, z)；解析或生成失败返回 null。 */
    private static Entity spawnFrom(ServerPlayer sp, CloudData.CaptureEntry entry, double x, double y, double z) {
        CompoundTag tag;
        try {
            tag = TagParser.parseTag(entry.nbtJson());
        } catch (Exception ex) {
            // Unparsable SNBT is reported to callers as a spawn failure.
            return null;
        }
        // The entity type is taken from the tag's "id", and the rest of the saved data is loaded
        // into the new entity.
        Entity e = EntityType.create(tag, sp.level()).orElse(null);
        if (e == null) return null;
        e.moveTo(x, y, z);
        // If the level refuses to add the entity, null is returned and the caller shows the
        // release-failed message.
        return sp.level().addFreshEntity(e) ? e : null;
    }

    private static void msg(ServerPlayer sp, String key, Object... args) {
        // Passing true shows the message above the hotbar instead of in chat.
        sp.displayClientMessage(Component.translatable(key, args), true);
    }
}
