package com.brirotra.dondong.compat;

/**
 * 可选 mod 兼容补丁：只有对应 mod 加载时才执行 apply。
 */
public interface ModPatch {
    /**
     * Compared against ModList; the patch is skipped unless a mod with this id is loaded.
     */
    String modId();

    /** 把该 mod 的注册数据填进上下文。 */
    void apply(PatchContext ctx);
}
