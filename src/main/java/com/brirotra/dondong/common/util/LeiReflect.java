/*
 * Reflection helpers that look up classes, fields and no-argument instance methods, hand back
 * Field/Method handles already made accessible, and read or invoke through them, returning null,
 * false or an empty array instead of throwing. The lookups findField and findMethod stay silent on
 * failure. Value reads, invocations, setAccessible retries and field listing route failures to
 * degraded, which warns once per declaring class and member name. degradeOnce removes duplicates
 * by a free-form signature instead. smithFieldsFor caches the three-field lookup per class, and
 * all shared state lives in concurrent collections.
 */
package com.brirotra.dondong.common.util;

import com.brirotra.dondong.LazyEnoughItems;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 反射统一封装。原则：
 * <ul>
 *   <li><b>探测集中</b>："类/字段/方法是否存在"的判断在这里做，只认返回非空</li>
 *   <li><b>引用可缓存</b>：调用方持有返回的 Field/Method 引用，避免反复 getDeclaredField</li>
 *   <li><b>静默降级 + 一次警告</b>：失败返回 null / false，不抛异常、不重复刷日志</li>
 * </ul>
 */
public final class LeiReflect {

    /** 已告警过的失败成员（按类分组），用于警告去重。 */
    private static final Map<Class<?>, Set<String>> PROBE_FAILED = new ConcurrentHashMap<>();
    /** "已降级并告警过"的场景键。 */
    private static final Set<String> DEGRADED_ONCE = ConcurrentHashMap.newKeySet();

    private LeiReflect() {}

    // ===== 类 =====

    public static Class<?> findClass(String name) {
        if (name == null) return null;
        try {
            // The one-argument forName also initializes the class, so an error thrown by its
            // static initializer lands in the catch and is reported once under "findClass " +
            // name.
            return Class.forName(name);
        } catch (Throwable t) {
            // 类缺失（ClassNotFound）是预期，不告警；其它失败（找到但加载/链接错）才告警
            if (!(t instanceof ClassNotFoundException)) degradeOnce("findClass " + name, t.toString());
            return null;
        }
    }

    public static boolean hasClass(String name) {
        // Goes through findClass, so a true result may have initialized the class, and a broken
        // class can log its one warning here.
        return findClass(name) != null;
    }

    // ===== 字段 / 方法 =====

    /** 沿 superclass 链向上找字段并 setAccessible；找不到返回 null。 */
    public static Field findField(Class<?> start, String name) {
        if (start == null || name == null) return null;
        // The walk goes from start up to and including Object, and the first level that declares
        // the name wins, so a subclass field hides a same-named superclass field.
        for (Class<?> c = start; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // If setAccessible throws, the catch swallows it and the search moves to the
                // superclass rather than returning the inaccessible field.
                f.setAccessible(true);
                return f;
            } catch (Throwable t) {
                // 探测用途：未找到很常见，不告警，继续查父类
            }
        }
        return null;
    }

    public static boolean hasField(Class<?> start, String name) {
        return findField(start, name) != null;
    }

    /** 沿 superclass 链向上找无参实例方法并 setAccessible；找不到返回 null。 */
    public static Method findMethod(Class<?> start, String name) {
        if (start == null || name == null) return null;
        for (Class<?> c = start; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name);
                // 静态或有参的同名方法跳过，继续查父类
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0) continue;
                m.setAccessible(true);
                return m;
            } catch (Throwable t) {
                // 探测用途：未找到很常见，不告警，继续查父类
            }
        }
        return null;
    }

    public static boolean hasMethod(Class<?> start, String name) {
        return findMethod(start, name) != null;
    }

    /**
     * 取 owner 自身声明的字段；空 owner 或失败返回空数组（失败时记录降级）。
     * <b>注意</b>：只查 owner 自身 {@code getDeclaredFields}，不遍历 superclass。
     */
    private static final Field[] NO_FIELDS = new Field[0];
    public static Field[] declaredFields(Class<?> owner) {
        if (owner == null) return NO_FIELDS;
        try {
            return owner.getDeclaredFields();
        } catch (Throwable t) {
            // The failure is recorded under the pseudo-member "<fields>", so it warns once per
            // owner class, and every caller gets the same shared zero-length array.
            degraded(owner, "<fields>", t);
            return NO_FIELDS;
        }
    }

    // ===== 取值 / 调用（catch→null/false，并一次警告）=====

    /** setAccessible 成功返回 true；失败按成员一次警告并返回 false。 */
    public static boolean accessible(Field f) {
        if (f == null) return false;
        try {
            f.setAccessible(true);
            return true;
        } catch (Throwable t) {
            degraded(f.getDeclaringClass(), f.getName(), t);
            return false;
        }
    }

    /** 同 {@link #accessible(Field)}，针对方法。 */
    public static boolean accessible(Method m) {
        if (m == null) return false;
        try {
            m.setAccessible(true);
            return true;
        } catch (Throwable t) {
            degraded(m.getDeclaringClass(), m.getName(), t);
            return false;
        }
    }

    /** 静默取字段值，失败 null + 警告。 */
    public static Object fieldValue(Field f, Object target) {
        if (f == null) return null;
        try {
            // A null target works only for static fields; any failure returns null, which callers
            // cannot tell apart from a field that holds null.
            return f.get(target);
        } catch (Throwable t) {
            degraded(f.getDeclaringClass(), f.getName(), t);
            return null;
        }
    }

    /** 便利重载：按名查字段（含父类）+ 取值。 */
    public static Object fieldValue(Class<?> owner, Object target, String name) {
        // A field that is not found makes findField return null, and the null-Field branch of
        // fieldValue then returns null without logging.
        return fieldValue(findField(owner, name), target);
    }

    /** 静默调用无参方法，失败 null + 警告。 */
    public static Object call(Method m, Object target) {
        if (m == null) return null;
        try {
            // Exceptions thrown by the invoked method itself are caught too and logged under the
            // method name, and void methods also yield null.
            return m.invoke(target);
        } catch (Throwable t) {
            degraded(m.getDeclaringClass(), m.getName(), t);
            return null;
        }
    }

    /** 便利重载：按名反射调用对象的无参方法；失败 null + 警告。 */
    public static Object call(Object target, String name) {
        // The lookup starts at the runtime class of target, not at a declared type.
        return target == null ? null : call(findMethod(target.getClass(), name), target);
    }

    /**
     * Array order defines the index in smithFieldsFor's result: 0 template, 1 base, 2 addition.
     */
    private static final String[] SMITH_FIELD_NAMES = {"template", "base", "addition"};
    private static final Map<Class<?>, Field[]> SMITH_FIELD_CACHE = new ConcurrentHashMap<>();

    /** 按类缓存 template/base/addition 三个字段；缺失项为 null。 */
    public static Field[] smithFieldsFor(Class<?> cls) {
        // Arrays that are all null are cached as well, so a class is searched only once; cls must
        // be non-null because ConcurrentHashMap rejects null keys.
        return SMITH_FIELD_CACHE.computeIfAbsent(cls, c -> {
            Field[] fields = new Field[3];
            for (int i = 0; i < 3; i++) fields[i] = findField(c, SMITH_FIELD_NAMES[i]);
            return fields;
        });
    }

    // ===== 降级上报 =====

    /** 场景级一次告警，按 signature 去重。 */
    public static void degradeOnce(String signature, String reason) {
        // Set.add is true only for the first call with a given signature; a null signature never
        // logs.
        if (signature != null && DEGRADED_ONCE.add(signature)) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] {}：{}", signature, reason);
        }
    }

    private static void degraded(Class<?> owner, String member, Throwable t) {
        // Deduplication is per class, so member "foo" failing on two different classes warns
        // twice, but a repeat on the same class stays silent.
        Set<String> seen = PROBE_FAILED.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet());
        if (seen.add(member)) {
            LazyEnoughItems.LOGGER.warn("[LEI反射] 降级 {}.{}：{}", owner.getName(), member, t);
        }
    }
}
