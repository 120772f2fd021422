/*
 * Keeps world backups under one root: each snapshot is a directory under snapshots whose
 * manifest.json maps relative paths to entries pointing either at shared content-addressed objects
 * or at copies under full or a full generation directory. Rename, delete, backup, replace and
 * restore all run through locked, which serializes them per root inside the process and across
 * processes with a file lock, and sets per-thread caches used by checkLinks and hash. Backup
 * verifies every copy and writes the manifest last; delete and replace change records first and
 * then sweep objects no remaining manifest references. Restore rebuilds the world in a staging
 * sibling and passes it to RestoreTransactions.install.
 */
package lemon.backup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class SnapshotStore {

	/**
	 * hash is the lowercase SHA-256 hex from hash(), size is in bytes, modified is in nanoseconds,
	 * and source is one of "object:<hash>", "full:<path>" or "full@<generation>:<path>", the three
	 * forms restoreLocked accepts.
	 */
	public record Entry(String hash, long size, long modified, String source) {}

	/**
	 * logicalBytes sums every entry's size while writtenBytes counts only bytes newly copied, so
	 * two identical 10-byte files backed up incrementally into an empty store give 20 and 10.
	 */
	public record Snapshot(String id, String world, String label, String mode, long created, long logicalBytes,
			long writtenBytes, Map<String, Entry> files, JsonArray players) {}

	/**
	 * cleanupPending is set when some removal failed or an unreadable manifest stopped the object
	 * sweep, so leftover data may remain on disk.
	 */
	public record DeleteResult(int count, long reclaimedBytes, boolean cleanupPending) {}

	public record ReplaceResult(Snapshot snapshot, long reclaimedBytes, boolean cleanupPending) {}

	/**
	 * Lets the lambdas passed to locked throw IOException directly.
	 */
	@FunctionalInterface
	private interface IoAction<T> {
		T run() throws IOException;
	}

	/**
	 * 64 MiB, that is 67,108,864 bytes, applied by atomicJson only to files named manifest.json.
	 */
	static final int MAX_MANIFEST_BYTES = 64 * 1024 * 1024;
	/**
	 * Also used to compare snapshots by their serialized text in replaceLocked and restoreLocked,
	 * so equal records must serialize identically.
	 */
	static final Gson JSON = new GsonBuilder().serializeNulls().setPrettyPrinting().create();
	private static final Pattern HASH = SnapshotManifestCodec.HASH;
	private static final Pattern FULL_GENERATION = SnapshotManifestCodec.FULL_GENERATION;
	/**
	 * Directories already proven not to be links during the current locked call; when unset,
	 * checkLinks re-checks every ancestor.
	 */
	private static final ThreadLocal<Set<Path>> CHECKED_ANCESTORS = new ThreadLocal<>();
	/**
	 * A 1 MiB read buffer reused by hash within one locked call instead of allocating one per
	 * file.
	 */
	private static final ThreadLocal<byte[]> HASH_BUFFER = new ThreadLocal<>();
	/**
	 * One mutex per normalized root, shared by every instance opened on the same root; entries are
	 * never removed.
	 */
	private static final ConcurrentMap<Path, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

	private final Path root;

	/**
	 * Runs action while holding both the in-process mutex and an OS file lock on .store.lock, with
	 * fresh ancestor and buffer caches.
	 */
	private <T> T locked(IoAction<T> action) throws IOException {
		ReentrantLock mutex = LOCKS.computeIfAbsent(root, p -> new ReentrantLock());
		// A nested call on the same root from inside an action fails here instead of reaching the
		// second channel.lock, which within one JVM would throw OverlappingFileLockException.
		if (mutex.isHeldByCurrentThread())
			throw new IOException("Backup operation already in progress");
		mutex.lock();
		// Previous values are saved because a thread may already be inside locked for a different
		// root; the finally block puts them back.
		Set<Path> previousAncestors = CHECKED_ANCESTORS.get();
		byte[] previousBuffer = HASH_BUFFER.get();
		try {
			CHECKED_ANCESTORS.set(new HashSet<>());
			HASH_BUFFER.set(previousBuffer == null ? new byte[1024 * 1024] : previousBuffer);
			// The root and its four fixed folders are checked before createDirectories so nothing
			// is created through a link.
			checkLinks(root);
			for (String folder : List.of("snapshots", "objects", "staging", "trash"))
				checkLinks(root.resolve(folder));
			Files.createDirectories(root);
			Path lock = root.resolve(".store.lock");
			if (linked(lock))
				throw new IOException("Invalid backup lock");
			// The FileLock excludes other processes; it is released when the try closes, before
			// the mutex unlocks.
			try (FileChannel channel = FileChannel.open(lock,
					StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock held = channel.lock()) {
				return action.run();
			}
		} finally {
			if (previousAncestors == null)
				CHECKED_ANCESTORS.remove();
			else
				CHECKED_ANCESTORS.set(previousAncestors);
			if (previousBuffer == null)
				HASH_BUFFER.remove();
			else
				HASH_BUFFER.set(previousBuffer);
			mutex.unlock();
		}
	}

	/**
	 * Rebuilt by each list call with one message per snapshot directory whose manifest exists but
	 * could not be read or validated.
	 */
	public final List<String> catalogWarnings = new ArrayList<>();

	public SnapshotStore(Path root) {
		// Normalizing here keeps LOCKS keys and the startsWith overlap checks consistent for equal
		// roots.
		this.root = root.toAbsolutePath().normalize();
	}
	public Path root() { return root; }

	/**
	 * Resolves relative under root through the codec, then rejects it if the path or any ancestor
	 * is a link or special file.
	 */
	static Path safe(Path root, String relative) throws IOException {
		Path path = relativePath(root, relative);
		checkLinks(path);
		return path;
	}

	private static Path relativePath(Path root, String relative) throws IOException {
		return SnapshotManifestCodec.relativePath(root, relative);
	}

	/**
	 * Walks from path up toward the filesystem root, rejecting symlinks and special files; missing
	 * paths have null attributes and pass. The leaf is always checked, but the walk stops at the
	 * first ancestor already cached, so checking objects/3f/<hash> after objects/3f was cached
	 * reads only the leaf. Only non-leaf directories are cached.
	 */
	static void checkLinks(Path path) throws IOException {
		Set<Path> checked = CHECKED_ANCESTORS.get();
		Path at = path.toAbsolutePath().normalize();
		for (boolean leaf = true; at != null && (leaf || checked == null || !checked.contains(at));
				leaf = false, at = at.getParent()) {
			BasicFileAttributes attrs = attributes(at);
			if (attrs != null && (attrs.isSymbolicLink() || attrs.isOther()))
				throw new IOException("Linked backup path is not supported: " + at);
			if (!leaf && checked != null && attrs != null && attrs.isDirectory())
				checked.add(at);
		}
	}

	/**
	 * NOFOLLOW_LINKS makes a symlink report itself rather than its target; a missing path yields
	 * null instead of an exception.
	 */
	private static BasicFileAttributes attributes(Path path) throws IOException {
		try {
			return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
		} catch (NoSuchFileException missing) {
			return null;
		}
	}

	static boolean linked(Path path) throws IOException {
		BasicFileAttributes attrs = attributes(path);
		return attrs != null && (attrs.isSymbolicLink() || attrs.isOther());
	}

	/**
	 * Streams the file through SHA-256 and returns lowercase hex; outside locked a fresh buffer is
	 * allocated per call.
	 */
	static String hash(Path p) throws IOException {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			try (InputStream in = Files.newInputStream(p)) {
				byte[] buf = HASH_BUFFER.get();
				if (buf == null)
					buf = new byte[1024 * 1024];
				int n;
				while ((n = in.read(buf)) != -1)
					md.update(buf, 0, n);
			}
			return HexFormat.of().formatHex(md.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Picks the manifest byte cap by file name; every other file is limited only by the array
	 * size.
	 */
	static void atomicJson(Path p, Object value) throws IOException {
		atomicJson(p, value, p.getFileName().toString().equals("manifest.json")
				? MAX_MANIFEST_BYTES : Integer.MAX_VALUE);
	}

	/**
	 * The size check runs before any disk change, so an oversized value leaves the old file
	 * intact; a negative limit always fails. Bytes go to a uniquely named sibling, are forced to
	 * disk, then atomically renamed over p. After a successful move the temporary no longer
	 * exists, so the finally block only removes it when writing or moving failed.
	 */
	static void atomicJson(Path p, Object value, int limit) throws IOException {
		byte[] bytes = JSON.toJson(value).getBytes(StandardCharsets.UTF_8);
		if (limit < 0 || bytes.length > limit)
			throw new IOException("Backup JSON exceeds its byte limit; previous record was not replaced");
		Files.createDirectories(p.getParent());
		Path tmp = p.resolveSibling(p.getFileName() + ".tmp-" + UUID.randomUUID());
		try {
			Files.write(tmp, bytes);
			try (FileChannel channel = FileChannel.open(tmp, StandardOpenOption.WRITE)) {
				channel.force(true);
			}
			Files.move(tmp, p, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(tmp);
		}
	}

	/**
	 * Runs without locked. Subdirectories without manifest.json are skipped silently, such as a
	 * backup still being written; other failures become warnings. A record is kept only if its
	 * directory name equals its id and its world matches.
	 */
	public List<Snapshot> list(String world) throws IOException {
		catalogWarnings.clear();
		checkLinks(root.resolve("snapshots"));
		if (!Files.isDirectory(root.resolve("snapshots")))
			return List.of();
		List<Snapshot> all = new ArrayList<>();
		try (Stream<Path> dirs = Files.list(root.resolve("snapshots"))) {
			for (Path dir : dirs.toList()) {
				Path manifest = dir.resolve("manifest.json");
				try {
					if (linked(dir))
						throw new IOException("Linked backup directory");
					Snapshot sn = readManifest(manifest);
					validate(sn);
					if (dir.getFileName().toString().equals(sn.id()) && sn.world().equals(world))
						all.add(sn);
				} catch (NoSuchFileException ignored) {
				} catch (Exception e) {
					catalogWarnings.add("损坏的备份记录：" + dir.getFileName());
				}
			}
		}
		// Newest first, so created 200 comes before created 100; equal times fall back to
		// ascending id.
		all.sort(Comparator.comparingLong(Snapshot::created).reversed().thenComparing(Snapshot::id));
		return all;
	}

	private static Snapshot readManifest(Path path) throws IOException {
		return SnapshotManifestCodec.readManifest(path);
	}

	private void validate(Snapshot sn) throws IOException {
		SnapshotManifestCodec.validate(root, sn);
	}

	static boolean validSource(String hash, String relative, String source) {
		return SnapshotManifestCodec.validSource(hash, relative, source);
	}

	/**
	 * Objects live in a bucket named by the first two hash characters, so a hash starting with 3f
	 * maps to objects/3f/<hash>; the pattern check runs before the path is built.
	 */
	private Path object(String hash) throws IOException {
		if (!HASH.matcher(hash).matches())
			throw new IOException("Invalid object hash");
		return safe(root, "objects/" + hash.substring(0, 2) + "/" + hash);
	}

	/**
	 * Accepts the directory only if it is not a link, is a real directory and its real path lies
	 * inside the real root; the manifest's id and world must then match the arguments.
	 */
	private Snapshot load(String world, String id) throws IOException {
		Path dir = safe(root.resolve("snapshots"), id);
		if (linked(dir) || !Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)
				|| !dir.toRealPath().startsWith(root.toRealPath()))
			throw new IOException("Invalid snapshot directory");
		Snapshot sn = readManifest(safe(dir, "manifest.json"));
		validate(sn);
		if (!sn.id().equals(id) || !sn.world().equals(world))
			throw new IOException("Backup does not belong to this world");
		return sn;
	}

	public Snapshot rename(String world, String id, String name) throws IOException {
		return locked(() -> renameLocked(world, id, name));
	}

	/**
	 * After stripping, the name must be 1 to 64 UTF-16 chars with no control characters; only the
	 * label changes and the manifest is rewritten atomically.
	 */
	private Snapshot renameLocked(String world, String id, String name) throws IOException {
		name = name.strip();
		if (name.isEmpty() || name.length() > 64 || name.codePoints().anyMatch(Character::isISOControl))
			throw new IOException("备份名称需为1到64个字符，不能含控制字符");
		Snapshot sn = load(world, id);
		Snapshot renamed = new Snapshot(sn.id(), sn.world(), name, sn.mode(), sn.created(),
				sn.logicalBytes(), sn.writtenBytes(), sn.files(), sn.players());
		atomicJson(safe(root.resolve("snapshots"), id).resolve("manifest.json"), renamed);
		return renamed;
	}

	public DeleteResult delete(String world, Collection<String> ids, Consumer<String> progress) throws IOException {
		return locked(() -> deleteLocked(world, ids, progress));
	}

	private DeleteResult deleteLocked(String world, Collection<String> ids, Consumer<String> progress)
			throws IOException {
		// Duplicates collapse while keeping order, and an empty selection fails before any change.
		Set<String> selected = new LinkedHashSet<>(ids);
		if (selected.isEmpty())
			throw new IOException("未选择备份");
		// Every id is loaded first, so one bad id fails the call before any snapshot is moved.
		for (String id : selected)
			load(world, id);
		// All selected snapshots move into one fresh trash directory; if a move fails, those
		// already moved are moved back and rollback errors are attached as suppressed exceptions.
		Path trash = root.resolve("trash").resolve(UUID.randomUUID().toString());
		Files.createDirectories(trash);
		List<String> moved = new ArrayList<>();
		try {
			for (String id : selected) {
				Files.move(safe(root.resolve("snapshots"), id), trash.resolve(id), StandardCopyOption.ATOMIC_MOVE);
				moved.add(id);
			}
		} catch (IOException failure) {
			for (String id : moved) {
				try {
					Files.move(trash.resolve(id), safe(root.resolve("snapshots"), id),
							StandardCopyOption.ATOMIC_MOVE);
				} catch (IOException rollback) {
					failure.addSuppressed(rollback);
				}
			}
			throw failure;
		}
		// From here the records are already gone, so size counting or deletion errors only mark
		// cleanup as pending instead of failing the call.
		long reclaimed = 0L;
		boolean pending = false;
		try {
			try (Stream<Path> walk = Files.walk(trash)) {
				for (Path file : walk.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).toList())
					reclaimed += Files.size(file);
			}
			deleteTree(trash);
		} catch (IOException e) {
			pending = true;
		}
		return collectGarbage(selected.size(), reclaimed, pending, progress);
	}

	/**
	 * Mark phase gathers hashes referenced by object sources in every remaining manifest; a
	 * manifest that exists but cannot be read or validated disables the sweep, because its
	 * references are unknown.
	 */
	private DeleteResult collectGarbage(int count, long reclaimed, boolean pending, Consumer<String> progress)
			throws IOException {
		Set<String> used = new HashSet<>();
		boolean safeGc = true;
		try (Stream<Path> dirs = Files.list(root.resolve("snapshots"))) {
			for (Path dir : dirs.toList()) {
				Path manifest = dir.resolve("manifest.json");
				try {
					if (linked(dir))
						throw new IOException("Linked snapshot");
					Snapshot sn = readManifest(manifest);
					validate(sn);
					if (!dir.getFileName().toString().equals(sn.id()))
						throw new IOException("Snapshot id mismatch");
					for (Entry entry : sn.files().values())
						if (entry.source().startsWith("object:"))
							used.add(entry.hash());
				} catch (NoSuchFileException ignored) {
				} catch (Exception invalid) {
					safeGc = false;
				}
			}
		}
		Path objects = root.resolve("objects");
		// Sweep deletes only files whose name matches the hash pattern, that sit at their own
		// bucket path and are unreferenced; any I/O error stops the sweep and marks it pending.
		if (safeGc && Files.isDirectory(objects)) {
			try (Stream<Path> walk = Files.walk(objects)) {
				for (Path file : walk.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).toList()) {
					String hash = file.getFileName().toString();
					if (!HASH.matcher(hash).matches() || !file.equals(object(hash)) || used.contains(hash))
						continue;
					progress.accept("清理未使用的备份数据…");
					long bytes = Files.size(file);
					Files.delete(file);
					reclaimed += bytes;
				}
			} catch (IOException e) {
				pending = true;
			}
		}
		boolean cleanupPending = pending || !safeGc;
		return new DeleteResult(count, reclaimed, cleanupPending);
	}

	public Snapshot backup(Path world, boolean full, String label, JsonArray players, Consumer<String> progress)
			throws IOException {
		return locked(() -> backupLocked(world, full, label, players, progress));
	}

	/**
	 * The id is the current millisecond time plus eight characters of a random UUID, and the
	 * snapshot is built directly in its final directory.
	 */
	private Snapshot backupLocked(Path world, boolean full, String label, JsonArray players,
			Consumer<String> progress) throws IOException {
		world = world.toAbsolutePath().normalize();
		String id = System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8);
		Path dir = root.resolve("snapshots").resolve(id);
		try {
			return backupAt(world, full, label, players, progress, id, dir);
		} catch (IOException | RuntimeException failure) {
			// An unpublished snapshot is never listed or collected, so its copies are removed here.
			try { deleteTree(dir); } catch (IOException ignored) {}
			throw failure;
		}
	}

	/**
	 * Shared by backup, which writes into the snapshot directory, and replace, which writes into a
	 * staging directory; incremental objects always go to the shared store. The world and store
	 * must not contain each other, or the backup would copy itself. Paths are collected by a
	 * visitor that rejects links and special entries, then sorted so progress order is stable.
	 */
	private Snapshot backupAt(Path world, boolean full, String label, JsonArray players,
			Consumer<String> progress, String id, Path dir) throws IOException {
		checkLinks(world);
		if (root.startsWith(world) || world.startsWith(root))
			throw new IOException("World and backup store must be separate directories");
		String worldId = world.getFileName().toString();
		Files.createDirectories(dir);
		Map<String, Entry> files = new TreeMap<>();
		Set<String> verifiedObjects = new HashSet<>();
		long logical = 0, written = 0;
		int done = 0;
		List<Path> paths = new ArrayList<>();
		java.nio.file.Files.walkFileTree(world, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
				if (attrs.isSymbolicLink() || attrs.isOther())
					throw new IOException("Unsupported linked/special source directory: " + path);
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
				if (!attrs.isRegularFile() || attrs.isSymbolicLink() || attrs.isOther())
					throw new IOException("Unsupported linked/special source file: " + path);
				paths.add(path);
				return FileVisitResult.CONTINUE;
			}
		});
		paths.sort(java.util.Comparator.naturalOrder());
		for (Path p : paths) {
			if (Files.isSymbolicLink(p) || !Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
				throw new IOException("Unsupported linked/special file: " + p);
			String rel = world.relativize(p).toString().replace(File.separatorChar, '/');
			// The lock file and the restore marker written by restoreLocked are never backed up.
			if (rel.equals("session.lock") || rel.equals(".quick-backup-restore.json"))
				continue;
			done++;
			progress.accept("备份 " + done + " / " + paths.size() + "：" + rel);
			BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			long size = attrs.size();
			// Stored in nanoseconds so restoreLocked can reset the exact modification time.
			long mtime = attrs.lastModifiedTime().to(TimeUnit.NANOSECONDS);
			String digest = hash(p);
			// Attributes read before and after hashing, and again after copying, must agree on
			// size, time and file key; otherwise the file changed mid-backup and the whole backup
			// fails.
			BasicFileAttributes afterHash = Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			if (!sameFile(attrs, afterHash))
				throw new IOException("World file changed during backup: " + rel);
			String source;
			// Full mode copies into full/<path>, re-hashes the copy against the source digest and
			// forces it to disk.
			if (full) {
				Path target = safe(dir.resolve("full"), rel);
				Files.createDirectories(target.getParent());
				Files.copy(p, target, StandardCopyOption.COPY_ATTRIBUTES);
				if (!hash(target).equals(digest))
					throw new IOException("Backup copy mismatch: " + rel);
				force(target);
				source = "full:" + rel;
				written += size;
			} else {
				Path target = object(digest);
				Files.createDirectories(target.getParent());
				// An object is reused if already verified in this run or if the stored file
				// re-hashes to the digest; otherwise it is written to a temp named with the
				// snapshot id, verified, forced and atomically moved into place.
				boolean valid = verifiedObjects.contains(digest)
						|| Files.isRegularFile(target) && hash(target).equals(digest);
				if (!valid) {
					Path temp = target.resolveSibling(target.getFileName() + ".tmp-" + id);
					Files.copy(p, temp, StandardCopyOption.REPLACE_EXISTING);
					if (!hash(temp).equals(digest))
						throw new IOException("Backup copy mismatch: " + rel);
					force(temp);
					Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
					written += size;
				}
				verifiedObjects.add(digest);
				source = "object:" + digest;
			}
			if (!sameFile(attrs, Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS)))
				throw new IOException("World file changed during backup: " + rel);
			files.put(rel, new Entry(digest, size, mtime, source));
			logical += size;
		}
		// Without level.dat the manifest is never written and backupLocked deletes the partial
		// directory.
		if (!files.containsKey("level.dat"))
			throw new IOException("Missing level.dat; backup was not published");
		Snapshot snapshot = new Snapshot(id, worldId, label, full ? "全量" : "增量", System.currentTimeMillis(),
				logical, written, files, players);
		// Written last, so until this point list skips the directory and the garbage collector
		// ignores it.
		atomicJson(dir.resolve("manifest.json"), snapshot);
		return snapshot;
	}

	public ReplaceResult replace(Path world, Snapshot target, boolean full, String label, JsonArray players,
			Consumer<String> progress) throws IOException {
		return locked(() -> replaceLocked(world, target, full, label, players, progress));
	}

	/**
	 * The caller's target must still equal the stored record, otherwise the replacement would
	 * overwrite changes made since it was chosen.
	 */
	private ReplaceResult replaceLocked(Path world, Snapshot target, boolean full, String label, JsonArray players,
			Consumer<String> progress) throws IOException {
		world = world.toAbsolutePath().normalize();
		String worldId = world.getFileName().toString();
		Snapshot current = load(worldId, target.id());
		if (!JSON.toJson(current).equals(JSON.toJson(target)))
			throw new IOException("备份记录已改变，请重新选择替换目标");
		String generation = "full-" + UUID.randomUUID();
		Path dir = safe(root.resolve("snapshots"), target.id());
		Path stage = root.resolve("staging").resolve(UUID.randomUUID().toString());
		Path generationPath = dir.resolve(generation);
		Snapshot replacement;
		boolean committed = false;
		try {
			// The new backup is staged under staging with the target's id; full copies are then
			// renamed into a new full generation directory and their sources rewritten to
			// full@<generation>:<path>.
			Snapshot staged = backupAt(world, full, label, players, progress, target.id(), stage);
			Map<String, Entry> files = new TreeMap<>();
			for (Map.Entry<String, Entry> row : staged.files().entrySet()) {
				Entry e = row.getValue();
				files.put(row.getKey(), new Entry(e.hash(), e.size(), e.modified(),
						full ? "full@" + generation + ":" + row.getKey() : e.source()));
			}
			if (full)
				Files.move(stage.resolve("full"), generationPath, StandardCopyOption.ATOMIC_MOVE);
			replacement = new Snapshot(target.id(), worldId, label, staged.mode(), staged.created(),
					staged.logicalBytes(), staged.writtenBytes(), files, players);
			validate(replacement);
			progress.accept("正在替换备份记录…");
			// This atomic manifest write is the commit point: before it, a failure removes the
			// stage and new generation and leaves the old record untouched.
			atomicJson(dir.resolve("manifest.json"), replacement);
			committed = true;
		} finally {
			if (!committed) {
				try { deleteTree(stage); } catch (IOException ignored) {}
				try { deleteTree(generationPath); } catch (IOException ignored) {}
			}
		}
		// After commit the stage and every older full or generation directory are removed, keeping
		// the new generation when full; failures here and in garbage collection only set
		// cleanupPending.
		long reclaimed = 0L;
		boolean pending = false;
		try {
			deleteTree(stage);
			try (Stream<Path> children = Files.list(dir)) {
				for (Path old : children.toList()) {
					if (!(old.getFileName().toString().equals("full")
							|| FULL_GENERATION.matcher(old.getFileName().toString()).matches())
							|| full && old.equals(generationPath))
						continue;
					try (Stream<Path> walk = Files.walk(old)) {
						for (Path file : walk.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).toList())
							reclaimed += Files.size(file);
					}
					deleteTree(old);
				}
			}
		} catch (IOException e) {
			pending = true;
		}
		DeleteResult gc;
		try {
			gc = collectGarbage(0, reclaimed, pending, progress);
		} catch (IOException e) {
			gc = new DeleteResult(0, reclaimed, true);
		}
		return new ReplaceResult(replacement, gc.reclaimedBytes(), gc.cleanupPending());
	}

	/**
	 * Flushes the file's content and metadata so a verified copy survives a crash before it is
	 * referenced.
	 */
	private static void force(Path p) throws IOException {
		try (FileChannel channel = FileChannel.open(p, StandardOpenOption.WRITE)) {
			channel.force(true);
		}
	}

	/**
	 * The file key may be null on some platforms; Objects.equals then treats two nulls as equal.
	 */
	private static boolean sameFile(BasicFileAttributes a, BasicFileAttributes b) {
		return b.isRegularFile() && !b.isSymbolicLink()
				&& a.size() == b.size()
				&& a.lastModifiedTime().equals(b.lastModifiedTime())
				&& Objects.equals(a.fileKey(), b.fileKey());
	}

	public Path restore(Snapshot sn, Path world, Consumer<String> progress) throws IOException {
		return locked(() -> restoreLocked(sn, world, progress));
	}

	/**
	 * The world's directory name must equal the snapshot's world, and the caller's snapshot must
	 * match the stored manifest in serialized form.
	 */
	private Path restoreLocked(Snapshot sn, Path world, Consumer<String> progress) throws IOException {
		world = world.toAbsolutePath().normalize();
		if (!world.getFileName().toString().equals(sn.world()))
			throw new IOException("Wrong world");
		Path snapshotDir = relativePath(root.resolve("snapshots"), sn.id());
		checkLinks(world);
		Snapshot authoritative = load(sn.world(), sn.id());
		validate(sn);
		validate(authoritative);
		if (!JSON.toJson(sn).equals(JSON.toJson(authoritative)))
			throw new IOException("Backup manifest changed");
		// Files are rebuilt in a staging sibling of the world so the live world is untouched until
		// install.
		Path stage = world.resolveSibling(".quick-backup-stage-" + UUID.randomUUID());
		Files.createDirectory(stage);
		int done = 0;
		boolean transactionStarted = false;
		try {
			for (Map.Entry<String, Entry> row : sn.files().entrySet()) {
				Entry e = row.getValue();
				Path source;
				if (e.source().equals("object:" + e.hash()))
					source = object(e.hash());
				else if (e.source().equals("full:" + row.getKey()))
					source = safe(snapshotDir.resolve("full"), row.getKey());
				else if (e.source().startsWith("full@")) {
					// For "full@full-<uuid>:level.dat" the generation is "full-<uuid>", and the
					// text after the first colon must equal the entry's own path.
					int split = e.source().indexOf(':');
					String generation = e.source().substring(5, split);
					if (!FULL_GENERATION.matcher(generation).matches()
							|| !e.source().substring(split + 1).equals(row.getKey()))
						throw new IOException("Invalid full backup generation");
					source = safe(snapshotDir.resolve(generation), row.getKey());
				} else
					throw new IOException("Invalid backup source");
				Path target = safe(stage, row.getKey());
				Files.createDirectories(target.getParent());
				done++;
				progress.accept("校验并恢复 " + done + " / " + sn.files().size() + "：" + row.getKey());
				Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
				// Each restored file is checked against the recorded size and hash, then gets its
				// recorded modification time back and is forced.
				if (Files.size(target) != e.size() || !hash(target).equals(e.hash()))
					throw new IOException("Backup damaged: " + row.getKey());
				Files.setLastModifiedTime(target, FileTime.from(e.modified(), TimeUnit.NANOSECONDS));
				force(target);
			}
			// Player data travels as a marker file inside the stage; backupAt skips this name.
			atomicJson(stage.resolve(".quick-backup-restore.json"), sn.players());
			// Once install is called the stage is no longer deleted here on failure, since install
			// then owns it.
			transactionStarted = true;
			return RestoreTransactions.install(world, stage);
		} catch (IOException failure) {
			if (!transactionStarted)
				deleteTree(stage);
			throw failure;
		}
	}

	/**
	 * Does nothing if the path is missing; refuses linked directories, while symlinked files
	 * inside are removed as links because walkFileTree does not follow them. A failure partway
	 * leaves a partial tree.
	 */
	public static void deleteTree(Path dir) throws IOException {
		if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS))
			return;
		checkLinks(dir);
		Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
			@Override public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
				if (attrs.isSymbolicLink() || attrs.isOther())
					throw new IOException("Linked backup directory cannot be removed recursively: " + path);
				return FileVisitResult.CONTINUE;
			}
			@Override public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
				Files.delete(path); return FileVisitResult.CONTINUE;
			}
			@Override public FileVisitResult postVisitDirectory(Path path, IOException failure) throws IOException {
				if (failure != null) throw failure; Files.delete(path); return FileVisitResult.CONTINUE;
			}
		});
	}
}
