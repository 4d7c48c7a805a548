/*
 * Collects what one patch declares while it runs: an energy unit per namespace, a workstation
 * block per recipe type, and the first substance icon. It uses plain unsynchronized HashMaps whose
 * live instances the accessors return for the registry to copy. It also offers class, field and
 * no-arg method existence checks that load through this class's loader without initializing
 * anything.
 */
package com.brirotra.dondong.compat;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * 补丁注册入口：补丁通过它声明数据。
 */
public final class PatchContext {

    private final Map<String, String> energyUnits = new HashMap<>();
    private final Map<String, String> workstations = new HashMap<>();
    private String substanceIconItem;

    /** 声明某命名空间的能量单位。 */
    public void registerEnergyUnit(String namespace, String suffix) {
        // Registering the same namespace again overwrites the earlier suffix.
        energyUnits.put(namespace, suffix);
    }

    /** 声明某配方类型的工作站方块（recipeTypeId → blockId）。 */
    public void registerWorkstation(String recipeTypeId, String blockId) {
        workstations.put(recipeTypeId, blockId);
    }

    /**
     * The live map is returned, so changes made by callers affect this context.
     */
    public Map<String, String> workstations() { return workstations; }

    /** 声明"物质"交互图标物品（首个声明生效，后续忽略）。 */
    public void registerSubstanceIcon(String itemId) {
        // A null argument leaves the value unset, so a later non-null registration can still take
        // effect.
        if (substanceIconItem == null) substanceIconItem = itemId;
    }

    public String substanceIconItem() { return substanceIconItem; }

    public java.util.Map<String, String> energyUnits() { return energyUnits; }

    /** 类存在（且可链接）则 true；不初始化该类。 */
    public boolean hasClass(String fqcn) {
        try {
            // With initialize=false, static initializers do not run; LinkageError covers a class
            // that exists but fails to link.
            Class.forName(fqcn, false, getClass().getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** 字段存在性探测（向上遍历父类，不含 Object）。 */
    public boolean hasField(String fqcn, String fieldName) {
        try {
            Class<?> c = Class.forName(fqcn, false, getClass().getClassLoader());
            // Each level that lacks the field logs a warning before the loop moves to the
            // superclass, and the loop stops before Object.
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                try { k.getDeclaredField(fieldName); return true; }
                catch (NoSuchFieldException ignored) { org.slf4j.LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString()); }
            }
            return false;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** 无参方法存在性探测（向上遍历父类，不含 Object）。 */
    public boolean hasMethod(String fqcn, String methodName) {
        try {
            Class<?> c = Class.forName(fqcn, false, getClass().getClassLoader());
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                // Without parameter types, getDeclaredMethod matches only a no-arg overload;
                // because Object is excluded, hasMethod(x, "hashCode") is false unless some class
                // below Object declares it.
                try { k.getDeclaredMethod(methodName); return true; }
                catch (NoSuchMethodException ignored) { org.slf4j.LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString()); }
            }
            return false;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
