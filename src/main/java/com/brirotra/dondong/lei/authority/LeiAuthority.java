/*
 * Holds one layer of tag and description patches keyed by anchor, plus dictionary definitions and
 * notes keyed by lei: strings. Every anchor passes through anchorKeyOf before it is used, so
 * lookups and writes agree on one key. A write copies only the map it edits and returns a new
 * instance with version + 1; some writes return this when nothing changes. Layers combine through
 * over (upper layer wins per tag) or withMetaImported (replays one layer's metadata through the
 * write methods). toJson writes the content in map insertion order, fingerprint hashes that text,
 * and parse rebuilds an instance, recording skipped entries in problems instead of throwing.
 */
package com.brirotra.dondong.lei.authority;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirotra.dondong.common.io.LeiJsonIo;
import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.data.JsonOpts;
import com.brirotra.dondong.lei.query.MetaValidation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * 不可变的权威层：存放三类内容，所有写入都返回新实例。
 * <ul>
 *   <li><b>元数据</b>（metadata）：按锚点给物品补的增量语义——加 {@code lei:} 标签、去标签、补描述。</li>
 *   <li><b>词典定义</b>：按 {@code lei:} 键存放的名称、成员与目标。</li>
 *   <li><b>词典注解</b>：按 {@code lei:} 键存放的注解文本。</li>
 * </ul>
 * 可序列化为 JSON（{@link #toJson}）并由 {@link #parse} 读回。
 */
public final class LeiAuthority {

	/** 存档格式版本。 */
	public static final int FORMAT_VERSION = 2;

	/**
	 * The write methods move a tag from one list to the other and drop a patch once add, remove
	 * and desc are all empty; parse keeps patches as read, even empty ones.
	 */
	public record MetaPatch(String anchor, List<String> add, List<String> remove, String desc) {
		public boolean isEmpty() {
			return add.isEmpty() && remove.isEmpty() && desc == null;
		}
	}

	/** 已回收的锚点种类；anchorKeyOf 对这些种类一律返回空串。 */
	private static final Set<String> DELETED_TYPES = Set.of("recipe", "gui");

	/**
	 * 归一/校验锚点：合法的带类型锚点原样通过；<b>裸 id</b> 补成 {@code item:}；
	 * <b>回收种类</b>（{@link #DELETED_TYPES}）与含非法字符的一律返回空串。
	 */
	public static String anchorKeyOf(String raw) {
		// A null input yields "", the value every caller treats as "no anchor".
		if (raw == null) return "";
		String s = raw.trim();
		// The whole trimmed string is checked first, so an uppercase letter or a space anywhere
		// rejects it: "Stone" yields "".
		if (!legalKey(s)) return "";
		int colon = s.indexOf(':');
		// A prefix that ItemRef accepts as a type keeps the anchor unchanged, but only if the part
		// after the colon is itself non-empty and legal; "x:" with a valid type x yields "".
		if (colon > 0 && ItemRef.isValidType(s.substring(0, colon))) {
			return legalKey(s.substring(colon + 1)) ? s : "";
		}
		// Only prefixes that ItemRef rejects reach this check, so a retired type is refused here
		// rather than wrapped as an item id.
		if (colon > 0 && DELETED_TYPES.contains(s.substring(0, colon))) return "";
		// Everything else gets item: in front: "stone" becomes "item:stone", and "foo:bar" with an
		// unknown, non-retired "foo" becomes "item:foo:bar".
		return "item:" + s;
	}

	/** 锚点合法字符：a–z 0–9 _ . / : -，且不能为空。 */
	private static boolean legalKey(String s) {
		if (s.isEmpty()) return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
				|| c == '_' || c == '.' || c == '/' || c == ':' || c == '-';
			if (!ok) return false;
		}
		return true;
	}

	/** 剥去 item: 前缀得裸 id（其它类型或非法锚点返回 ""）。 */
	public static String itemIdOf(String anchor) {
		// Example: "stone" normalises to "item:stone" and yields "stone"; an anchor of another
		// valid type yields "".
		String key = anchorKeyOf(anchor);
		return key.startsWith("item:") ? key.substring("item:".length()) : "";
	}
	/**
	 * names maps a language key to a display name; when read by parse, members and targets have
	 * been trimmed, stripped of a leading # and de-duplicated.
	 */
	public record DictDef(String lei, Map<String, String> names,
						  List<String> members, List<String> targets) {}

	/**
	 * Taken from the stored JSON, or the larger of both layers in over; toJson ignores it and
	 * always writes FORMAT_VERSION.
	 */
	private final int formatVersion;
	/**
	 * Edit counter: 0 for empty(), read from JSON by parse, and one higher on each write that
	 * builds a new instance; fingerprint uses it as a prefix.
	 */
	private final int version;
	/**
	 * Keyed by the normalised anchor, which equals the stored patch's own anchor; insertion order
	 * matters because toJson, and so fingerprint, walks it.
	 */
	private final Map<String, MetaPatch> meta;
	private final Map<String, DictDef> dictionaries;
	/** 词典注解，按 lei 键存放（{@link #dictNote}）。 */
	private final Map<String, String> dictNotes;
	/** 解析期问题：被跳过/不合规条目的说明——不进指纹。 */
	private final List<String> problems;

	/** {@link #fingerprint} 的缓存。 */
	private volatile String fingerprintCache;

	/**
	 * Maps are stored as given, and unchanged sections are shared between an old and a new
	 * instance, so a map passed here must not be edited afterwards.
	 */
	private LeiAuthority(int formatVersion, int version, Map<String, MetaPatch> meta,
						 Map<String, DictDef> dictionaries, Map<String, String> dictNotes,
						 List<String> problems) {
		this.formatVersion = formatVersion;
		this.version = version;
		this.meta = meta;
		this.dictionaries = dictionaries;
		this.dictNotes = dictNotes;
		this.problems = problems;
	}

	/**
	 * parse also returns this for null or blank input, with no problems recorded.
	 */
	public static LeiAuthority empty() {
		return new LeiAuthority(0, 0, new LinkedHashMap<>(),
			new LinkedHashMap<>(), new LinkedHashMap<>(), List.of());
	}

	public String dictNote(String lei) { return dictNotes.get(lei); }

	public Collection<Map.Entry<String, String>> dictNotes() { return dictNotes.entrySet(); }

	public int version() { return version; }
	public int formatVersion() { return formatVersion; }
	/**
	 * Versions and problems are ignored, so an instance holding only parse problems still counts
	 * as empty.
	 */
	public boolean isEmpty() { return meta.isEmpty() && dictionaries.isEmpty() && dictNotes.isEmpty(); }
	public List<String> problems() { return problems; }

	public Collection<MetaPatch> metaPatches() { return meta.values(); }

	public Collection<DictDef> dictionaryDefs() { return dictionaries.values(); }

	/**
	 * Lookups normalise first, so "stone" and "item:stone" find the same patch, and an illegal
	 * target becomes "", under which no write method stores a patch.
	 */
	public MetaPatch metaPatch(String target) { return meta.get(anchorKeyOf(target)); }

	public List<String> addedTagsOf(String target) {
		MetaPatch p = meta.get(anchorKeyOf(target));
		return p == null ? List.of() : p.add();
	}

	public List<String> removedTagsOf(String target) {
		MetaPatch p = meta.get(anchorKeyOf(target));
		return p == null ? List.of() : p.remove();
	}

	public String descOf(String target) {
		MetaPatch p = meta.get(anchorKeyOf(target));
		return p == null ? null : p.desc();
	}

	// —— 不变写入：无变化返回 this，否则返回 version+1 的新实例 —— //

	/**
	 * 给锚点的元数据添加标签 leiTag（须为合法的 {@code lei:} 标签）；若它在 remove 中则先移出。
	 */
	public LeiAuthority withTagAdded(String target, String leiTag) {
		return withTag(target, leiTag, true, false);
	}

	/** 去掉标签：从 add 中撤下，并记入 remove。 */
	public LeiAuthority withTagRemoved(String target, String leiTag) {
		return withTag(target, leiTag, false, false);
	}

	/**
	 * 撤销标签：若该标签不是本层添加的、且基础侧持有（baseHasIt），则记入 remove 压制；
	 * 否则只从 add 中撤下，不写 remove。
	 */
	public LeiAuthority withTagRemoved(String target, String leiTag, boolean baseHasIt) {
		if (target == null || target.isBlank() || leiTag == null
				|| !leiTag.startsWith("lei:") || !MetaValidation.isValidTagName(leiTag)) return this;
		// Example: a tag this layer added is only withdrawn from add, even if the base also has
		// it; a tag only the base has goes into remove to suppress it; a tag neither side has is
		// only withdrawn from add.
		boolean selfAdded = addedTagsOf(target).contains(leiTag);
		if (!selfAdded && baseHasIt) return withTag(target, leiTag, false, false); // 入 remove 压制
		return withTag(target, leiTag, false, true);                               // 只撤下 add
	}

	/** 设/清描述（null=清除）。无变化则返回 this。 */
	public LeiAuthority withDesc(String target, String desc) {
		String key = anchorKeyOf(target);
		// Rejects illegal anchors and the bare "item:" key, as withTag does.
		if (key.isEmpty() || "item:".equals(key)) return this;
		String text = desc == null ? null : desc.trim();
		MetaPatch old = meta.get(key);
		String oldDesc = old == null ? null : old.desc();
		// Trimmed text equal to the current text, or null over a null desc, changes nothing.
		if (Objects.equals(oldDesc, text)) return this;

		Map<String, MetaPatch> next = new LinkedHashMap<>(meta);
		List<String> add = old == null ? new ArrayList<>() : new ArrayList<>(old.add());
		List<String> remove = old == null ? new ArrayList<>() : new ArrayList<>(old.remove());
		// Clearing the description of a patch with no tags drops the anchor instead of storing an
		// empty patch.
		if (add.isEmpty() && remove.isEmpty() && text == null) next.remove(key);
		else next.put(key, new MetaPatch(key, add, remove, text));
		return new LeiAuthority(formatVersion, version + 1, next, dictionaries, dictNotes, problems);
	}

	/** <b>按锚点重置</b>：整条丢弃该锚点的元数据。 */
	public LeiAuthority withAnchorReset(String target) {
		String key = anchorKeyOf(target);
		// An anchor without a patch returns this, so a second reset builds no new instance.
		if (key.isEmpty() || !meta.containsKey(key)) return this;
		Map<String, MetaPatch> next = new LinkedHashMap<>(meta);
		next.remove(key);
		return new LeiAuthority(formatVersion, version + 1, next, dictionaries, dictNotes, problems);
	}

	/**
	 * 导入另一层的元数据：逐条按 {@link #withTagAdded}、{@link #withTagRemoved}、{@link #withDesc}
	 * 灌入当前层，而不是整段替换。词典定义与注解不导入。
	 */
	public LeiAuthority withMetaImported(LeiAuthority other) {
		// Returns this when the other layer has no metadata; its dictionaries and notes are
		// ignored either way.
		if (other == null || other.meta.isEmpty()) return this;
		LeiAuthority out = this;
		for (MetaPatch p : other.meta.values()) {
			// Each patch is replayed as adds, then removes, then desc; removes use the
			// two-argument withTagRemoved, so every imported removal lands in this layer's remove
			// list and takes the tag out of add.
			for (String t : p.add()) out = out.withTagAdded(p.anchor(), t);
			for (String t : p.remove()) out = out.withTagRemoved(p.anchor(), t);
			if (p.desc() != null) out = out.withDesc(p.anchor(), p.desc());
		}
		return out;
	}

	/**
	 * 标签写入的共用入口。
	 * <ul>
	 *   <li>{@code add=true}：移出 remove 并加入 add。</li>
	 *   <li>{@code cancelOnly=true}：只从 add 中撤下，不写 remove。</li>
	 *   <li>{@code cancelOnly=false}：从 add 中撤下并记入 remove。</li>
	 * </ul>
	 */
	private LeiAuthority withTag(String target, String leiTag, boolean add, boolean cancelOnly) {
		String key = anchorKeyOf(target);
		// The same guards as withDesc, plus a tag check, so an invalid call returns this without a
		// version bump.
		if (key.isEmpty() || "item:".equals(key)) return this;
		if (leiTag == null || !leiTag.startsWith("lei:") || !MetaValidation.isValidTagName(leiTag)) return this;

		Map<String, MetaPatch> next = new LinkedHashMap<>(meta);
		MetaPatch old = next.get(key);
		List<String> addList = old == null ? new ArrayList<>() : new ArrayList<>(old.add());
		List<String> removeList = old == null ? new ArrayList<>() : new ArrayList<>(old.remove());
		String desc = old == null ? null : old.desc();

		if (add) {
			// Adding first lifts any earlier suppression, so after this branch the tag is in add
			// and not in remove.
			removeList.remove(leiTag);
			if (!addList.contains(leiTag)) addList.add(leiTag);
		} else {
			addList.remove(leiTag);
			// With cancelOnly the tag only leaves add; a base-side copy of the tag is not
			// suppressed.
			if (!cancelOnly && !removeList.contains(leiTag)) {
				removeList.add(leiTag);
			}
		}

		// A patch left with no tags and no desc is removed from the map rather than kept empty.
		if (addList.isEmpty() && removeList.isEmpty() && desc == null) {
			next.remove(key);
		} else {
			next.put(key, new MetaPatch(key, addList, removeList, desc));
		}
		return new LeiAuthority(formatVersion, version + 1, next, dictionaries, dictNotes, problems);
	}

	/**
	 * 写入一个词典定义。同 lei 已存在时与 {@link #over} 同语义合并：members/targets 取并集、
	 * name 按语种 put 合并。
	 */
	public LeiAuthority withDictionary(DictDef def) {
		// Only the lei key is checked; names, members and targets are stored as given.
		if (def == null || def.lei() == null || !def.lei().startsWith("lei:")) return this;
		Map<String, DictDef> next = new LinkedHashMap<>(dictionaries);
		DictDef old = next.get(def.lei());
		// Merge example: old members [a, b] and new [b, c] give [a, b, c]; a name under the same
		// language key takes the new value.
		if (old != null) {
			Map<String, String> names = new LinkedHashMap<>(old.names());
			names.putAll(def.names());
			List<String> members = union(old.members(), def.members());
			List<String> targets = union(old.targets(), def.targets());
			next.put(def.lei(), new DictDef(def.lei(), names, members, targets));
		} else {
			next.put(def.lei(), def);
		}
		return new LeiAuthority(formatVersion, version + 1, meta, next, dictNotes, problems);
	}

	/** 设/清词典注解（空=清除）。无变化则返回 this。 */
	public LeiAuthority withDictNote(String lei, String note) {
		if (lei == null || !lei.startsWith("lei:")) return this;
		// Null or whitespace-only text counts as a clear, compared against null, so clearing an
		// absent note returns this.
		String text = note == null ? "" : note.trim();
		if (Objects.equals(dictNote(lei), text.isEmpty() ? null : text)) return this;
		Map<String, String> next = new LinkedHashMap<>(dictNotes);
		if (text.isEmpty()) next.remove(lei);
		else next.put(lei, text);
		return new LeiAuthority(formatVersion, version + 1, meta, dictionaries, next, problems);
	}

	/**
	 * 清除该 lei 的整块数据：词典定义、词典注解，以及所有元数据 add/remove 中的该标签。
	 */
	public LeiAuthority withDictReset(String lei) {
		if (lei == null || !lei.startsWith("lei:")) return this;
		// Starts true when a definition or note exists, then also turns true if any patch loses
		// the tag.
		boolean changed = dictNotes.containsKey(lei) || dictionaries.containsKey(lei);
		Map<String, MetaPatch> nextMeta = new LinkedHashMap<>();
		for (MetaPatch p : meta.values()) {
			List<String> add = new ArrayList<>(p.add());
			List<String> rem = new ArrayList<>(p.remove());
			if (add.remove(lei)) changed = true;
			if (rem.remove(lei)) changed = true;
			// Patches that only held this tag disappear, matching how the other writes drop empty
			// patches.
			if (add.isEmpty() && rem.isEmpty() && p.desc() == null) continue;
			nextMeta.put(p.anchor(), new MetaPatch(p.anchor(), add, rem, p.desc()));
		}
		// The rebuilt metadata is discarded when nothing changed, so a reset of an unknown lei
		// returns this.
		if (!changed) return this;
		Map<String, DictDef> nextDicts = new LinkedHashMap<>(dictionaries);
		nextDicts.remove(lei);
		Map<String, String> notes = new LinkedHashMap<>(dictNotes);
		notes.remove(lei);
		return new LeiAuthority(formatVersion, version + 1, nextMeta, nextDicts, notes, problems);
	}

	/** 并集保序去重。 */
	private static List<String> union(List<String> a, List<String> b) {
		// Keeps a's order and appends unseen items of b: [a, b] with [b, c] gives [a, b, c].
		List<String> out = new ArrayList<>(a);
		for (String s : b) if (!out.contains(s)) out.add(s);
		return out;
	}

	/**
	 * 叠加在 lower 之上（本实例优先）：元数据按锚点合并，本层对某标签的 remove/add 覆盖下层对同一标签的意图，
	 * 本层 desc 非空则覆盖；词典定义按 {@link #withDictionary} 同语义合并；注解本层覆盖；problems 拼接。
	 * 版本取两者较大者 +1。
	 */
	public LeiAuthority over(LeiAuthority lower) {
		// When one side is empty the other instance is returned as it is, without a version bump;
		// because isEmpty ignores problems, the empty side's problems are not carried over.
		if (lower == null || lower.isEmpty()) return this;
		if (isEmpty()) return lower;
		// Starts from the lower layer's patches, and each upper patch is folded into the one for
		// its anchor.
		Map<String, MetaPatch> mergedMeta = new LinkedHashMap<>(lower.meta);
		for (MetaPatch p : this.meta.values()) {
			MetaPatch base = mergedMeta.get(p.anchor());
			List<String> add = base == null ? new ArrayList<>() : new ArrayList<>(base.add());
			List<String> rem = base == null ? new ArrayList<>() : new ArrayList<>(base.remove());
			String desc = base == null ? null : base.desc();
			// 本层的删除意图覆盖下层对该标签的添加意图
			for (String t : p.remove()) {
				add.remove(t);
				if (!rem.contains(t)) rem.add(t);
			}
			for (String t : p.add()) {
				rem.remove(t);
				if (!add.contains(t)) add.add(t);
			}
			// A null upper desc keeps the lower desc; it cannot clear it.
			if (p.desc() != null) desc = p.desc();
			if (add.isEmpty() && rem.isEmpty() && desc == null) {
				mergedMeta.remove(p.anchor());
			} else {
				mergedMeta.put(p.anchor(), new MetaPatch(p.anchor(), add, rem, desc));
			}
		}
		// Same merge rule as withDictionary, applied with the upper definition as the newer one.
		Map<String, DictDef> dicts = new LinkedHashMap<>(lower.dictionaries);
		for (DictDef d : this.dictionaries.values()) {
			DictDef old = dicts.get(d.lei());
			if (old == null) {
				dicts.put(d.lei(), d);
				continue;
			}
			Map<String, String> names = new LinkedHashMap<>(old.names());
			names.putAll(d.names());
			dicts.put(d.lei(), new DictDef(d.lei(), names,
				union(old.members(), d.members()), union(old.targets(), d.targets())));
		}
		// Upper notes replace lower notes with the same lei key; lower-only notes are kept.
		Map<String, String> notes = new LinkedHashMap<>(lower.dictNotes);
		notes.putAll(this.dictNotes);
		List<String> mergedProblems = new ArrayList<>(lower.problems);
		mergedProblems.addAll(this.problems);
		// Example: versions 3 and 5 give a merged version of 6.
		return new LeiAuthority(Math.max(formatVersion, lower.formatVersion),
			Math.max(version, lower.version) + 1, mergedMeta, dicts, notes, mergedProblems);
	}

	/**
	 * 内容指纹：{@link #toJson} 的 SHA-256，带版本前缀；按实例缓存。
	 */
	public String fingerprint() {
		// Computed lazily; concurrent first calls may each hash, and the volatile write publishes
		// the result. Since toJson follows insertion order, equal content built in a different
		// order gives a different fingerprint.
		String c = fingerprintCache;
		if (c != null) return c;
		c = "v" + version + ":" + sha256(toJson());
		fingerprintCache = c;
		return c;
	}

	private static String sha256(String s) {
		try {
			byte[] h = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(h.length * 2);
			// Each byte is split into its high and low nibble, giving 64 lowercase hex characters
			// for the 32-byte digest.
			for (byte b : h) sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			org.slf4j.LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", e.toString());
			return Long.toHexString(s.hashCode() ^ ((long) s.hashCode() << 32)); // 不达（JVM 必带）
		}
	}

	// —— 序列化（写）—— //

	public String toJson() {
		JsonObject root = new JsonObject();
		root.addProperty("formatVersion", FORMAT_VERSION);
		root.addProperty("version", version);

		JsonArray metaArr = new JsonArray();
		for (MetaPatch p : meta.values()) {
			JsonObject o = new JsonObject();
			o.addProperty("anchor", p.anchor());
			o.add("add", toArray(p.add()));
			o.add("remove", toArray(p.remove()));
			// add and remove are written even when empty, while a null desc is omitted; parse
			// reads a missing desc back as null.
			if (p.desc() != null) o.addProperty("desc", p.desc());
			metaArr.add(o);
		}
		root.add("metadata", metaArr);

		JsonArray dictArr = new JsonArray();
		for (DictDef d : dictionaries.values()) {
			JsonObject o = new JsonObject();
			o.addProperty("lei", d.lei());
			JsonObject names = new JsonObject();
			// Each language key becomes a property of the name object, the shape parseDicts reads.
			d.names().forEach(names::addProperty);
			o.add("name", names);
			o.add("members", toArray(d.members()));
			o.add("targets", toArray(d.targets()));
			dictArr.add(o);
		}
		root.add("dictionaries", dictArr);

		JsonObject noteObj = new JsonObject();
		dictNotes.forEach(noteObj::addProperty);
		root.add("dictNotes", noteObj);

		return LeiJsonIo.GSON.toJson(root);
	}

	/** 仅输出 formatVersion 与元数据段。 */
	public String metadataJson() {
		// Same metadata shape as toJson, without version, dictionaries or notes; parse reads this
		// text back as version 0 with no dictionaries.
		JsonObject root = new JsonObject();
		root.addProperty("formatVersion", FORMAT_VERSION);
		JsonArray arr = new JsonArray();
		for (MetaPatch p : meta.values()) {
			JsonObject o = new JsonObject();
			o.addProperty("anchor", p.anchor());
			o.add("add", toArray(p.add()));
			o.add("remove", toArray(p.remove()));
			if (p.desc() != null) o.addProperty("desc", p.desc());
			arr.add(o);
		}
		root.add("metadata", arr);
		return LeiJsonIo.GSON.toJson(root);
	}

	// —— 反序列化：缺失字段取缺省 —— //

	public static LeiAuthority parse(String json) {
		Map<String, MetaPatch> meta = new LinkedHashMap<>();
		Map<String, DictDef> dicts = new LinkedHashMap<>();
		Map<String, String> notes = new LinkedHashMap<>();
		List<String> problems = new ArrayList<>();
		int version = 0, formatVersion = 0;
		// Blank input returns empty() before any problem list is attached.
		if (json == null || json.isBlank()) return empty();
		com.google.gson.JsonObject root;
		try {
			com.google.gson.JsonElement e = JsonParser.parseString(json);
			// A valid JSON value that is not an object gives an instance holding only this
			// problem.
			if (!e.isJsonObject()) {
				problems.add("权威声明顶层不是对象");
				return new LeiAuthority(0, 0, meta, dicts, notes, problems);
			}
			root = e.getAsJsonObject();
		} catch (RuntimeException ex) {
			org.slf4j.LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ex.toString());
			problems.add("权威声明 JSON 语法错误: " + ex.getMessage());
			return new LeiAuthority(0, 0, meta, dicts, notes, problems);
		}
		// A missing or non-numeric field leaves the value at 0 and the rest of the parse
		// continues.
		try { formatVersion = root.has("formatVersion") ? root.get("formatVersion").getAsInt() : 0; } catch (RuntimeException ignored) { org.slf4j.LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString()); }
		try { version = root.has("version") ? root.get("version").getAsInt() : 0; } catch (RuntimeException ignored) { org.slf4j.LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString()); }

		// 锚点经 anchorKeyOf 收口：非法或已回收种类的条目跳过并记入 problems。
		JsonElement metaEl = root.get("metadata");
		if (metaEl != null && metaEl.isJsonArray()) {
			int i = 0;
			for (JsonElement el : metaEl.getAsJsonArray()) {
				// i counts every element, including skipped non-objects, so the number in a
				// problem message is the 1-based position in the array.
				i++;
				if (!el.isJsonObject()) continue;
				JsonObject o = el.getAsJsonObject();
				String anchor = anchorKeyOf(JsonOpts.optString(o, "anchor"));
				if (anchor.isEmpty() || "item:".equals(anchor)) {
					problems.add("第 " + i + " 条元数据声明缺少 anchor，已跳过");
					continue;
				}
				// A primitive desc is taken as its string form, numbers included, without
				// trimming.
				String desc = o.has("desc") && o.get("desc").isJsonPrimitive() ? o.get("desc").getAsString() : null;
				// A later entry with the same anchor replaces an earlier one, and tags failing
				// MetaValidation are dropped with a problem each.
				meta.put(anchor, new MetaPatch(anchor,
					legalTags(stringList(o.get("add")), problems), legalTags(stringList(o.get("remove")), problems), desc));
			}
		}
		// 旧形态 items 声明：若该锚点已有 metadata 则跳过，否则迁入 MetaPatch。
		JsonElement itemsEl = root.get("items");
		if (itemsEl != null && itemsEl.isJsonArray()) {
			int i = 0;
			for (JsonElement el : itemsEl.getAsJsonArray()) {
				i++;
				if (!el.isJsonObject()) continue;
				JsonObject o = el.getAsJsonObject();
				String item = JsonOpts.optString(o, "target");
				// The legacy form names the item under target, falling back to id.
				if (item.isEmpty()) item = JsonOpts.optString(o, "id");
				String anchor = anchorKeyOf(item);
				if (item.isEmpty() || anchor.isEmpty() || "item:".equals(anchor)) {
					problems.add("第 " + i + " 条物品声明缺少 target，已跳过");
					continue;
				}
				// Also skips a repeated anchor within items, so the first legacy entry wins there,
				// while metadata entries win over all of them.
				if (meta.containsKey(anchor)) continue; // metadata 已有该锚点
				meta.put(anchor, new MetaPatch(anchor,
					legalTags(stringList(o.get("add")), problems), legalTags(stringList(o.get("remove")), problems), null));
			}
		}

		parseDicts(root.get("dictionaries"), dicts, problems);
		JsonElement notesEl = root.get("dictNotes");
		if (notesEl != null && notesEl.isJsonObject()) {
			for (Map.Entry<String, JsonElement> n : notesEl.getAsJsonObject().entrySet()) {
				// Only lei: keys with primitive values are kept, and notes that trim to empty are
				// dropped, matching withDictNote.
				if (n.getKey().startsWith("lei:") && n.getValue().isJsonPrimitive()) {
					String text = n.getValue().getAsString().trim();
					if (!text.isEmpty()) notes.put(n.getKey(), text);
				}
			}
		}
		return new LeiAuthority(formatVersion, version, meta, dicts, notes, problems);
	}

	private static void parseDicts(JsonElement dictEl, Map<String, DictDef> dicts, List<String> problems) {
		if (dictEl == null || !dictEl.isJsonArray()) return;
		int i = 0;
		for (JsonElement el : dictEl.getAsJsonArray()) {
			i++;
			if (!el.isJsonObject()) continue;
			JsonObject o = el.getAsJsonObject();
			String lei = JsonOpts.optString(o, "lei");
			// Entries without a lei: key are skipped and reported; members and targets are not
			// checked for legal tag names.
			if (lei.isEmpty() || !lei.startsWith("lei:")) {
				problems.add("第 " + i + " 条词典声明缺少合法的 lei，已跳过");
				continue;
			}
			Map<String, String> names = new LinkedHashMap<>();
			JsonElement namesEl = o.get("name");
			if (namesEl != null && namesEl.isJsonObject()) {
				for (Map.Entry<String, JsonElement> n : namesEl.getAsJsonObject().entrySet()) {
					// Non-primitive name values are skipped silently.
					if (n.getValue().isJsonPrimitive()) names.put(n.getKey(), n.getValue().getAsString());
				}
			}
			// A repeated lei replaces the earlier definition instead of merging as withDictionary
			// does.
			dicts.put(lei, new DictDef(lei, names,
				stringList(o.get("members")), stringList(o.get("targets"))));
		}
	}

	/** 只收 {@link MetaValidation#isValidTagName} 认可的标签；其余跳过并记入 problems。 */
	private static List<String> legalTags(List<String> raw, List<String> problems) {
		List<String> out = new ArrayList<>();
		for (String t : raw) {
			// Each rejected tag adds its own problem, so one bad entry can add several messages.
			if (MetaValidation.isValidTagName(t)) out.add(t);
			else problems.add("标签不合规（lei: 后必须是保留种类段），已跳过：" + t);
		}
		return out;
	}

	/** 读字符串数组：跳过非原始值，去空白与 # 前缀，丢弃空串并去重。 */
	private static List<String> stringList(JsonElement el) {
		List<String> out = new ArrayList<>();
		if (el == null || !el.isJsonArray()) return out;
		for (JsonElement e : el.getAsJsonArray()) {
			if (!e.isJsonPrimitive()) continue;
			// Example: [" #lei:a", "lei:a", "", 3] gives ["lei:a", "3"], since the # is stripped,
			// the duplicate and the empty string are dropped, and the number is primitive.
			String s = e.getAsString().trim();
			if (s.startsWith("#")) s = s.substring(1);
			if (!s.isEmpty() && !out.contains(s)) out.add(s);
		}
		return out;
	}

	private static JsonArray toArray(List<String> list) {
		JsonArray a = new JsonArray();
		// Elements are written in list order, which keeps toJson output, and so the fingerprint,
		// stable for an unchanged instance.
		list.forEach(a::add);
		return a;
	}

	public static final String SUMMARY_KEY = "gui.lazy_enough_items.lei.cmd.authority_summary";

	/** 摘要可译参数：版本、元数据条数、词典定义条数。 */
	public Object[] summaryArgs() {
		// Arguments are in the order version, metadata count, dictionary count, matching summary
		// below.
		return new Object[]{ version, meta.size(), dictionaries.size() };
	}

	/** 一行中文摘要。 */
	public String summary() {
		// Counts anchors and definitions only; notes and problems are not included.
		return "权威声明 v" + version + "：" + meta.size() + " 条锚点元数据"
			+ " / " + dictionaries.size() + " 条词典定义";
	}
}
