/*
 * Holds the authority state for the whole process in three volatile statics: the base authority
 * (read from the world save or received from a server), a datapack layer set from outside and
 * never written to disk, and a flag saying whether the server side owns the base. Server code
 * calls loadServerSide after world load, or applyServerSide to replace the base and persist it.
 * The client path calls applySynced instead, which clears the flag. During pack finding,
 * preloadForPackFinding can locate the file through the game directory even before a server
 * exists. Readers merge the layers through effectiveAuthority or query membership with
 * baseHasMember, and invalidate resets all three fields between sessions.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.io.LeiJsonIo;
import com.brirotra.dondong.lei.authority.LeiAuthority;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

/**
 * LEI 权威声明仓库。
 *
 * <p>保存每世界存档中的 {@code lei/authority.json}、数据包层以及多人同步镜像；缺失或损坏按
 * 空层（{@link LeiAuthority#empty()}）处理。
 */
public final class LeiAuthorityStore {

    /**
     * These path segments are reused for the world root, for gameDir/level-name and for each
     * saves/<world> entry, so a file is found at the same relative place in every case.
     */
    private static final String DIR = "lei";
    private static final String FILE = "authority.json";

    /**
     * 生效中的基底权威声明：服务端读盘结果或客户端收到的同步镜像。空层即「无声明」。
     */
    private static volatile LeiAuthority current = LeiAuthority.empty();

    /**
     * 数据包层，由外部注入，<b>不写盘</b>。
     */
    private static volatile LeiAuthority datapackLayer = LeiAuthority.empty();

    /**
     * 生效中的权威声明是否由服务端侧（读盘或服务端应用）接管；客户端应用同步镜像时复位为 false。
     */
    private static volatile boolean serverAuthoritative = false;

    private LeiAuthorityStore() {}

    /**
     * 获取当前基底权威快照（可能是空层）。
     *
     * @return 生效中的 {@link LeiAuthority}
     */
    public static LeiAuthority current() {
        return current;
    }

    /** 生效权威：数据包层非空时为基底 over 数据包层，否则即基底。 */
    public static LeiAuthority effectiveAuthority() {
        // Reads the volatile field once so the empty check and the over call use the same layer
        // even if setDatapackLayer runs meanwhile.
        LeiAuthority dp = datapackLayer;
        // setDatapackLayer never stores null, so an empty layer is the normal "no datapack" case;
        // the null test is only a guard.
        if (dp == null || dp.isEmpty()) {
            return current;
        }
        return current.over(dp);
    }

    /** 注入数据包层。{@code a==null} 清空本层，<b>不写盘</b>。 */
    public static void setDatapackLayer(LeiAuthority a) {
        // Null is turned into the empty layer so readers such as baseHasMember can iterate the
        // layer's lists without null checks.
        datapackLayer = a == null ? LeiAuthority.empty() : a;
    }

    /** 当前数据包层快照。 */
    public static LeiAuthority datapackLayer() {
        return datapackLayer;
    }

    /**
     * {@code item} 在「基底词典 ∪ 数据包层」中是否归入 {@code leiTag}。
     */
    public static boolean baseHasMember(String item, String leiTag) {
        // A null item or tag answers false before any lookup.
        if (item == null || leiTag == null) return false;
        try {
            // The loaded dictionary is checked first; if it throws, the error is logged and the
            // datapack layer is still consulted, so the query degrades instead of failing.
            if (LeiDictionaryLoader.dictionary().membersOf(leiTag).contains(item)) {
                return true;
            }
        } catch (Throwable ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
        // A meta patch matches when its anchor resolves to this exact item id and its add set
        // contains the tag; for example, item "x" with a patch anchored on "x" that adds "t"
        // answers true for tag "t".
        for (com.brirotra.dondong.lei.authority.LeiAuthority.MetaPatch p : datapackLayer.metaPatches()) {
            if (item.equals(com.brirotra.dondong.lei.authority.LeiAuthority.itemIdOf(p.anchor())) && p.add().contains(leiTag)) {
                return true;
            }
        }
        // A dictionary definition matches on the tag name plus membership of the item in its
        // member list.
        for (com.brirotra.dondong.lei.authority.LeiAuthority.DictDef d : datapackLayer.dictionaryDefs()) {
            if (leiTag.equals(d.lei()) && d.members().contains(item)) {
                return true;
            }
        }
        // Only the loaded dictionary and the datapack layer are consulted here; the base authority
        // in current is not read.
        return false;
    }

    /** 权威声明是否已被服务端侧接管。 */
    public static boolean isServerAuthoritative() {
        return serverAuthoritative;
    }

    /**
     * {@code <世界存档>/lei/authority.json}。
     */
    public static Path file(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve(DIR).resolve(FILE);
    }

    /**
     * 世界加载后读盘（服务端侧）：置接管标志，读不到或损坏时按空层处理。
     *
     * <p>{@code server} 为 {@code null} 时直接返回。
     */
    public static void loadServerSide(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // The flag is set before reading, so a missing or corrupt file still leaves the server
        // marked as owner, with an empty base.
        serverAuthoritative = true;
        Path f = file(server);
        // Only a regular file is read; a missing path or a directory goes straight to the empty
        // fallback.
        LeiAuthority a = Files.isRegularFile(f) ? readWorldFile(f) : null;
        if (a == null) {
            current = LeiAuthority.empty();
            LazyEnoughItems.LOGGER.warn("[LEI] 权威声明未载入（文件不存在或已损坏隔离），按空处理：{}", f);
            return;
        }
        current = a;
        LazyEnoughItems.LOGGER.info("[LEI] 权威声明已载入：{} → {}", a.summary(), f);
    }

    /**
     * 服务端侧应用指定权威：置接管标志、替换生效层、持久化成功后返回 true。
     *
     * <p>持久化失败时回滚内存态。{@code server} 或 {@code next} 为 {@code null} 返回 false。
     */
    public static boolean applyServerSide(MinecraftServer server, LeiAuthority next) {
        if (server == null || next == null) {
            return false;
        }
        // Both the old base and the old flag are captured so a failed save can restore the exact
        // prior state.
        LeiAuthority prev = current;
        boolean prevAuthoritative = serverAuthoritative;
        serverAuthoritative = true;
        // current must hold next before saving, because saveServerSide serializes current rather
        // than taking a parameter.
        current = next;
        if (saveServerSide(server)) {
            return true;
        }
        // Persisting failed: the in-memory state is put back so memory and disk stay in agreement.
        current = prev;
        serverAuthoritative = prevAuthoritative;
        return false;
    }

    /**
     * 包扫描期预读：按 {@link #resolveFileForPackFinding()} 定位权威文件并换入生效层。
     *
     * @return 是否预读到权威
     */
    public static boolean preloadForPackFinding() {
        Path f = resolveFileForPackFinding();
        // With no resolvable or existing file, the method returns without touching current or the
        // flag.
        if (f == null || !Files.isRegularFile(f)) {
            return false;
        }
        LeiAuthority a = readWorldFile(f);
        // Unlike loadServerSide, a failed read here keeps the previous base instead of resetting
        // it to empty.
        if (a == null) {
            LazyEnoughItems.LOGGER.warn("[LEI] 权威声明预读失败（文件不存在或已损坏隔离），按空处理：{}", f);
            return false;
        }
        // 仅当存在当前服务端时视为服务端接管
        serverAuthoritative = LeiDataPackSource.currentServer() != null;
        current = a;
        LazyEnoughItems.LOGGER.info("[LEI] 包扫描期预读权威声明：{} → {}", a.summary(), f);
        return true;
    }

    /**
     * 包扫描期定位权威文件（纯读不变更）。
     *
     * <p>有当前服务端时取其世界目录；否则依次尝试 server.properties 的 level-name 与
     * saves 下唯一存在权威文件的世界。无法确定时返回 {@code null}。
     *
     * @return 权威文件路径；定位不到返回 {@code null}
     */
    public static Path resolveFileForPackFinding() {
        // A running server's world path wins over any guess from the game directory.
        MinecraftServer server = LeiDataPackSource.currentServer();
        if (server != null) {
            try {
                return file(server);
            } catch (Throwable ignored) {
                LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
            }
        }
        try {
            java.nio.file.Path gameDir = net.neoforged.fml.loading.FMLPaths.GAMEDIR.get();
            if (gameDir == null) {
                return null;
            }
            // 当前世界：读 server.properties 的 level-name
            java.nio.file.Path props = gameDir.resolve("server.properties");
            String level = null;
            if (java.nio.file.Files.isRegularFile(props)) {
                // The first line that starts exactly with "level-name=" is used and its value is
                // trimmed; for example "level-name= world " gives
                // gameDir/world/lei/authority.json. The path is returned without checking that the
                // file exists.
                for (String line : java.nio.file.Files.readAllLines(props, java.nio.charset.StandardCharsets.UTF_8)) {
                    if (line.startsWith("level-name=")) {
                        level = line.substring("level-name=".length()).trim();
                        break;
                    }
                }
            }
            // A missing or blank level name falls through to scanning saves.
            if (level != null && !level.isBlank()) {
                return gameDir.resolve(level).resolve(DIR).resolve(FILE);
            }
            // 无世界名信息：仅当 saves 下恰好一个世界存在权威文件才取用
            java.nio.file.Path saves = gameDir.resolve("saves");
            if (!java.nio.file.Files.isDirectory(saves)) {
                return null;
            }
            java.util.List<java.nio.file.Path> found = new java.util.ArrayList<>();
            // Try-with-resources closes the directory stream that Files.list opens.
            try (java.util.stream.Stream<java.nio.file.Path> levels = java.nio.file.Files.list(saves)) {
                for (java.nio.file.Path f : levels.toList()) {
                    java.nio.file.Path f2 = f.resolve(DIR).resolve(FILE);
                    if (java.nio.file.Files.isRegularFile(f2)) {
                        found.add(f2);
                    }
                }
            }
            // Zero candidates, or two or more (such as worlds A and B both holding the file),
            // count as ambiguous and give null.
            return found.size() == 1 ? found.get(0) : null;
        } catch (Throwable ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
            return null;
        }
    }

    /**
     * 把当前生效权威写回世界存档。{@code server} 为 {@code null} 返回 {@code false}。
     *
     * @param server 服务端实例（用其解析世界目录）
     * @return 是否成功写入文件
     */
    public static boolean saveServerSide(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        Path f = file(server);
        // What is written is current, the base layer; the datapack layer is never persisted.
        if (LeiJsonIo.write(f, current.toJson())) {
            return true;
        }
        LazyEnoughItems.LOGGER.warn("[LEI] 权威声明写入失败: {}", f);
        return false;
    }

    /** 解析世界内权威文件；读取或解析失败返回 {@code null}（由调用方按空层处理）。 */
    private static LeiAuthority readWorldFile(Path f) {
        // A top-level value that is not an object, such as an array, is rejected by throwing
        // inside the parser callback passed to LeiJsonIo.read.
        LeiAuthority a = LeiJsonIo.read(f, json -> {
            var el = com.google.gson.JsonParser.parseString(json);
            if (!el.isJsonObject()) {
                throw new IllegalArgumentException("权威声明顶层不是对象");
            }
            return LeiAuthority.parse(json);
        });
        if (a == null) {
            return null;
        }
        LeiJsonIo.versionSupported(a.formatVersion(), 2, f);
        return a;
    }

    /**
     * 把服务端同步来的权威声明应用到客户端。
     *
     * @param a 服务端权威声明（null 按空层处理）
     */
    public static void applySynced(LeiAuthority a) {
        // 同步入口：权威来源是远端服务端而非本机，复位接管标志
        serverAuthoritative = false;
        // A null mirror becomes the empty layer, so current never holds null.
        current = a == null ? LeiAuthority.empty() : a;
    }

    /**
     * 复位全部状态（防跨会话泄漏）。
     */
    public static void invalidate() {
        // The datapack layer is cleared too, so an injection from one session does not carry into
        // the next.
        current = LeiAuthority.empty();
        datapackLayer = LeiAuthority.empty();
        serverAuthoritative = false;
    }
}
