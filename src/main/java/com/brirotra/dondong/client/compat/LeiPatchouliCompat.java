/*
 * Opens Patchouli guide books and chapters and lists them, all through reflection, so the class
 * loads and returns empty results when that mod is absent. books() and chapters() scan the book
 * registry once and keep their lists until invalidateBooks(); bookmarks, chapter-name lookups and
 * the item and entity searches read through the chapter list. Both open methods go through
 * invokeApi, which arms the shared ScreenRestore before calling the API; openEntry then records
 * the visit in HISTORY, and historySerialize and historyRestore turn that deque into tab-separated
 * rows and back. tick() has to run every client tick so the saved screen comes back once the book
 * closes, or the restore is dropped when no book shows up.
 */
package com.brirotra.dondong.client.compat;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.client.event.LeiGuiEvents;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.common.util.LeiReflect;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.fml.ModList;

/**
 * Patchouli 手册联动：经 Patchouli 公开 API（反射，模组缺席时不加载任何 Patchouli 类）打开书 / 章节，
 * 记下打开历史（跨会话存于 {@link com.brirotra.dondong.client.state.LeiState#codexHistory}），
 * 关闭手册后回到原界面（同 {@link LeiAgeratumCompat#tick()}）。
 *
 * <p>书目、章节与书签没有公开 API，经反射读 Patchouli 的书库（{@code BookRegistry.INSTANCE.books}）
 * 与玩家数据（{@code PersistentData.getBookData(book)}）；模组缺席或读不到时为空表。
 */
public final class LeiPatchouliCompat {

    /** 一本手册。 */
    public record BookEntry(String id, String name, ItemStack icon) {}

    /** 一个章节（字段与 {@code codex/CodexEntry} 对应项同形）。 */
    public record ChapterEntry(String bookId, String entryId, String name, ItemStack icon,
                               boolean read, boolean locked, boolean completed,
                               String groupName, String multiblockId, String advancement) {}

    /**
     * The API class is looked up only inside invokeApi, so it is resolved only when a book is
     * actually opened.
     */
    private static final String API_CLASS = "vazkii.patchouli.api.PatchouliAPI";
    /** 历史最多保留的条数（最新在前）。 */
    private static final int HISTORY_MAX = 32;
    /** 序列化时一行的字段分隔符。 */
    private static final String SEP = "\t";

    /**
     * 打开记录，最新在前：{@code {bookId, entryId, displayName, page}}。
     */
    public static final Deque<String[]> HISTORY = new ArrayDeque<>();

    /**
     * Null until the first isAvailable() call; after that the answer is fixed, because nothing
     * here resets it.
     */
    private static Boolean available = null;

    /** 书目 / 章节缓存：同一实例一直用到 {@link #invalidateBooks()}，调用方以引用作缓存键。 */
    private static List<BookEntry> cachedBooks = null;
    /**
     * Built separately from cachedBooks; invalidateBooks() clears both together.
     */
    private static List<ChapterEntry> cachedChapters = null;

    private LeiPatchouliCompat() {}

    /**
     * Checks the mod list once. A failure is reported once through degradeOnce and counts as the
     * mod not being loaded.
     */
    public static boolean isAvailable() {
        if (available == null) {
            try {
                ModList list = ModList.get();
                available = list != null && list.isLoaded("patchouli");
            } catch (Throwable t) {
                // Any failure, including a missing mod-list class, is treated as not loaded.
                LeiReflect.degradeOnce("PatchouliCompat#isAvailable", t.toString());
                available = false;
            }
        }
        return available;
    }

    public static List<BookEntry> books() {
        if (cachedBooks == null) {
            List<BookEntry> out = new ArrayList<>();
            // The list is cached even when it is empty, so a call made before Patchouli has loaded
            // its books stays empty until invalidateBooks().
            for (Object book : loadedBooks()) {
                String id = String.valueOf(LeiReflect.fieldValue(book.getClass(), book, "id"));
                // The name field is a translation key. When it is null, the book id is shown
                // instead.
                Object name = LeiReflect.fieldValue(book.getClass(), book, "name");
                out.add(new BookEntry(id, name == null ? id : Component.translatable(name.toString()).getString(),
                        stackOf(LeiReflect.call(book, "getBookItem"))));
            }
            // The copy is unmodifiable, and a new instance appears only after invalidation, which
            // is what lets callers use the reference as a cache key.
            cachedBooks = List.copyOf(out);
            LeiDiag.info("[LEI诊断] 帕秋莉手册：{}，书目 {} 本", isAvailable() ? "已安装" : "未安装", cachedBooks.size());
        }
        return cachedBooks;
    }

    public static List<ChapterEntry> chapters() {
        if (cachedChapters == null) {
            List<ChapterEntry> out = new ArrayList<>();
            for (Object book : loadedBooks()) {
                String bookId = String.valueOf(LeiReflect.fieldValue(book.getClass(), book, "id"));
                for (Object e : entriesOf(book).values()) {
                    Object state = LeiReflect.call(e, "getReadState");
                    // A missing or non-enum read state gives "", which the checks below treat as
                    // read but not completed. Only "UNREAD" clears read, and only "COMPLETED" sets
                    // completed.
                    String st = state instanceof Enum<?> en ? en.name() : "";
                    Object advancement = LeiReflect.call(e, "getAdvancement");
                    // Entry ids in the book's namespace are shortened by entryIdOf, so they match
                    // the ids that openEntry and remember use.
                    out.add(new ChapterEntry(bookId, entryIdOf(bookId, LeiReflect.call(e, "getId")), text(LeiReflect.call(e, "getName")),
                            stackOf(LeiReflect.call(LeiReflect.call(e, "getIcon"), "stack")), !"UNREAD".equals(st),
                            Boolean.TRUE.equals(LeiReflect.call(e, "isLocked")), "COMPLETED".equals(st),
                            text(LeiReflect.call(LeiReflect.call(e, "getCategory"), "getName")), multiblockOf(e),
                            advancement == null ? null : advancement.toString()));
                }
            }
            cachedChapters = List.copyOf(out);
        }
        return cachedChapters;
    }

    // ---- Patchouli 书库（反射） ----

    private static final String REGISTRY_CLASS = "vazkii.patchouli.common.book.BookRegistry";
    private static final String DATA_CLASS = "vazkii.patchouli.client.base.PersistentData";

    /** Patchouli 已加载的书（有 id；扩展书除外，其章节并入主书）；缺席或读不到为空。 */
    private static List<Object> loadedBooks() {
        // Checked first so that findClass is never reached for the registry class when Patchouli
        // is absent.
        if (!isAvailable()) return List.of();
        Class<?> reg = LeiReflect.findClass(REGISTRY_CLASS);
        // Reads the static INSTANCE field with a null receiver, then reads its books field.
        // Anything other than a Map leaves the result empty.
        Object books = LeiReflect.fieldValue(reg, LeiReflect.fieldValue(reg, null, "INSTANCE"), "books");
        List<Object> out = new ArrayList<>();
        if (books instanceof Map<?, ?> m) {
            for (Object b : m.values()) {
                // Keeps only books whose id field is a ResourceLocation. A missing isExtension
                // field counts as not an extension.
                if (b != null && LeiReflect.fieldValue(b.getClass(), b, "id") instanceof ResourceLocation
                        && !Boolean.TRUE.equals(LeiReflect.fieldValue(b.getClass(), b, "isExtension"))) out.add(b);
            }
        }
        return out;
    }

    /** 书的章节表 {@code getContents().entries}（id → 条目）。 */
    private static Map<?, ?> entriesOf(Object book) {
        Object contents = LeiReflect.call(book, "getContents");
        // A book with no contents, or with a non-Map entries field, gives an empty map, so
        // chapters() simply skips it.
        Object entries = contents == null ? null : LeiReflect.fieldValue(contents.getClass(), contents, "entries");
        return entries instanceof Map<?, ?> m ? m : Map.of();
    }

    /** 与书同命名空间的章节只留路径（{@link #openEntry} 会补回命名空间）。 */
    private static String entryIdOf(String bookId, Object id) {
        String s = String.valueOf(id);
        int c = s.indexOf(':');
        // Example: with book "mod:guide", the id "mod:basics/intro" becomes "basics/intro", while
        // "other:x" stays as it is. An id with no colon, or with a leading colon, is returned
        // unchanged (c is -1 or 0). The colon is included in the prefix test, so book "modx:guide"
        // does not match "mod:".
        return c > 0 && bookId.startsWith(s.substring(0, c + 1)) ? s.substring(c + 1) : s;
    }

    /** 条目中第一个多方块页的多方块 id；没有则 null。 */
    private static String multiblockOf(Object entry) {
        Object pages = LeiReflect.call(entry, "getPages");
        if (pages instanceof Iterable<?> it) {
            for (Object p : it) {
                // Returns the first page that carries a non-null multiblockId field; a null page
                // is skipped.
                Object id = p == null ? null : LeiReflect.fieldValue(p.getClass(), p, "multiblockId");
                if (id != null) return id.toString();
            }
        }
        return null;
    }

    private static String text(Object o) {
        // A Component resolves to its current-language text, null gives an empty string, and
        // anything else uses toString().
        return o instanceof Component c ? c.getString() : o == null ? "" : o.toString();
    }

    private static ItemStack stackOf(Object o) {
        return o instanceof ItemStack st ? st : ItemStack.EMPTY;
    }

    /** 书目 / 章节缓存作废（资源重载、换语言、世界切换）。 */
    public static void invalidateBooks() {
        // The next books() or chapters() call rebuilds its list from the registry.
        cachedBooks = null;
        cachedChapters = null;
    }

    // ---- 打开 ----

    public static boolean openBook(String bookId) {
        ResourceLocation book = bookId == null ? null : ResourceLocation.tryParse(bookId);
        // Malformed ids fail tryParse, so they return false without touching Patchouli. Opening a
        // whole book does not add to the history.
        if (!isAvailable() || book == null) return false;
        return invokeApi("openBookGUI", new Class<?>[] {ResourceLocation.class}, book);
    }

    /** 打开书的某一章节某一页；成功则记入历史。 */
    public static boolean openEntry(String bookId, String entryId, int page) {
        // An empty entry id is rejected here, because a namespace-only id such as "mod:" would
        // follow from it.
        if (!isAvailable() || bookId == null || entryId == null || entryId.isEmpty()) return false;
        ResourceLocation book = ResourceLocation.tryParse(bookId);
        if (book == null) return false;
        // Entry ids without a namespace belong to the book's namespace.
        ResourceLocation entry = ResourceLocation.tryParse(entryId.indexOf(':') < 0
                ? book.getNamespace() + ":" + entryId : entryId);
        // Example: book "mod:guide" with entry "basics/intro" resolves to "mod:basics/intro".
        if (entry == null) return false;
        // Negative pages are clamped to 0, and the clamped value is also what the history stores.
        int p = Math.max(0, page);
        if (!invokeApi("openBookEntry", new Class<?>[] {ResourceLocation.class, ResourceLocation.class, int.class},
                book, entry, p)) {
            return false;
        }
        // The history keeps the entry id exactly as it was passed, short or full, and not the
        // resolved ResourceLocation. Looking up the chapter name may build the chapter cache.
        remember(bookId, entryId, chapterName(bookId, entryId), p);
        return true;
    }

    /** 调 Patchouli 公开 API；打开前记下当前界面，手册关闭后由 {@link #tick()} 回到它。 */
    private static boolean invokeApi(String method, Class<?>[] types, Object... args) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player in a world nothing is opened and no restore is armed.
        if (mc == null || mc.player == null) return false;
        try {
            Class<?> apiClass = Class.forName(API_CLASS);
            Object api = apiClass.getMethod("get").invoke(null);
            java.lang.reflect.Method m = api.getClass().getMethod(method, types);
            // Arming happens before the call, so the screen that is current now is the one saved
            // for tick() to bring back.
            LeiGuiEvents.ScreenRestore.begin(mc);
            ownRestore = true;
            guideSeen = false;
            // Resets the countdown that tick() uses to give up when no book screen appears.
            giveUpTicks = GIVE_UP_TICKS;
            m.invoke(api, args);
            LeiDiag.info("[LEI诊断] 帕秋莉跳转：{} {}", method, java.util.Arrays.toString(args));
            // True means the API call returned without throwing. Whether a book screen really
            // appeared is left to tick().
            return true;
        } catch (Throwable t) {
            // Nothing opened, so the pending restore is dropped to keep tick idle.
            LeiGuiEvents.ScreenRestore.setRestoreOnClose(false);
            ownRestore = false;
            LazyEnoughItems.LOGGER.warn("[LEI] 打开帕秋莉手册失败 {}: {}", method, t.toString());
            return false;
        }
    }

    // ---- 历史 / 书签 ----

    /** 记一条打开记录：同书同章的旧记录移除，新记录放最前，超出上限丢最旧。 */
    private static void remember(String bookId, String entryId, String name, int page) {
        // Earlier records for the same book and entry are removed by exact string match, so
        // "intro" and "mod:intro" count as different records.
        for (Iterator<String[]> it = HISTORY.iterator(); it.hasNext(); ) {
            String[] h = it.next();
            if (h[0].equals(bookId) && h[1].equals(entryId)) it.remove();
        }
        // A null name is stored as "", and the page is stored as a decimal string, so every record
        // has exactly four non-null fields.
        HISTORY.addFirst(new String[] {bookId, entryId, name == null ? "" : name, Integer.toString(page)});
        while (HISTORY.size() > HISTORY_MAX) HISTORY.removeLast();
    }

    /** 该书最近打开的章节 {@code {entryId, page}}；没有则 null。 */
    public static String[] lastEntryOf(String bookId) {
        if (bookId == null) return null;
        // HISTORY is newest first, so the first match is the most recent visit. The result is
        // {entryId, page string}.
        for (String[] h : HISTORY) {
            if (h[0].equals(bookId)) return new String[] {h[1], h[3]};
        }
        return null;
    }

    /** Patchouli 自己的书签 {@code {bookId, entryId, name, page}}（经其 PersistentData 读取）。 */
    public static Iterable<String[]> bookmarks() {
        List<String[]> out = new ArrayList<>();
        List<Object> books = loadedBooks();
        // Returns a new, mutable list that is empty when no books are loaded.
        if (books.isEmpty()) return out;
        try {
            java.lang.reflect.Method get = null;
            for (java.lang.reflect.Method m : Class.forName(DATA_CLASS).getMethods()) {
                // Keeps the last public one-parameter getBookData found; overloads are not told
                // apart.
                if (m.getName().equals("getBookData") && m.getParameterCount() == 1) get = m;
            }
            if (get == null) return out;
            for (Object book : books) {
                String bookId = String.valueOf(LeiReflect.fieldValue(book.getClass(), book, "id"));
                // Invoked as a static method with the book object as its only argument.
                Object data = get.invoke(null, book);
                Object marks = data == null ? null : LeiReflect.fieldValue(data.getClass(), data, "bookmarks");
                // Books whose data has no iterable bookmarks field are skipped.
                if (!(marks instanceof Iterable<?> it)) continue;
                for (Object mark : it) {
                    String entryId = entryIdOf(bookId, LeiReflect.fieldValue(mark.getClass(), mark, "entry"));
                    // A spread is two pages.
                    Object spread = LeiReflect.fieldValue(mark.getClass(), mark, "spread");
                    // Example: spread 3 becomes page 6. A missing or non-numeric spread gives page
                    // 0.
                    int page = spread instanceof Number n ? n.intValue() * 2 : 0;
                    // The chapter name comes from the chapter cache and passes through
                    // displayName, so a bookmark whose chapter is not found shows the prettified
                    // entry id.
                    out.add(new String[] {bookId, entryId, displayName(chapterName(bookId, entryId), entryId), Integer.toString(page)});
                }
            }
        } catch (Throwable t) {
            // Any failure stops the scan. Bookmarks collected before the failure are still
            // returned.
            LeiReflect.degradeOnce("PatchouliCompat#bookmarks", t.toString());
        }
        return out;
    }

    /** 历史 → 存档行（最新在前），每行 {@code bookId \t entryId \t displayName \t page}。 */
    public static List<String> historySerialize() {
        List<String> out = new ArrayList<>(HISTORY.size());
        // Rows keep the deque order, newest first, which historyRestore relies on when it keeps
        // the first rows.
        for (String[] h : HISTORY) out.add(String.join(SEP, h));
        return out;
    }

    /** 存档行 → 历史（整体替换）；字段不全或书 / 章节为空的行丢弃。 */
    public static void historyRestore(List<String> rows) {
        // The history is cleared even when rows is null, so a null input leaves it empty.
        HISTORY.clear();
        if (rows == null) return;
        for (String row : rows) {
            if (row == null) continue;
            // The limit -1 keeps trailing empty fields, so "a\tb\t\t0" still gives four fields,
            // one of them an empty name.
            String[] f = row.split(SEP, -1);
            if (f.length != 4 || f[0].isEmpty() || f[1].isEmpty()) continue;
            // Once the cap is reached the remaining, older rows are ignored. The page field is not
            // validated here.
            if (HISTORY.size() >= HISTORY_MAX) break;
            HISTORY.addLast(f);
        }
    }

    /** 显示名：记下的名字为空、或非中文界面下是中文时，用章节 id 末段美化。 */
    public static String displayName(String name, String entryId) {
        // Example: in an English UI a stored Chinese name is replaced by the prettified entry id.
        // In a Chinese UI any non-empty name is kept.
        if (name != null && !name.isEmpty() && (LeiLang.isChinese() || !LeiLang.hasCjk(name))) return name;
        return entryId == null ? "" : LeiLang.prettifyToken(entryId, true);
    }

    private static String chapterName(String bookId, String entryId) {
        // Linear scan of the cached chapters. It returns "" when no chapter matches, which
        // displayName then replaces.
        for (ChapterEntry c : chapters()) {
            if (c.bookId().equals(bookId) && c.entryId().equals(entryId)) return c.name();
        }
        return "";
    }

    // ---- 按物品 / 生物找章节 ----

    /** 图标为该物品的第一个章节 {@code {bookId, entryId, name}}；没有则 null。 */
    public static String[] findEntryFor(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !isAvailable()) return null;
        for (ChapterEntry c : chapters()) {
            // Only the item is compared, not the count or components. The first chapter in cache
            // order wins.
            if (!c.icon().isEmpty() && c.icon().getItem() == stack.getItem()) {
                return new String[] {c.bookId(), c.entryId(), c.name()};
            }
        }
        return null;
    }

    /** 经刷怪蛋把生物换成物品再找章节。 */
    public static String[] findEntryForEntity(String entityId) {
        if (entityId == null || !isAvailable()) return null;
        try {
            ResourceLocation rl = ResourceLocation.tryParse(entityId);
            EntityType<?> type = rl == null ? null : BuiltInRegistries.ENTITY_TYPE.get(rl);
            // Entities without a spawn egg give null, because the search goes through an item
            // only.
            SpawnEggItem egg = type == null ? null : SpawnEggItem.byId(type);
            return egg == null ? null : findEntryFor(new ItemStack(egg));
        } catch (Exception e) {
            LeiReflect.degradeOnce("PatchouliCompat#findEntryForEntity", e.toString());
            return null;
        }
    }

    // ---- 关闭手册后回到原界面 ----

    /**
     * Whether the pending restore was started here. ScreenRestore is shared with
     * LeiAgeratumCompat, whose guide opens a few ticks after its command, so this tick must not
     * give up on a restore it did not start.
     */
    private static boolean ownRestore = false;
    /**
     * Set once a screen other than the saved one has been seen after arming; only then does a
     * return to no screen count as the book closing.
     */
    private static boolean guideSeen = false;
    private static int giveUpTicks = 0;
    /**
     * About two seconds at the normal client rate of 20 ticks per second.
     */
    private static final int GIVE_UP_TICKS = 40;

    /**
     * Reopens the saved screen once the book screen opened here has been closed; gives up when no
     * book screen appears in time. Same steps as {@link LeiAgeratumCompat#tick()}.
     */
    public static void tick() {
        // Restores armed by other code are left alone.
        if (!ownRestore) return;
        // Someone else cleared the restore, so ownership is dropped and the next tick returns at
        // once. This also ends ownership after the give-up branch below.
        if (!LeiGuiEvents.ScreenRestore.isRestoreOnClose()) {
            ownRestore = false;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        // Any other screen is taken as the book; wait until it closes.
        if (mc.screen != null && mc.screen != LeiGuiEvents.ScreenRestore.savedScreen()) {
            guideSeen = true;
            return;
        }
        // The saved screen is already showing again, so there is nothing to reopen. Ownership ends
        // on the next tick through the check above.
        if (mc.screen == LeiGuiEvents.ScreenRestore.savedScreen()) {
            LeiGuiEvents.ScreenRestore.setRestoreOnClose(false);
            return;
        }
        if (!guideSeen) {
            // No book after about 40 ticks: drop the restore so a later unrelated close does not
            // reopen the screen.
            if (--giveUpTicks > 0) return;
            LeiGuiEvents.ScreenRestore.setRestoreOnClose(false);
            return;
        }
        // Cleared before setScreen so the restore runs once only.
        LeiGuiEvents.ScreenRestore.setRestoreOnClose(false);
        // The book marks what was read and keeps new bookmarks: read them again.
        invalidateBooks();
        // Nothing is reopened if no screen was saved or the player has left the world in the
        // meantime.
        if (LeiGuiEvents.ScreenRestore.savedScreen() != null && mc.player != null) {
            mc.setScreen(LeiGuiEvents.ScreenRestore.savedScreen());
            LeiGuiEvents.ScreenRestore.restoreMouse(mc);
        }
    }
}
