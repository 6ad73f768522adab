package app.fenvevo.runtime.vanilla

import app.fenvevo.core.debug
import app.fenvevo.protocol.AssetBundle
import app.fenvevo.protocol.AssetInventory
import app.fenvevo.protocol.AssetNamespace
import app.fenvevo.protocol.AssetSource
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.jar.JarFile
import java.util.jar.JarInputStream
import java.util.zip.ZipEntry
import kotlin.math.min

/**
 * The block assets of a server's own mods, read straight out of the jars in `mods/` and `plugins/`,
 * nested jars included.
 */
class ModJars(private val gameDirectory: () -> File, private val logger: (String) -> Unit = {}) : AssetSource {

	override fun inventory(): AssetInventory {
		val jars = jars()
		val digest = digestOf(jars)
		val found = scan(jars, wanted = null).namespaces()

		val reported =
			if (found.size <= MAX_NAMESPACES) found
			else {
				logger(
					"fenvevo: this server has ${found.size} asset namespaces; " +
						"reporting the first $MAX_NAMESPACES by name"
				)
				// The list is sorted by name, so this keeps the alphabetically first ones.
				found.subList(0, MAX_NAMESPACES)
			}

		debug(logger, "fenvevo: ${jars.size} mod jar(s), ${reported.size} asset namespace(s)")
		return AssetInventory(digest, reported)
	}

	override fun bundle(namespaces: List<String>): AssetBundle? {
		if (namespaces.isEmpty()) return null

		val jars = jars()
		val digest = digestOf(jars)
		// Duplicate names collapse to one.
		val names = LinkedHashSet(namespaces)
		val scan = scan(jars, wanted = names)
		// Null when none of the requested namespaces has a file.
		if (scan.files.isEmpty()) return null

		// The sort fixes the order of the records and decides which file refuse stops at; it runs
		// after the scan, so the first jar still wins a claimed name.
		scan.files.sortWith(BY_NAMESPACE_THEN_PATH)

		// Unbroken counts, so the refusal can say how far over the limit they stand.
		val reported = scan.namespaces()
		// Refused before extractNested, so an oversized bundle never inflates nested jars into
		// memory.
		val refusal = refuse(reported, scan.files)
		if (refusal != null) {
			logger("fenvevo: not sending this server's block assets: $refusal")
			return RefusedBundle(refusal, reported, digest)
		}

		// An IOException here, from a jar that changed since the scan, propagates out of bundle.
		extractNested(scan.files)

		var length = HEADER_BYTES.toLong()
		// The same sum as refuse and charge: header, then 8 record bytes plus the names and body
		// for each file.
		for (file in scan.files) length += RECORD_BYTES + file.namespaceBytes.size + file.pathBytes.size + file.length

		return JarBundle(scan.files, reported, length, digest)
	}

	/** Every jar and zip under the game directory's `mods/` and `plugins/`, subdirectories included. */
	private fun jars(): List<Scanned> {
		val root =
			try {
				// Any failure here means no jars, not an error.
				gameDirectory()
			} catch (cause: Throwable) {
				debug(logger, "fenvevo: could not find this server's game directory ($cause)")
				return emptyList()
			}

		val found = mutableListOf<Scanned>()
		val seen = HashSet<String>()

		// Both directories, in order; a symlinked subdirectory jar set is walked once, wherever it hangs.
		for (directory in MOD_DIRECTORIES) {
			val file = File(root, directory)
			if (file.isDirectory) walk(file, directory, seen, found)
		}

		return found
	}

	private fun walk(directory: File, path: String, seen: MutableSet<String>, found: MutableList<Scanned>) {
		// Keyed by real path, so a symlink loop or a directory reached twice is walked once.
		if (!seen.add(realPath(directory))) return
		// Children go in name order so the jar order, the digest and which jar wins a claimed name
		// stay the same from run to run; an unlistable directory is skipped.
		for (child in directory.listFiles()?.sortedBy { it.name } ?: return) {
			when {
				isModContainer(child) -> found.add(Scanned(child, "$path/${child.name}"))
				child.isDirectory -> walk(child, "$path/${child.name}", seen, found)
			}
		}
	}

	private fun realPath(directory: File): String =
		try {
			directory.toPath().toRealPath().toString()
		} catch (_: Throwable) {
			directory.absolutePath
		}

	private fun isModContainer(file: File): Boolean = file.isFile && (file.name.endsWith(".jar", ignoreCase = true) || file.name.endsWith(".zip", ignoreCase = true))

	private class Scanned(val file: File, val path: String)

	/** A fingerprint of the jars as they are: each one's path, size and modification time. */
	private fun digestOf(jars: List<Scanned>): ByteArray {
		val digest = MessageDigest.getInstance("SHA-256")
		for (jar in jars) {
			digest.update(jar.path.toByteArray(Charsets.UTF_8))
			// The zero byte separates the fields, so path "a" with size "12" hashes unlike path
			// "a1" with size "2".
			digest.update(0)
			digest.update(jar.file.length().toString().toByteArray(Charsets.UTF_8))
			digest.update(0)
			digest.update(jar.file.lastModified().toString().toByteArray(Charsets.UTF_8))
			digest.update(0)
		}

		return digest.digest()
	}

	/**
	 * One pass over every jar's entries, nested jars included, offering each file to the [Scan];
	 * a null [wanted] only counts.
	 */
	private fun scan(jars: List<Scanned>, wanted: Set<String>?) = Scan().also { scan ->
		for (scanned in jars) {
			val jar = scanned.file
			try {
				// Opened without verifying signatures.
				JarFile(jar, false).use { archive ->
					for (entry in archive.entries()) {
						if (entry.isDirectory) continue

						val nested = nestedJarName(entry.name)
						if (nested == null) {
							scan.offer(jar, null, entry.name, entry.size, wanted)
						} else {
							try {
								scan.nested(jar, nested, archive, entry, wanted)
							} catch (cause: Throwable) {
								debug(logger, "fenvevo: could not read ${jar.name}'s $nested ($cause)")
							}
						}
					}
				}
			} catch (cause: Throwable) {
				debug(logger, "fenvevo: could not read ${jar.name} ($cause)")
			}
		}
	}

	/**
	 * A jar lying directly in `META-INF/jarjar/`, `META-INF/jars/` or `jars/`, by its entry name;
	 * null for anything else.
	 */
	private fun nestedJarName(entry: String): String? {
		for (prefix in NESTED_JAR_PREFIXES) {
			if (!entry.endsWith(".jar", ignoreCase = true) || !entry.startsWith(prefix)) continue

			val name = entry.removePrefix(prefix)
			// Only a direct child of the prefix counts; the full entry name is returned, not the
			// stripped one.
			if (name.isNotEmpty() && '/' !in name) return entry
		}

		return null
	}

	/**
	 * What a pass reports: the namespaces, every entry that survives the filters, and how many files say
	 * each namespace has a blockstate.
	 */
	private class Scan {

		val files = ArrayList<Selected>()

		val blockstates = HashMap<String, Int>()
		val bytes = HashMap<String, Long>()

		/** Entry names already reported, for when two jars claim one; the first jar scanned wins. */
		private val claimed = HashSet<String>()

		/**
		 * Offer one file: counted for its namespace, and kept for the bundle when [wanted] is given;
		 * null for the counts-only pass.
		 */
		fun offer(jar: File, container: String?, name: String, size: Long, wanted: Set<String>?) {
			val path = AssetPath.of(name) ?: return

			// Vanilla's own assets are never counted or sent.
			if (path.namespace == VANILLA) return
			if (wanted != null && path.namespace !in wanted) return
			// Unknown sizes and files over the per-file cap are skipped.
			if (size !in 0..MAX_FILE_BYTES) return
			if (path.namespace.length > MAX_NAME_BYTES || path.rest.length > MAX_NAME_BYTES) return
			// Claimed only after the filters, so an entry one jar drops can still come from a
			// later jar; nested entries share this set with the outer ones.
			if (!claimed.add(name)) return

			// Only blockstate .json files count toward blockstates, and namespaces() lists only
			// namespaces with at least one, so a namespace with just models or textures is never
			// reported.
			if (path.kind == BLOCKSTATES && name.endsWith(".json")) {
				blockstates[path.namespace] = (blockstates[path.namespace] ?: 0) + 1
			}
			bytes[path.namespace] = (bytes[path.namespace] ?: 0L) + path.charge(size)

			if (wanted != null) files.add(Selected(jar, container, name, path.namespace, path.rest, size))
		}

		/**
		 * A nested jar's entries, read off the stream: each asset is inflated to learn its real size,
		 * then offered like the outer jar's own.
		 */
		fun nested(jar: File, container: String, archive: JarFile, holder: ZipEntry, wanted: Set<String>?) {
			archive.getInputStream(holder).use { raw ->
				JarInputStream(raw).use { stream ->
					while (true) {
						val entry = stream.nextJarEntry ?: return

						// Filtered before reading, so skipped entries are never inflated.
						if (entry.isDirectory) continue
						val path = AssetPath.of(entry.name) ?: continue
						if (path.namespace == VANILLA) continue
						if (wanted != null && path.namespace !in wanted) continue
						if (path.namespace.length > MAX_NAME_BYTES || path.rest.length > MAX_NAME_BYTES) continue

						// Null when the entry is over the per-file cap.
						val body = readUpTo(stream, MAX_FILE_BYTES.toInt()) ?: continue
						// The body is discarded here and read again by extractNested; only its
						// size is kept.
						offer(jar, container, entry.name, body.size.toLong(), wanted)
					}
				}
			}
		}

		/** The bytes a file takes in the bundle: its record header, its names and its body. */
		private fun AssetPath.charge(length: Long): Long = RECORD_BYTES + namespace.length + rest.length + length

		fun namespaces(): List<AssetNamespace> =
			blockstates.keys.sorted().map { AssetNamespace(it, blockstates[it] ?: 0, bytes[it] ?: 0L) }
	}

	/**
	 * One entry the rules let through: where to find it, whose file it is, and its body once the nested
	 * passes have read it out.
	 */
	private class Selected(val jar: File, val container: String?, val entry: String, val namespace: String, val path: String, val length: Long) {
		val namespaceBytes: ByteArray = namespace.toByteArray(Charsets.UTF_8)
		val pathBytes: ByteArray = path.toByteArray(Charsets.UTF_8)
		var body: ByteArray? = null
	}

	/**
	 * Reads the bodies of the files inside nested jars into memory, one pass over each nested jar.
	 * A nested jar or file that has gone missing since the scan fails the whole read.
	 */
	private fun extractNested(files: List<Selected>) {
		// Insertion order follows the sorted files, and each nested jar is opened once for all of
		// its files.
		val byJar = LinkedHashMap<Pair<File, String>, MutableList<Selected>>()
		for (file in files) {
			val container = file.container ?: continue
			byJar.getOrPut(file.jar to container) { mutableListOf() }.add(file)
		}

		for ((jar, group) in byJar) {
			val (mod, container) = jar
			JarFile(mod, false).use { archive ->
				val holder =
					archive.getEntry(container)
						?: throw IOException("fenvevo: ${mod.name} no longer holds $container")

				archive.getInputStream(holder).use { raw ->
					JarInputStream(raw).use { stream ->
						val waiting = group.associateByTo(HashMap()) { it.entry }
						// Stops once every wanted entry is found, without reading the rest of the
						// nested jar.
						while (waiting.isNotEmpty()) {
							val entry =
								stream.nextJarEntry
									?: throw IOException("fenvevo: $container no longer holds ${waiting.keys.first()}")
							// Entries that were not selected are skipped.
							val file = waiting.remove(entry.name) ?: continue

							val body =
								readUpTo(stream, MAX_FILE_BYTES.toInt())
									?: throw IOException("fenvevo: $container/${entry.name} is over the per-file cap")

							file.body = body
						}
					}
				}
			}
		}
	}

	/**
	 * Why this bundle is too big to send, checked over the directory and never the bytes: its length is
	 * known before a byte of it is.
	 */
	private fun refuse(namespaces: List<AssetNamespace>, files: List<Selected>): String? {
		if (namespaces.size > MAX_NAMESPACES) return "${namespaces.size} namespaces, and the limit is $MAX_NAMESPACES"
		if (files.size > MAX_FILES) return "${files.size} files, and the limit is $MAX_FILES"

		var total = HEADER_BYTES.toLong()
		for (file in files) {
			total += RECORD_BYTES + file.namespaceBytes.size + file.pathBytes.size + file.length
			// Stops at the first file past the limit.
			if (total > MAX_BUNDLE_BYTES) return "the assets come to more than ${mib(MAX_BUNDLE_BYTES)}, which is the limit"
		}

		return null
	}

	/** Bytes as mebibytes, rounded to the nearest. */
	private fun mib(bytes: Long): String = "${(bytes + 524288L) shr 20} MiB"

	/**
	 * The bundle: the header, then each file's record and body, pulled a read at a time. One jar is held
	 * open at a time, reopened as the reads move between jars.
	 */
	private class JarBundle(private val files: List<Selected>, override val namespaces: List<AssetNamespace>, override val length: Long, override val digest: ByteArray) : AssetBundle {

		private var index = 0
		/**
		 * The 9-byte header: four fixed bytes, VERSION, then the file count as a big-endian Int.
		 */
		private var pending: ByteArray? = header()
		private var pendingAt = 0
		private var open: JarFile? = null
		private var openFrom: File? = null
		private var entry: InputStream? = null
		private var remaining = 0L
		private var closed = false

		override val refusal: String? = null

		override val fileCount: Int get() = files.size

		override fun read(buffer: ByteArray): Int {
			if (closed) throw IOException("fenvevo: this asset bundle is closed")
			if (buffer.isEmpty()) return 0

			while (true) {
				val header = pending
				if (header != null) {
					// A read returns header or record bytes only, never mixed with body bytes; the
					// caller keeps calling until -1.
					val n = min(buffer.size, header.size - pendingAt)
					header.copyInto(buffer, destinationOffset = 0, startIndex = pendingAt, endIndex = pendingAt + n)

					pendingAt += n
					if (pendingAt == header.size) {
						pending = null
						pendingAt = 0
					}

					return n
				}

				val stream = entry
				if (stream != null) {
					if (remaining <= 0) {
						// Every byte it promised has been sent.
						entry = null
						stream.close()
						continue
					}

					// Reads no further than the length written in the record, so the record and
					// the body bytes always agree; index has already moved past this file, hence
					// index - 1.
					val n = stream.read(buffer, 0, min(buffer.size.toLong(), remaining).toInt())
					if (n < 0) throw IOException("fenvevo: ${files[index - 1].entry} ended $remaining bytes early")
					remaining -= n
					return n
				}

				if (index >= files.size) return -1
				advance()
			}
		}

		private fun advance() {
			val file = files[index++]
			pending = record(file)
			pendingAt = 0

			// Files from nested jars were read into memory beforehand; the rest stream from their jar.
			file.body?.let {
				entry = ByteArrayInputStream(it)
				remaining = file.length
				return
			}

			val archive = jar(file.jar)
			val found =
				archive.getEntry(file.entry)
					?: throw IOException("fenvevo: ${file.jar.name} no longer holds ${file.entry}")

			entry = archive.getInputStream(found)
			remaining = file.length
		}

		private fun jar(from: File): JarFile {
			val current = open
			// The jar stays open while consecutive files come from it; files are sorted by
			// namespace, so a jar may be reopened.
			if (current != null && openFrom == from) return current

			current?.close()
			return JarFile(from, false).also {
				open = it
				openFrom = from
			}
		}

		private fun header(): ByteArray =
			ByteArray(HEADER_BYTES).also {
				it[0] = 76
				it[1] = 87
				it[2] = 77
				it[3] = 65
				it[4] = VERSION.toByte()
				writeInt(it, 5, files.size)
			}

		private fun record(file: Selected): ByteArray =
			ByteArray(RECORD_BYTES + file.namespaceBytes.size + file.pathBytes.size).also {
				var at = 0
				// Names are ASCII, since segment allows nothing else, so the byte count equals the
				// char count that offer held to MAX_NAME_BYTES; it therefore fits the two-byte
				// length.
				at = writeShort(it, at, file.namespaceBytes.size)
				at = writeBytes(it, at, file.namespaceBytes)
				at = writeShort(it, at, file.pathBytes.size)
				at = writeBytes(it, at, file.pathBytes)
				// The length fits an Int because offer keeps only sizes up to MAX_FILE_BYTES (1
				// MiB); it is written as four big-endian bytes.
				writeInt(it, at, file.length.toInt())
			}

		override fun close() {
			closed = true
			pending = null
			// Errors closing the entry are swallowed so the jar is still closed; a second close
			// does nothing more.
			try {
				entry?.close()
			} catch (_: Throwable) {
			} finally {
				entry = null
				val archive = open
				open = null
				openFrom = null
				archive?.close()
			}
		}
	}

	/** A bundle that was refused: the reason, and no bytes. */
	private class RefusedBundle(override val refusal: String, override val namespaces: List<AssetNamespace>, override val digest: ByteArray) : AssetBundle {
		override val length = 0L
		override val fileCount = 0
		override fun read(buffer: ByteArray) = -1
		override fun close() {}
	}

	/** An `assets/<namespace>/<kind>/...` entry; [rest] is its path from the kind on. */
	private class AssetPath(val namespace: String, val kind: String, val rest: String) {

		companion object {
			/** Null unless the name is an asset of one of the three kinds, made of valid segments. */
			fun of(name: String): AssetPath? {
				if (name.indexOf('\\') >= 0) return null
				if (name.startsWith("/")) return null

				val parts = name.split('/')
				// The shortest asset is assets/namespace/kind/file.
				if (parts.size < 4 || parts[0] != "assets") return null
				for (i in 1 until parts.size) if (!segment(parts[i])) return null

				val kind = parts[2]
				if (kind != BLOCKSTATES && kind != MODELS && kind != TEXTURES) return null

				// For example, assets/foo/models/block/x.json gives namespace foo, kind models and
				// rest models/block/x.json.
				return AssetPath(parts[1], kind, parts.subList(2, parts.size).joinToString("/"))
			}

			/** Lowercase letters, digits, `_`, dots and dashes, and no `.` or `..` alone. */
			private fun segment(part: String): Boolean {
				if (part.isEmpty() || part == "." || part == "..") return false
				// Uppercase and non-ASCII are rejected, so every name is ASCII.
				return part.all { it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '.' || it == '-' }
			}
		}
	}

	companion object {
		private val MOD_DIRECTORIES = listOf("mods", "plugins")
		private val NESTED_JAR_PREFIXES = listOf("META-INF/jarjar/", "META-INF/jars/", "jars/")
		private const val VANILLA = "minecraft"
		const val BLOCKSTATES = "blockstates"
		const val MODELS = "models"
		const val TEXTURES = "textures"
		private const val HEADER_BYTES = 9
		private const val RECORD_BYTES = 8
		const val VERSION = 1
		const val MAX_NAMESPACES = 1024
		const val MAX_FILES = 200000
		const val MAX_FILE_BYTES = 1048576L
		const val MAX_BUNDLE_BYTES = 67108864L
		private const val MAX_NAME_BYTES = 65535

		private val BY_NAMESPACE_THEN_PATH = Comparator<Selected> { a, b ->
			val byNamespace = a.namespace.compareTo(b.namespace)
			// With ASCII names this is byte order.
			if (byNamespace != 0) byNamespace else a.path.compareTo(b.path)
		}

		private fun writeShort(out: ByteArray, at: Int, value: Int): Int {
			out[at] = (value ushr 8).toByte()
			out[at + 1] = value.toByte()
			return at + 2
		}

		private fun writeInt(out: ByteArray, at: Int, value: Int): Int {
			out[at] = (value ushr 24).toByte()
			out[at + 1] = (value ushr 16).toByte()
			out[at + 2] = (value ushr 8).toByte()
			out[at + 3] = value.toByte()
			return at + 4
		}

		private fun writeBytes(out: ByteArray, at: Int, value: ByteArray): Int {
			value.copyInto(out, destinationOffset = at)
			return at + value.size
		}
	}
}

/**
 * All of [stream] up to its end, or null when it holds more than [limit] bytes; then no more than one
 * byte past the limit is read.
 */
internal fun readUpTo(stream: InputStream, limit: Int): ByteArray? {
	val out = ByteArrayOutputStream()
	val buffer = ByteArray(8192)
	while (true) {
		val n = stream.read(buffer, 0, min(buffer.size, limit + 1 - out.size()))
		if (n < 0) return out.toByteArray()
		out.write(buffer, 0, n)
		if (out.size() > limit) return null
	}
}
