/*
 * Gathers metadata entries from JSON files packaged inside loaded mod jars and hands them to a
 * MetaSink. On the first load, scanOnce checks the loader version gate and builds one
 * ReflectModFile per mod file that has matching paths. It then parses every such path with
 * MetaJson.parseDocument. Jar contents are reached only through reflection on the mod file object,
 * and each failure is logged and skipped rather than thrown. Static counters keep the facts of the
 * last scan for stats(). A failed or gated scan yields null, so a later load tries again.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.util.LeiReflect;
import com.brirotra.dondong.lei.data.MetaEntry;
import com.brirotra.dondong.lei.data.MetaJson;
import com.brirotra.dondong.lei.source.MetaSink;
import com.brirotra.dondong.lei.source.MetaSource;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.VersionInfo;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import org.slf4j.LoggerFactory;

/**
 * <b>模组元数据源（反射 FML SecureJar）</b>：扫描所有已加载模组 jar 中
 * {@code assets/} 与 {@code data/} 之外、路径含 {@code /lei/} 的 JSON，合并进元数据。
 * 加载器版本不在已测试版本线 → 整源禁用。
 */
public final class LeiModJsonSource implements MetaSource {

    private static final String DIR = "/lei/";
    private static final String TESTED_NEOFORGE_LINE = "21.1.";
    private static final String TESTED_FML_LINE = "4.";

    /**
     * Three states for the version gate: null until reflectAllowed first runs, then fixed;
     * invalidate does not clear it, so a refused gate stays refused.
     */
    private static volatile Boolean testedVersionLine;
    // 扫描独立事实计数（与合并计数分离，便于确认是否真的扫到 lei JSON）
    private static volatile int lastScannedMods;
    /**
     * Counts only files that produced at least one entry; a file that yields nothing but problems
     * adds to lastProblems and not here.
     */
    private static volatile int lastLoadedFiles;
    private static volatile int lastLoadedEntries;
    private static volatile int lastProblems;
    /** 扫描结果缓存：扫一次即可，直到 {@link #invalidate()}。null = 未扫过。 */
    private static volatile List<MetaJson.ParsedEntry> cachedEntries;

    @Override public String id() { return "mod_json"; }
    @Override public MetaEntry.SourceKind kind() { return MetaEntry.SourceKind.MOD; }
    @Override public int priority() { return MetaSource.defaultPriority(MetaEntry.SourceKind.MOD); }

    @Override
    public void load(MetaSink sink) {
        // The volatile cache is read once into a local, so the null check and the loop below both
        // work on the same list.
        List<MetaJson.ParsedEntry> entries = cachedEntries;
        if (entries == null) {
            entries = scanOnce();
            // A null result means collection failed or the version gate refused; leaving the cache
            // null lets the next load rescan.
            if (entries != null) cachedEntries = entries; // 成功才缓存
        }
        if (entries == null) entries = List.of();
        for (MetaJson.ParsedEntry p : entries) {
            try {
                // Each entry is merged under its own ref; a RuntimeException from one merge is
                // logged and the loop continues with the remaining entries.
                sink.merge(p.entry().ref(), p.entry());
            } catch (RuntimeException ignored) {
                LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
                // 单条合并失败不影响其他条目回灌
            }
        }
    }

    /**
     * The re-check returns a list that is already stored without rescanning. The counters are
     * reset only when a scan actually starts, so a failure in collectModFiles leaves them all at
     * zero.
     */
    private static synchronized List<MetaJson.ParsedEntry> scanOnce() {
        if (cachedEntries != null) return cachedEntries;
        lastScannedMods = 0;
        lastLoadedFiles = 0;
        lastLoadedEntries = 0;
        lastProblems = 0;
        List<MetaJson.ParsedEntry> out = new ArrayList<>();
        List<ModFileFacade> mods;
        try {
            // collectModFiles already drops mod files with no matching paths, so the loop below
            // visits only jars that have something to load.
            mods = collectModFiles();
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 模组元数据扫描失败（已跳过）: {}", t.toString());
            return null; // 返回 null 不缓存：下次重试
        }
        // When the gate refuses, collectModFiles returns an empty list; this check turns that case
        // into null so an empty result is never cached.
        if (!reflectAllowed()) return null; // 加载器版本不可用 → 跳过，不缓存
        long t0 = System.nanoTime();
        for (ModFileFacade mod : mods) {
            lastScannedMods++;
            try {
                loadOneMod(mod, out);
            } catch (Throwable t) {
                LazyEnoughItems.LOGGER.warn("[LEI] 模组 {} 元数据加载失败（已跳过）: {}", mod.namespace(), t.toString());
            }
        }
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        // The summary is logged only when something was found, something went wrong, or the scan
        // took more than 20 ms; for example, zero entries and zero problems in 5 ms stays silent.
        if (lastLoadedEntries > 0 || lastProblems > 0 || ms > 20) {
            LeiDiag.info("[LEI] 模组元数据：扫描 {} 个模组，载入 {} 个文件 / {} 条（问题 {}，{}ms，之后走缓存）",
                    lastScannedMods, lastLoadedFiles, lastLoadedEntries, lastProblems, ms);
        }
        return out;
    }

    /** 丢弃缓存，下次重新扫描。 */
    public static void invalidate() { cachedEntries = null; }

    /** 最近一次扫描的事实统计（调试用）。 */
    public static String stats() {
        // Reports the most recent scan that reached collectModFiles; the values are plain reads of
        // the volatile counters and are not a single snapshot.
        return "mods=" + lastScannedMods + " files=" + lastLoadedFiles
                + " entries=" + lastLoadedEntries + " problems=" + lastProblems;
    }

    /**
     * A read failure or a parse exception counts one problem and moves to the next path. A report
     * with problems still contributes its parsed entries: a file with 3 entries and 2 problems
     * adds 3 to lastLoadedEntries, 1 to lastLoadedFiles and 2 to lastProblems.
     */
    private static void loadOneMod(ModFileFacade mod, List<MetaJson.ParsedEntry> out) {
        List<String> jsonPaths = mod.listJsonUnderLei();
        for (String path : jsonPaths) {
            String text;
            try {
                text = mod.readText(path);
            } catch (Throwable t) {
                LazyEnoughItems.LOGGER.warn("[LEI] 模组元数据文件读取失败（已跳过）: {}", path, t);
                lastProblems++;
                continue;
            }
            // readText returns null when neither the root-path route nor getContents produced
            // text; such files, like blank ones, are skipped without counting a problem.
            if (text == null || text.isBlank()) continue;
            MetaJson.ParseReport rep;
            try {
                rep = MetaJson.parseDocument(text);
            } catch (RuntimeException e) {
                lastProblems++;
                LazyEnoughItems.LOGGER.warn("[LEI] {} 解析失败: {}", path, e.toString());
                continue;
            }
            if (rep.hasProblems()) {
                lastProblems += rep.problems().size();
                LazyEnoughItems.LOGGER.warn("[LEI] {} 有 {} 条问题（已跳过）", path, rep.problems().size());
            }
            for (MetaJson.ParsedEntry p : rep.entries()) {
                out.add(p);
                lastLoadedEntries++;
            }
            if (!rep.entries().isEmpty()) {
                lastLoadedFiles++;
            }
        }
    }

    // ===== 版本门控 =====

    private static synchronized boolean reflectAllowed() {
        // The result is computed once under the lock and then served from testedVersionLine. It
        // passes only when the NeoForge version string starts with "21.1." and the FML version
        // string starts with "4.". Both prefixes must match, so a matching FML line alone is not
        // enough.
        Boolean cached = testedVersionLine;
        if (cached != null) return cached;
        boolean ok = false;
        String mc = "-", neo = "-", fml = "-";
        try {
            VersionInfo v = FMLLoader.versionInfo();
            // A null VersionInfo leaves ok false, so the gate closes and the warning below logs
            // the "-" placeholders.
            if (v != null) {
                mc = String.valueOf(v.mcVersion());
                neo = String.valueOf(v.neoForgeVersion());
                fml = String.valueOf(v.fmlVersion());
                ok = neo.startsWith(TESTED_NEOFORGE_LINE) && fml.startsWith(TESTED_FML_LINE);
            }
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 模组 jar 元数据源（反射 FML SecureJar）：加载器版本不可读（{}），跳过该数据源", t.toString());
            // A throw while reading versions is cached as false too, so the failing lookup is not
            // retried on later scans.
            testedVersionLine = Boolean.FALSE;
            return false;
        }
        if (!ok) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 模组 jar 元数据源（反射 FML SecureJar）：当前 MC {} / NeoForge {} / FML {} 不在已测试版本线（NeoForge {} / FML {}），跳过该数据源",
                    mc, neo, fml, TESTED_NEOFORGE_LINE, TESTED_FML_LINE);
        }
        testedVersionLine = ok;
        return ok;
    }

    // ===== 反射封装：返回一个抽象的"可遍历 Mod 文件"视图 =====

    /** 一个 Mod 文件的最小抽象——反射失败时整体降级而不让 LEI 启动失败。 */
    private interface ModFileFacade {
        String namespace();

        List<String> listJsonUnderLei();

        String readText(String path) throws Exception;
    }

    /** FML SecureJar 反射桥。仅在 {@link #reflectAllowed()} 通过时被使用。 */
    private static final class ReflectModFile implements ModFileFacade {
        private final String namespace;
        private final Object modFile;
        private List<String> cachedPaths;

        ReflectModFile(String namespace, Object modFile) {
            this.namespace = namespace;
            this.modFile = modFile;
        }

        @Override
        public String namespace() { return namespace; }

        @Override
        public List<String> listJsonUnderLei() {
            // Paths are listed once per instance. collectModFiles calls this to filter, and
            // loadOneMod calls it again on the same facade, hitting this cache. Every failure
            // route also caches its empty or partial list.
            if (cachedPaths != null) return cachedPaths;
            List<String> out = new ArrayList<>();
            // SecureJar.getRootPath() 可能不存在——兜底遍历 getFiles()
            Object secureJar = invoke(modFile, "getSecureJar");
            if (secureJar == null) { degradeOnce("getSecureJar 不可用", modFile); cachedPaths = out; return out; }
            Object rootPath = invoke(secureJar, "getRootPath");
            // Preferred route: walk the jar root at most 16 levels deep over at most 20,000
            // regular files, keeping at most 4,096 matches. Paths are made relative to the root
            // and backslashes become slashes, so isLeiJson sees forms like "config/lei/a.json".
            if (rootPath instanceof Path p) {
                try (Stream<Path> walk = Files.walk(p, MAX_WALK_DEPTH)) {
                    walk.filter(Files::isRegularFile).limit(MAX_WALK_ENTRIES).forEach(f -> {
                        // Returning from the lambda only skips this file; the walk still runs to
                        // its entry limit but adds nothing more.
                        if (out.size() >= MAX_LEI_FILES) return;
                        String rel = p.relativize(f).toString().replace('\\', '/');
                        if (isLeiJson(rel)) out.add(rel);
                    });
                } catch (Throwable t) {
                    degradeOnce("getRootPath().walk 失败: " + t, secureJar);
                }
            } else {
                // Fallback route: reflectively call accept(Consumer) on the getFiles() result.
                // Each visited entry's string form is normalised and filtered, and this route
                // applies no file-count cap.
                Object visitor = invoke(secureJar, "getFiles");
                if (visitor != null) {
                    try {
                        var accept = visitor.getClass().getMethod("accept", java.util.function.Consumer.class);
                        accept.invoke(visitor, (java.util.function.Consumer<Object>) entry -> {
                            String s = String.valueOf(entry).replace('\\', '/');
                            if (isLeiJson(s)) out.add(s);
                        });
                    } catch (Throwable t) {
                        degradeOnce("getFiles().accept 失败: " + t, secureJar);
                    }
                } else {
                    degradeOnce("getRootPath 与 getFiles 均不可用", secureJar);
                }
            }
            cachedPaths = out;
            return out;
        }

        // 诊断型降级：每个组合只打一次日志
        private static final java.util.Set<String> DIAGNOSED =
                java.util.concurrent.ConcurrentHashMap.newKeySet();

        /**
         * Deduplicates by message plus the target's class name, so one failure repeated across
         * many jars of the same class logs once. Messages that embed exception text log once per
         * distinct text.
         */
        private static void degradeOnce(String msg, Object target) {
            String key = msg + "|" + (target == null ? "-" : target.getClass().getName());
            if (!DIAGNOSED.add(key)) return;
            LeiReflect.degradeOnce("模组 jar 元数据源 " + (target == null ? "-" : target.getClass().getSimpleName()), msg);
            LeiDiag.info("[LEI] 模组元数据扫描诊断（{}）: {}；可用方法={}",
                    target == null ? "null" : target.getClass().getSimpleName(), msg, methodNames(target));
        }

        private static String methodNames(Object target) {
            if (target == null) return "[]";
            try {
                List<String> names = new ArrayList<>();
                for (Method m : target.getClass().getMethods()) {
                    if (m.getParameterCount() == 0) names.add(m.getName());
                }
                java.util.Collections.sort(names);
                // Lists public zero-argument method names in sorted order; past 24 names it shows
                // the first 24 followed by "...".
                return names.size() > 24 ? names.subList(0, 24) + "..." : names.toString();
            } catch (Throwable t) {
                // 诊断代码自身不能因反射异常中断扫描流程：按不可用处理并记录
                LazyEnoughItems.LOGGER.warn("[LEI] 模组 jar 可用方法名列举失败（按不可用处理）", t);
                return "[?]";
            }
        }

        /**
         * For example, "config/lei/tools.json" passes. "assets/x/lei/a.json" is rejected by its
         * prefix. "lei/a.json" fails because DIR needs a slash before "lei".
         */
        private static boolean isLeiJson(String path) {
            if (path == null || !path.endsWith(".json")) return false;
            // 只收 assets/ 与 data/ 之外、路径含 /lei/ 的 JSON
            if (path.startsWith("assets/") || path.startsWith("data/")) return false;
            return path.contains(DIR);
        }

        @Override
        public String readText(String path) throws Exception {
            // The root-path route returns text only when the resolved path is a regular file;
            // otherwise, or on error, it falls through to getContents. The result is null when
            // both routes produce nothing.
            Object secureJar = invoke(modFile, "getSecureJar");
            if (secureJar == null) return null;
            Object rootPath = invoke(secureJar, "getRootPath");
            if (rootPath instanceof Path p) {
                try {
                    Path file = p.resolve(path.replace('\\', '/'));
                    if (Files.isRegularFile(file)) {
                        return Files.readString(file, StandardCharsets.UTF_8);
                    }
                } catch (Throwable ignored) {
                    LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
                }
            }
            // 兜底：SecureJar.getContents(path) 返回 byte[]
            try {
                // If the jar object has no public getContents(String), invoke returns null, the
                // instanceof check fails, and the method ends with null.
                Object bytes = invoke(secureJar, "getContents", new Class<?>[]{String.class}, path);
                if (bytes instanceof byte[] arr) {
                    return new String(arr, StandardCharsets.UTF_8);
                }
            } catch (Throwable ignored) {
                LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
            }
            return null;
        }

        private static Object invoke(Object target, String name) { return invoke(target, name, new Class<?>[0]); }

        // 按类缓存反射方法；内层有上限，防单个类上方法组合无界增长。
        private static final ClassValue<Map<String, Method>> METHODS = new ClassValue<>() {
            @Override protected Map<String, Method> computeValue(Class<?> type) { return new ConcurrentHashMap<>(); }
        };

        /**
         * Any failure becomes a logged null, including a missing method, access errors, an
         * exception thrown by the target, or a null target. Callers therefore test for null
         * instead of catching.
         */
        private static Object invoke(Object target, String name, Class<?>[] types, Object... args) {
            try {
                Method m = method(target.getClass(), name, types);
                return m == null ? null : m.invoke(target, args);
            } catch (Throwable t) {
                LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", t.toString());
                return null;
            }
        }

        /**
         * The cache key is the name plus each parameter type name in parentheses, e.g.
         * "getContents(java.lang.String)", or just "getSecureJar" for no arguments. Only public
         * methods are found. The map for each class is capped at 64 keys; later lookups still
         * resolve but are not stored.
         */
        private static Method method(Class<?> type, String name, Class<?>[] types) {
            // 缓存键：方法名加各参数类型名
            StringBuilder k = new StringBuilder(name);
            for (Class<?> t : types) k.append('(').append(t.getName()).append(')');
            String key = k.toString();
            Map<String, Method> cache = METHODS.get(type);
            Method m = cache.get(key);
            if (m != null) return m;
            try {
                m = type.getMethod(name, types);
            } catch (NoSuchMethodException e) {
                LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", e.toString());
                return null;
            }
            // Needed so a public method declared on a non-public class can be invoked from here.
            // If module rules refuse, the exception propagates to invoke, which turns it into
            // null.
            m.setAccessible(true);
            // 缓存已满时不再写入
            if (cache.size() < MAX_CACHED_METHODS) cache.put(key, m);
            return m;
        }
    }

    // 扫描上限：防超大 jar 拖慢启动
    private static final int MAX_WALK_DEPTH = 16;
    private static final int MAX_WALK_ENTRIES = 20_000;
    private static final int MAX_LEI_FILES = 4_096;
    private static final int MAX_CACHED_METHODS = 64;

    /**
     * Each mod file's namespace is the id of its first mod; files with no mods or an empty id are
     * skipped. Paths are listed eagerly here so that jars without matches are dropped, and an
     * exception on one file skips only that file.
     */
    private static List<ModFileFacade> collectModFiles() {
        List<ModFileFacade> out = new ArrayList<>();
        if (!reflectAllowed()) return out;
        ModList modList = ModList.get();
        if (modList == null) return out;
        for (IModFileInfo info : modList.getModFiles()) {
            try {
                String namespace = info.getMods().isEmpty() ? "" : ((IModInfo) info.getMods().get(0)).getModId();
                if (namespace == null || namespace.isEmpty()) continue;
                Object modFile = info.getFile(); // ModFile 实例；其余经反射访问
                if (modFile == null) continue;
                ModFileFacade facade = new ReflectModFile(namespace, modFile);
                // 仅当确有 lei JSON 才进入扫描队列；异常时降级忽略而非启动失败
                if (!facade.listJsonUnderLei().isEmpty()) out.add(facade);
            } catch (Throwable ignored) {
                LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
            }
        }
        return out;
    }
}
