/*
 * Supplies the built-in base metadata entries from a single bundled JSON resource, parsed at most
 * once and held in a static cache shared by all instances. load pulls the parsed report through
 * report() and pushes each entry into the sink. report() reads lock-free when a report is cached,
 * otherwise parses under the class lock. invalidate() clears the cache so the next load re-reads
 * the file, and stats() exposes counts from the latest parse.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.lei.data.MetaEntry;
import com.brirotra.dondong.lei.data.MetaJson;
import com.brirotra.dondong.lei.source.MetaSink;
import com.brirotra.dondong.lei.source.MetaSource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 内置基础语义：从静态表
 * {@code /assets/lazy_enough_items/lei/vanilla_base.json} 读取条目。
 * invalidate 仅清缓存，下次加载时重读同一文件。
 */
public final class LeiBuiltinMetaSource implements MetaSource {

    private static final String RESOURCE = "/assets/lazy_enough_items/lei/vanilla_base.json";
    /**
     * Shared by every instance; null means not yet parsed, invalidated, or the last read failed.
     */
    private static volatile MetaJson.ParseReport cached = null;
    /**
     * Bumped by invalidate so report() can tell whether the cache was cleared after it took its
     * snapshot.
     */
    private static volatile long generation = 0;
    private static volatile int lastEntries = 0;
    private static volatile int lastProblems = 0;

    @Override public String id() { return "builtin_base"; }
    @Override public MetaEntry.SourceKind kind() { return MetaEntry.SourceKind.NATIVE; }
    @Override public int priority() { return 0; }

    @Override
    public void load(MetaSink sink) {
        MetaJson.ParseReport rep = report();
        // A missing or unreadable resource yields null, so nothing is merged and the load simply
        // contributes no entries.
        if (rep == null) return;
        for (MetaJson.ParsedEntry p : rep.entries()) {
            // The entry's replace flag chooses between overwriting the existing entry for that ref
            // and merging into it.
            if (p.replace()) sink.mergeReplacing(p.entry().ref(), p.entry());
            else sink.merge(p.entry().ref(), p.entry());
        }
    }

    /** 解析缓存（双检锁）。读取失败不抛异常，warn 后跳过。 */
    private static MetaJson.ParseReport report() {
        MetaJson.ParseReport rep = cached;
        // Lock-free fast path; the volatile read sees a fully built report.
        if (rep != null) return rep;
        synchronized (LeiBuiltinMetaSource.class) {
            // Re-check under the lock so two threads racing past the fast path parse the file only
            // once.
            if (cached != null) return cached;
            long gen = generation;
            try (InputStream in = LeiBuiltinMetaSource.class.getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    LazyEnoughItems.LOGGER.warn("[LEI降级] 内置铺底数据缺失: {}", RESOURCE);
                    // Null is not cached, so every later load retries the lookup and logs again.
                    return null;
                }
                String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                MetaJson.ParseReport parsed = MetaJson.parseDocument(json);
                // Counts are updated on each successful parse and are not reset by invalidate.
                lastEntries = parsed.entries().size();
                lastProblems = parsed.problems().size();
                if (!parsed.problems().isEmpty()) {
                    // Only the first problem is logged, alongside the total count.
                    LazyEnoughItems.LOGGER.warn("[LEI降级] 内置铺底数据有 {} 条问题（已跳过那些条目）：{}",
                            parsed.problems().size(), parsed.problems().get(0));
                }
                LazyEnoughItems.LOGGER.info("[LEI] 内置铺底数据：{} 条语义标签条目", lastEntries);
                // 期间若被 invalidate 过，则不写入缓存
                if (generation == gen) cached = parsed;
                return parsed;
            } catch (Throwable t) {
                LazyEnoughItems.LOGGER.warn("[LEI降级] 内置铺底数据读取失败（已跳过）: {}", t.toString());
                return null;
            }
        }
    }

    /**
     * Before any successful parse this reports zeros.
     */
    public static String stats() {
        return "entries=" + lastEntries + " problems=" + lastProblems;
    }

    /** 清除解析缓存，下次加载时重读数据文件。 */
    public static void invalidate() {
        synchronized (LeiBuiltinMetaSource.class) {
            // Generation is bumped inside the same lock that report() parses under.
            generation++;
            cached = null;
        }
    }
}
