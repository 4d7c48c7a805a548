/*
 * Two static checks read from FML's loading environment: whether the game runs outside production,
 * and whether this process is a physical client.
 */
package com.brirotra.dondong.core.environment;

import net.neoforged.fml.loading.FMLEnvironment;

/** 运行环境判定：开发态 / 物理客户端。 */
public final class LeiEnvironment {

    private LeiEnvironment() {}

    /** 开发环境（非生产，即 IDE / gradle run 启动）。 */
    public static boolean isDev() {
        return !FMLEnvironment.production;
    }

    /** 当前进程是物理客户端（含单人内置服务端所在进程）。 */
    public static boolean isClient() {
        return FMLEnvironment.dist.isClient();
    }
}
