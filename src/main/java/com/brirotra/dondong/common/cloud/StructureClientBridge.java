/*
 * Holds one client-side sink through which structure item lists, voxels, templates and names reach
 * client code. Client setup installs it with set; get returns null until then. The volatile field
 * makes an installed sink visible across threads.
 */
package com.brirotra.dondong.common.cloud;

import java.util.List;
import java.util.Map;

/**
 * 服务端→客户端的"窄桥"。
 *
 * 客户端初始化时调 {@link #set(IStructureClientSink)} 把真正的实现填进去；
 * 未设置时 {@link #get()} 返回 null。
 */
public final class StructureClientBridge {
    private StructureClientBridge() {}

    private static volatile IStructureClientSink sink;

    public static void set(IStructureClientSink impl) { sink = impl; }

    public static IStructureClientSink get() { return sink; }

    public interface IStructureClientSink {
        void onStructureItems(Map<String, List<String>> items);
        void onVoxels(String name, List<int[]> voxels);
        void onTemplates(String name, List<String> templates);
        void onStructureList(List<String> names);
        void onTemplateVoxels(String template, List<int[]> voxels);
    }
}
