/*
 * Reads and writes JSON text files and handles a small version envelope around their content. The
 * plain read maps a missing or unreadable file to null. The parser read also renames the file
 * aside when parsing throws, so the next read sees no file. Writes go to a uniquely named
 * temporary file beside the target and are then moved over it, atomically where the file system
 * allows, with an optional .bak of the previous content. wrapVersion and unwrapVersion are
 * separate steps the caller applies around write and read.
 */
package com.brirotra.dondong.common.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON 落盘统一管线（服务端与客户端共用）。
 * <ul>
 *   <li><b>读</b>：文件不存在返回 null；带解析函数的读在解析失败时把坏文件隔离后返回 null</li>
 *   <li><b>写</b>：先建父目录，写同目录临时文件再移动覆盖（原子替换）；可选保留上一版 {@code .bak}</li>
 *   <li><b>版本信封</b>：{@code {"formatVersion": N, "data": ...}}；读时兼容无信封的旧文件</li>
 * </ul>
 */
public final class LeiJsonIo {

    private static final Logger LOGGER = LoggerFactory.getLogger("LEI");

    /** 版本信封的当前格式版本；也是 {@link #versionSupported(int, Path)} 的默认上限。 */
    private static final int FORMAT_VERSION = 1;
    private static final String KEY_VERSION = "formatVersion";
    private static final String KEY_DATA = "data";

    /** 缩进输出（存档 / 报告）；Gson 2.11 原生支持 record。 */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /** 紧凑输出（单行、网络载荷、嵌入值）。 */
    public static final Gson GSON_COMPACT = new GsonBuilder().disableHtmlEscaping().create();

    /** 临时文件序号：同一文件被并发写时各用各的临时文件。 */
    private static final AtomicLong TMP_SEQ = new AtomicLong();

    private LeiJsonIo() {}

    // ===== 读 =====

    /** 读整个文件（UTF-8）；不存在或读失败返回 null。 */
    public static String read(Path f) {
        // isRegularFile is false for directories as well as missing paths, so both read as null.
        if (f == null || !Files.isRegularFile(f)) return null;
        try {
            return Files.readString(f, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("[LEI] 读取失败 {}: {}", f, e.toString());
            return null;
        }
    }

    /**
     * 读文件并交给 {@code parser} 解析。文件不存在 / 读失败返回 null；解析抛异常时把文件隔离
     * （{@link #quarantine}），返回 null，之后的写入不会覆盖坏文件，下次读到的是"无文件"。
     */
    public static <T> T read(Path f, Function<String, T> parser) {
        String json = read(f);
        if (json == null) return null;
        try {
            return parser.apply(json);
        } catch (RuntimeException e) {
            quarantine(f, e);
            return null;
        }
    }

    /** 把坏文件改名为同目录的 {@code <name>.corrupt-<毫秒时间戳>} 留待查看；{@code cause} 为失败原因（可为 null）。 */
    public static void quarantine(Path f, Throwable cause) {
        if (f == null || !Files.exists(f)) return;
        // Example: data.json becomes data.json.corrupt-<millis> beside it; REPLACE_EXISTING covers
        // a second quarantine of the same name within one millisecond.
        Path target = f.resolveSibling(f.getFileName() + ".corrupt-" + System.currentTimeMillis());
        try {
            Files.move(f, target, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.warn("[LEI] 损坏的 JSON 已隔离: {} → {}{}", f, target.getFileName(),
                    cause == null ? "" : "（" + cause + "）");
        } catch (IOException e) {
            LOGGER.warn("[LEI] 隔离损坏文件失败 {}: {}", f, e.toString());
        }
    }

    // ===== 写 =====

    /** 原子写入，不留备份。 */
    public static boolean write(Path f, String content) {
        return write(f, content, false);
    }

    /**
     * 原子写入：建父目录 → 写同目录临时文件 → 移动覆盖目标。
     *
     * @param backup 为 true 时，覆盖前把现有文件复制为 {@code <name>.bak}（保留上一版）
     * @return 是否写成功（失败已记日志，临时文件已清理）
     */
    public static boolean write(Path f, String content, boolean backup) {
        // Made absolute first, because a bare relative name such as data.json has no parent and
        // dir would be null.
        Path target = f.toAbsolutePath();
        Path dir = target.getParent();
        // The temp file sits in the same directory so the final move stays on one file system,
        // which an atomic move requires. The sequence number, as in data.json.7.tmp, keeps
        // concurrent writers of one file apart.
        Path tmp = dir.resolve(target.getFileName() + "." + TMP_SEQ.incrementAndGet() + ".tmp");
        try {
            Files.createDirectories(dir);
            Files.writeString(tmp, content, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            // Copying before the move means .bak holds the previous content; on the first write
            // there is no target and so no backup.
            if (backup && Files.isRegularFile(target)) {
                // A failed backup is logged but does not stop the new content from being written.
                try {
                    Files.copy(target, target.resolveSibling(target.getFileName() + ".bak"),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    LOGGER.warn("[LEI] 备份失败 {}: {}", target, e.toString());
                }
            }
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Fallback for file systems without atomic move: the target is still replaced,
                // without the atomic guarantee.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            LOGGER.warn("[LEI] 写入失败 {}: {}", target, e.toString());
            try {
                // On failure the target keeps its old content and only the temp file is removed.
                Files.deleteIfExists(tmp);
            } catch (IOException ignored) {
                LOGGER.warn("[LEI] 临时文件清理失败 {}", tmp);
            }
            return false;
        }
    }

    // ===== 版本信封 =====

    /** 包一层 {@code {"formatVersion": 1, "data": <json>}}；{@code json} 原样嵌入。 */
    public static String wrapVersion(String json) {
        // Built by string concatenation, so json is inserted unchecked and invalid json yields an
        // invalid envelope. For json [1] the result is an object with formatVersion 1 and data
        // [1], spread over four lines.
        return "{\n  \"" + KEY_VERSION + "\": " + FORMAT_VERSION + ",\n  \"" + KEY_DATA + "\": " + json + "\n}";
    }

    /**
     * 去掉版本信封，返回 {@code data} 部分的 JSON。null 返回 null；没有信封的旧文件（或根本不是
     * JSON 的文本）原样返回，由调用方判断能否解析。信封版本高于本版本支持时只告警。
     *
     * @param src 来源文件（仅用于日志）
     */
    public static String unwrapVersion(String json, Path src) {
        if (json == null) return null;
        JsonElement root;
        try {
            // Unparseable text is returned unchanged so the caller's own parser decides, and can
            // quarantine it.
            root = JsonParser.parseString(json);
        } catch (RuntimeException e) {
            return json;
        }
        if (root.isJsonObject()) {
            JsonObject o = root.getAsJsonObject();
            JsonElement v = o.get(KEY_VERSION);
            // Only an object with a data key and a numeric formatVersion counts as an envelope; an
            // object with data but no version is returned whole as old-format content.
            if (o.has(KEY_DATA) && v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                versionSupported(v.getAsInt(), src);
                // Re-serialized with the compact Gson, so the returned text keeps the data but not
                // its original whitespace.
                return GSON_COMPACT.toJson(o.get(KEY_DATA));
            }
        }
        return json;
    }

    /** 严格 JSON 校验（RFC 语法，不接受注释、单引号、无引号键等宽松写法）；null / 空白为 false。 */
    public static boolean isValidJson(String json) {
        if (json == null || json.isBlank()) return false;
        try (JsonReader r = new JsonReader(new StringReader(json))) {
            r.setStrictness(Strictness.STRICT);
            // Strict mode rejects lenient syntax while skipValue walks one complete top-level
            // value.
            r.skipValue();
            // Exactly one value: trailing content after it makes the text invalid.
            return r.peek() == JsonToken.END_DOCUMENT;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** 按信封当前版本判断；见 {@link #versionSupported(int, int, Path)}。 */
    public static boolean versionSupported(int version, Path src) {
        return versionSupported(version, FORMAT_VERSION, src);
    }

    /**
     * 文件记载的格式版本是否不高于本版本支持的 {@code max}。缺版本号的旧文件（0）视为支持；
     * 更高版本只告警，返回 false，是否继续读由调用方决定。
     */
    public static boolean versionSupported(int version, int max, Path src) {
        // Example: a file at version 2 read with max 1 logs a warning and returns false.
        if (version <= max) return true;
        LOGGER.warn("[LEI] {} 的格式版本 {} 高于本版本支持的 {}，按已知字段读取", src, version, max);
        return false;
    }
}
