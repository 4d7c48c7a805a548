/*
 * Loads the bundled LEI dictionary JSON from the mod jar once, and keeps two lazily built cached
 * views: the raw data and an overlay built from the current effective authority. dictionary() uses
 * double-checked locking on the class object. effective() rebuilds its overlay whenever the
 * authority fingerprint differs from the cached one. invalidate clears both views, so the next
 * call reloads the resource and overlays it again.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.lei.authority.LeiAuthority;
import com.brirotra.dondong.lei.inject.LeiDictionary;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * LEI 词典的加载入口。
 * <p>
 * 词典以数据文件随模组分发：jar 内 {@value #RESOURCE}。
 * <p>
 * 两层视图：{@link #dictionary()} 为内置裸数据；{@link #effective()}
 * 为按 {@link LeiAuthorityStore#effectiveAuthority()} 覆盖后的视图。
 */
public final class LeiDictionaryLoader {

    private static final String RESOURCE = "/assets/lazy_enough_items/lei/dictionary.json";

    /**
     * Volatile so the unlocked fast-path reads in dictionary() see a fully published value.
     */
    private static volatile LeiDictionary cached = null;

    /** 权限覆盖后的视图缓存（按生效权限指纹判新鲜）。 */
    private static volatile LeiDictionary effectiveCached = null;
    /**
     * Fingerprint of the authority the cached overlay was built from, compared on every
     * effective() call.
     */
    private static volatile String effectiveKey = "";

    private LeiDictionaryLoader() {
    }

    /**
     * 生效词典（内置裸数据 ⊕ {@link LeiAuthorityStore#effectiveAuthority} 覆盖），
     * 权限指纹变化时重建。
     */
    public static LeiDictionary effective() {
        LeiAuthority auth = LeiAuthorityStore.effectiveAuthority();
        String key = auth.fingerprint();
        LeiDictionary c = effectiveCached;
        // Unlocked fast path; the local copy ensures the reference that was checked is the one
        // returned.
        if (c != null && effectiveKey.equals(key)) return c;
        synchronized (LeiDictionaryLoader.class) {
            // Rechecks under the lock, so concurrent callers with the same fingerprint build the
            // overlay only once.
            if (effectiveCached != null && effectiveKey.equals(key)) return effectiveCached;
            // dictionary() takes the same class lock; Java monitors are reentrant, so a first load
            // nested here does not block.
            effectiveCached = dictionary().overlay(auth);
            effectiveKey = key;
            return effectiveCached;
        }
    }

    /** 词典只读数据（加载失败为空）。首次访问加载并缓存。 */
    public static LeiDictionary dictionary() {
        LeiDictionary d = cached;
        if (d != null) return d;
        synchronized (LeiDictionaryLoader.class) {
            if (cached != null) return cached;
            cached = load();
            return cached;
        }
    }

    /** 清空缓存，下次 {@link #dictionary()} 强制重读。 */
    public static void invalidate() {
        // Plain volatile writes without the lock; a build already in progress may still store its
        // result afterwards.
        cached = null;
        effectiveCached = null;
        effectiveKey = "";
    }

    private static LeiDictionary load() {
        try (InputStream in = LeiDictionaryLoader.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                LazyEnoughItems.LOGGER.warn("[LEI] 内置词典资源缺失: {}", RESOURCE);
                // A missing resource yields an empty dictionary, which is cached, so there is no
                // retry until invalidate is called.
                return LeiDictionary.empty();
            }
            // Reads the whole resource as UTF-8 before parsing.
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            LeiDictionary d = LeiDictionary.parse(json);
            LazyEnoughItems.LOGGER.info("[LEI] {}（{}）", d.summary(),
                    d.problems().isEmpty() ? "无问题" : String.join("; ", d.problems()));
            return d;
        } catch (Throwable t) {
            // Any failure, parse errors included, also yields a cached empty dictionary.
            LazyEnoughItems.LOGGER.warn("[LEI] 词典加载失败: {}", t.toString());
            return LeiDictionary.empty();
        }
    }
}
