package app.fenvevo.mc17.runtime.vanilla

import app.fenvevo.core.debug
import app.fenvevo.protocol.AssetBundle
import app.fenvevo.protocol.AssetInventory
import app.fenvevo.protocol.AssetNamespace
import app.fenvevo.mc17.protocol.AssetSource
import app.fenvevo.runtime.vanilla.readUpTo
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.jar.JarFile
import java.util.jar.JarInputStream
import java.util.zip.ZipEntry

/**
 * The server's block assets, read out of its mod and plugin jars.
 *
 * Fenvevo walks the game directory's `mods/` and `plugins/` and keeps the
 * `assets/<namespace>/blockstates/`, `models/` and `textures/` files, from
 * every namespace except Minecraft's own. A jar is opened straight off the
 * filesystem with `java.util.jar` and its entries are read as bytes; it is
 * never loaded into a ClassLoader, so its code is not run. A class file is a
 * different entry path, which is why it is never mistaken for an asset.
 *
 * Nested jars are read as well, one level deep: a jar directly under
 * `META-INF/jarjar/`, `META-INF/jars/` or `jars/` is read out of the entry's
 * bytes through a `JarInputStream` and never written to disk.
 *
 * Both the namespace inventory and the bundle share the work of deciding what to
 * read, via `scan`, so both apply the same rules. The digest of the mod list is
 * taken from each jar's path, size and timestamp.
 *
 * A bundle is streamed in the `LWMA` container format.
 */
class ModJars(
    private val gameDirectory: () -> File,
    private val logger: (String) -> Unit = {},
) : AssetSource {
    override fun inventory(): AssetInventory {
        val jars = jars()
        val digest = digestOf(jars)
        val scan = scan(jars, wanted = null)
        val namespaces = scan.namespaces()
        // `namespaces()` is sorted by name, so the first MAX_NAMESPACES are the alphabetically
        // first. `bundle` refuses in the same case rather than cutting the list.
        val reported = if (namespaces.size > MAX_NAMESPACES) {
            logger(
                "fenvevo: this server has ${namespaces.size} asset namespaces; " +
                    "reporting the first $MAX_NAMESPACES by name",
            )
            namespaces.subList(0, MAX_NAMESPACES)
        } else {
            namespaces
        }
        debug(logger, "fenvevo: ${jars.size} mod jar(s), ${reported.size} asset namespace(s)")
        return AssetInventory(digest, reported)
    }

    override fun bundle(namespaces: List<String>): AssetBundle? {
        // An empty request walks no jars at all.
        if (namespaces.isEmpty()) return null
        val jars = jars()
        // The digest is taken before the bundle is walked, against the same list.
        val digest = digestOf(jars)
        val wanted = namespaces.toSet()
        val scan = scan(jars, wanted)
        val files = scan.files
        // Nothing matching gives null, not a refusal.
        if (files.isEmpty()) return null
        // Claiming happened in jar order before this sort. The sort only fixes the order in which
        // files are sent.
        files.sortWith(BY_NAMESPACE_THEN_PATH)
        val reported = scan.namespaces()
        val refusal = refuse(reported, files)
        if (refusal != null) {
            logger("fenvevo: not sending this server's block assets: $refusal")
            return RefusedBundle(refusal, reported, digest)
        }
        // This runs after the refusal check, so a refused bundle never reads nested bytes. It runs
        // before streaming, so `JarBundle` never needs to open a stream inside a stream.
        extractNested(files)
        // This is the same sum `refuse` checked, so the length is never over MAX_BUNDLE_BYTES.
        // Example: the 9-byte header plus one 129-byte file comes to 138.
        var length = HEADER_BYTES.toLong()
        for (file in files) {
            length +=
                RECORD_BYTES + file.namespaceBytes.size + file.pathBytes.size + file.length
        }
        return JarBundle(files, reported, length, digest)
    }

    // -- discovery --------------------------------------------------------

    /** The mod and plugin jars, in a stable order, from both directories. */
    private fun jars(): List<Scanned> {
        val root =
            try {
                gameDirectory()
            } catch (error: Throwable) {
                // Without a game directory there are no jars, and the digest covers an empty list.
                debug(logger, "fenvevo: could not find this server's game directory ($error)")
                return emptyList()
            }
        val found = ArrayList<Scanned>()
        val visited = HashSet<String>()
        for (directory in MOD_DIRECTORIES) {
            val dir = File(root, directory)
            if (dir.isDirectory) walk(dir, directory, visited, found)
        }
        return found
    }

    /**
     * Walks a mods or plugins directory.
     *
     * Every `.jar` or `.zip` file found is collected, in name order, and every
     * other directory is searched in turn. A directory the walk has already read,
     * by its real path, is not read again, so a link cycle cannot turn the walk
     * into an endless one.
     */
    private fun walk(
        directory: File,
        path: String,
        visited: MutableSet<String>,
        found: MutableList<Scanned>,
    ) {
        // Directories are keyed by real path, so one reached through a link is read only once.
        if (!visited.add(realPath(directory))) return
        val children = directory.listFiles() ?: return
        // Sorting by name makes the jar order stable, and both the digest and first-copy-wins
        // depend on that order.
        for (child in children.sortedBy { it.name }) {
            when {
                // `isModContainer` requires a file, so a directory named `x.jar` is walked rather
                // than collected.
                isModContainer(child) -> found += Scanned(child, "$path/${child.name}")
                child.isDirectory -> walk(child, "$path/${child.name}", visited, found)
            }
        }
    }

    private fun realPath(directory: File): String =
        try {
            directory.toPath().toRealPath().toString()
        } catch (error: Throwable) {
            // If the real path cannot be resolved, the absolute path still gives the directory a
            // key.
            directory.absolutePath
        }

    private fun isModContainer(file: File): Boolean =
        file.isFile && (file.name.endsWith(".jar", true) || file.name.endsWith(".zip", true))

    /** A jar as it was found, with its path relative to the game directory. */
    private class Scanned(val file: File, val path: String)

    /**
     * A digest of the mod list: each relative path, size and timestamp.
     *
     * Reading every asset to hash it would be slow on a large pack. An asset
     * edited inside a jar with size and timestamp both preserved goes unnoticed.
     */
    private fun digestOf(jars: List<Scanned>): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        for (jar in jars) {
            digest.update(jar.path.toByteArray(Charsets.UTF_8))
            // A zero byte separates the fields, so path `a1` with size 2 and path `a` with size 12
            // hash differently.
            digest.update(0)
            digest.update(jar.file.length().toString().toByteArray(Charsets.UTF_8))
            digest.update(0)
            digest.update(jar.file.lastModified().toString().toByteArray(Charsets.UTF_8))
            digest.update(0)
        }
        return digest.digest()
    }

    // -- reading ----------------------------------------------------------

    /**
     * Walks every jar once for the inventory and the bundle alike.
     *
     * A top-level entry is judged by its name and the size in the central
     * directory, without being read. A nested jar is read through as a stream,
     * and the bytes of each candidate file in it are read to learn its size. With
     * `wanted` set, the files that pass are also kept for the bundle.
     */
    private fun scan(
        jars: List<Scanned>,
        wanted: Set<String>?,
    ): Scan {
        val scan = Scan()
        for (scanned in jars) {
            val jar = scanned.file
            try {
                // `false` turns off signature verification. Only the entry bytes are read.
                JarFile(jar, false).use { archive ->
                    val entries = archive.entries()
                    while (entries.hasMoreElements()) {
                        val entry = entries.nextElement()
                        if (entry.isDirectory) continue
                        val nested = nestedJarName(entry.name)
                        if (nested == null) {
                            // The central directory may report -1 for an unknown size, and `offer`
                            // drops a size below zero.
                            scan.offer(jar, null, entry.name, entry.size, wanted)
                            continue
                        }
                        try {
                            // A nested jar that fails is logged and skipped. Files it already
                            // offered stay counted, and the outer jar's other entries go on.
                            scan.nested(jar, nested, archive, entry, wanted)
                        } catch (error: Throwable) {
                            debug(
                                logger,
                                "fenvevo: could not read ${jar.name}'s $nested ($error)",
                            )
                        }
                    }
                }
            } catch (error: Throwable) {
                debug(logger, "fenvevo: could not read ${jar.name} ($error)")
            }
        }
        return scan
    }

    /** `entry` when it is a jar carried directly inside this one, by any loader's convention, or null. */
    private fun nestedJarName(entry: String): String? {
        for (prefix in NESTED_JAR_PREFIXES) {
            if (entry.endsWith(".jar", true) && entry.startsWith(prefix)) {
                val name = entry.removePrefix(prefix)
                // Only a jar directly under the prefix counts. `META-INF/jars/a/b.jar` does not.
                // The whole entry name is returned, which `extractNested` looks up later.
                if (name.isNotEmpty() && '/' !in name) return entry
            }
        }
        return null
    }

    private class Scan {
        /** The assets kept for the bundle when `wanted` is set, in the order the jars were walked. */
        val files = ArrayList<Selected>()
        val blockstates = HashMap<String, Int>()
        val bytes = HashMap<String, Long>()

        /**
         * Entry names already counted, so that a file which turns up more than
         * once, in any jar, is counted and kept once: the first copy wins.
         */
        private val claimed = HashSet<String>()

        /**
         * Considers one entry: counts it against its namespace, and when `wanted`
         * is set keeps it for the bundle.
         *
         * A file is keyed by its whole entry name, which holds its namespace: two
         * jars each carrying files of one namespace have them combined, and the
         * first that declared a name is the only one sent.
         */
        fun offer(
            jar: File,
            container: String?,
            name: String,
            size: Long,
            wanted: Set<String>?,
        ) {
            val path = AssetPath.of(name) ?: return
            if (path.namespace == VANILLA) return
            if (wanted != null && path.namespace !in wanted) return
            if (size < 0 || size > MAX_FILE_BYTES) return
            // AssetPath keeps only ASCII letters, digits, `_`, `.` and `-`, so a name's length in
            // chars equals its UTF-8 byte count and always fits the record's two-byte length
            // field.
            if (path.namespace.length > MAX_NAME_BYTES || path.rest.length > MAX_NAME_BYTES) return
            // Claiming comes after every filter, so a copy dropped for its size does not stop a
            // later copy of the same name from being kept. The jar order from `jars()` decides
            // which copy wins.
            if (!claimed.add(name)) return
            if (path.kind == BLOCKSTATES && name.endsWith(".json")) {
                blockstates[path.namespace] = (blockstates[path.namespace] ?: 0) + 1
            }
            // This charge is the same sum the bundle counts per file: record, names and body. For
            // namespace `abc` with `blockstates/x.json` of 100 bytes it is 8 + 3 + 18 + 100 = 129.
            bytes[path.namespace] = (bytes[path.namespace] ?: 0L) + charge(path, size)
            if (wanted != null) {
                files += Selected(jar, container, name, path.namespace, path.rest, size)
            }
        }

        /**
         * Walks the jar entries nested inside `holder`, offering each in turn.
         *
         * `JarInputStream` reads a nested jar through a sequential stream, so the
         * bytes are not written to disk; a jar nested inside a nested jar is not
         * opened, which keeps to one level.
         */
        fun nested(
            jar: File,
            container: String,
            archive: JarFile,
            holder: ZipEntry,
            wanted: Set<String>?,
        ) {
            archive.getInputStream(holder).use { outer ->
                JarInputStream(outer).use { inner ->
                    while (true) {
                        val entry = inner.nextJarEntry ?: break
                        if (entry.isDirectory) continue
                        // Decided from the name before the bytes are read, so a
                        // nested jar holding other mods' assets is not emptied
                        // into memory only to have them thrown away.
                        val path = AssetPath.of(entry.name) ?: continue
                        // These are `offer`'s own checks apart from size and claiming, which need
                        // the bytes.
                        if (
                            path.namespace == VANILLA ||
                            (wanted != null && path.namespace !in wanted) ||
                            path.namespace.length > MAX_NAME_BYTES ||
                            path.rest.length > MAX_NAME_BYTES
                        ) {
                            continue
                        }
                        // A null body skips the entry, just as `offer` drops a file over
                        // MAX_FILE_BYTES.
                        val body = readUpTo(inner, MAX_FILE_BYTES.toInt()) ?: continue
                        offer(jar, container, entry.name, body.size.toLong(), wanted)
                    }
                }
            }
        }

        /**
         * What a file costs its namespace: its bytes and the record in front of
         * them, which the bundle sends too.
         */
        private fun charge(
            path: AssetPath,
            length: Long,
        ) = RECORD_BYTES + path.namespace.length + path.rest.length + length

        /**
         * Only namespaces with at least one blockstates `.json` file are listed. A namespace with
         * only models or textures counts bytes but is not reported.
         */
        fun namespaces(): List<AssetNamespace> =
            blockstates.keys.sorted().map { AssetNamespace(it, blockstates[it] ?: 0, bytes[it] ?: 0L) }
    }

    /** An offered asset, kept for the bundle. The bytes come later. */
    private class Selected(
        val jar: File,
        /** The jar inside `jar` that holds this file, or null when `jar` does. */
        val container: String?,
        /** The name inside that jar: the whole path of a file at the top level. */
        val entry: String,
        val namespace: String,
        val path: String,
        val length: Long,
    ) {
        val namespaceBytes = namespace.toByteArray(Charsets.UTF_8)
        val pathBytes = path.toByteArray(Charsets.UTF_8)

        /** A nested file's bytes, read ahead of the bundle. */
        var body: ByteArray? = null
    }

    /**
     * Reads every nested file's bytes out of the jars about to be streamed.
     *
     * All the wanted files of one nested jar cost a single pass through it.
     */
    private fun extractNested(files: List<Selected>) {
        val nested = files.filter { it.container != null }
        for ((source, holders) in nested.groupBy { it.jar to it.container!! }) {
            val (jar, container) = source
            JarFile(jar, false).use { archive ->
                val holder =
                    archive.getEntry(container) ?: throw IOException("fenvevo: ${jar.name} no longer holds $container")
                archive.getInputStream(holder).use { outer ->
                    JarInputStream(outer).use { inner ->
                        val awaiting = HashMap<String, Selected>()
                        for (file in holders) awaiting[file.entry] = file
                        // The pass stops once every wanted file is found, without reading the rest
                        // of the nested jar. A stream that ends first throws, and the exception
                        // leaves `bundle()`.
                        while (awaiting.isNotEmpty()) {
                            val entry =
                                inner.nextJarEntry
                                    ?: throw IOException(
                                        "fenvevo: $container no longer holds ${awaiting.keys.first()}",
                                    )
                            // `claimed` keeps entry names unique across all jars, so no two files
                            // of one container share a key here. Entries nobody asked for are
                            // skipped unread.
                            val file = awaiting.remove(entry.name) ?: continue
                            val bytes =
                                readUpTo(inner, MAX_FILE_BYTES.toInt())
                                    ?: throw IOException(
                                        "fenvevo: $container/${entry.name} is over the per-file cap",
                                    )
                            file.body = bytes
                        }
                    }
                }
            }
        }
    }

    /**
     * Why this server's assets must not be sent, or null when they may be.
     *
     * The size is counted from the same list the bundle streams.
     */
    private fun refuse(
        namespaces: List<AssetNamespace>,
        files: List<Selected>,
    ): String? {
        if (namespaces.size > MAX_NAMESPACES) {
            return "${namespaces.size} namespaces, and the limit is $MAX_NAMESPACES"
        }
        if (files.size > MAX_FILES) {
            return "${files.size} files, and the limit is $MAX_FILES"
        }
        var total = HEADER_BYTES.toLong()
        for (file in files) {
            total += RECORD_BYTES + file.namespaceBytes.size + file.pathBytes.size + file.length
            // The check runs on the running total, so it stops at the first file that goes over.
            if (total > MAX_BUNDLE_BYTES) {
                return "the assets come to more than ${mib(MAX_BUNDLE_BYTES)}, which is the limit"
            }
        }
        return null
    }

    // Adding half a MiB (1 shl 19) before shifting by 20 rounds to the nearest MiB. 64 shl 20
    // gives "64 MiB", and 1,572,864 bytes gives "2 MiB".
    private fun mib(bytes: Long): String = "${(bytes + (1 shl 19)) shr 20} MiB"

    // -- the bundle -------------------------------------------------------

    /**
     * The offered files' bytes, streamed: the container header, then for each
     * file its record and its body.
     *
     * A top-level file is read straight from its jar by name, and the jar stays
     * open while the files that follow come from it too; a nested file's bytes
     * were already read by `extractNested`.
     */
    private class JarBundle(
        private val files: List<Selected>,
        override val namespaces: List<AssetNamespace>,
        override val length: Long,
        override val digest: ByteArray,
    ) : AssetBundle {
        private var index = 0
        /**
         * The header goes out before any record. Its file count is `files.size`, at most
         * MAX_FILES.
         */
        private var pending: ByteArray? = header() // consumed first
        private var pendingAt = 0
        private var open: JarFile? = null
        private var openFrom: File? = null
        private var entry: InputStream? = null // of the current file's body
        private var remaining = 0L
        private var closed = false

        override val refusal: String? get() = null
        override val fileCount: Int get() = files.size

        override fun read(buffer: ByteArray): Int {
            if (closed) throw IOException("fenvevo: this asset bundle is closed")
            // Without this, a zero-length read could finish a body and move on to the next file.
            if (buffer.isEmpty()) return 0
            while (true) {
                pending?.let { bytes ->
                    val n = minOf(buffer.size, bytes.size - pendingAt)
                    System.arraycopy(bytes, pendingAt, buffer, 0, n)
                    pendingAt += n
                    if (pendingAt == bytes.size) {
                        pending = null
                        pendingAt = 0
                    }
                    return n
                }
                entry?.let { body ->
                    if (remaining <= 0) {
                        entry = null
                        body.close()
                        continue
                    }
                    val n = body.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                    if (n < 0) {
                        // `advance` has already moved `index` past the current file.
                        throw IOException("fenvevo: ${files[index - 1].entry} ended $remaining bytes early")
                    }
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
            // A nested file already holds its bytes, so no jar is opened for it.
            file.body?.let {
                entry = ByteArrayInputStream(it)
                // Only `length` bytes are sent, the count the record declared. A body shorter than
                // that makes the read below throw.
                remaining = file.length
                return
            }
            val archive = jar(file.jar)
            val found =
                archive.getEntry(file.entry)
                    ?: throw IOException("fenvevo: ${file.jar.name} no longer holds ${file.entry}")
            // The previous body was fully read and closed before `advance` runs, so `jar()`
            // closing the old archive leaves no stream open on it.
            entry = archive.getInputStream(found)
            remaining = file.length
        }

        /** The jar to copy from, reopened only when the file comes from another one. */
        private fun jar(from: File): JarFile {
            // Consecutive files from one jar reuse it, and switching jars closes the old one
            // first.
            open?.let { if (openFrom == from) return it }
            open?.close()
            val archive = JarFile(from, false)
            open = archive
            openFrom = from
            return archive
        }

        // "LWMA", format 1, the file count.
        private fun header(): ByteArray =
            ByteArray(HEADER_BYTES).also {
                it[0] = 'L'.code.toByte(); it[1] = 'W'.code.toByte()
                it[2] = 'M'.code.toByte(); it[3] = 'A'.code.toByte()
                it[4] = VERSION.toByte()
                writeInt(it, 5, files.size)
            }

        private fun record(file: Selected): ByteArray {
            val out = ByteArray(RECORD_BYTES + file.namespaceBytes.size + file.pathBytes.size)
            var at = 0
            at = writeShort(out, at, file.namespaceBytes.size)
            at = writeBytes(out, at, file.namespaceBytes)
            at = writeShort(out, at, file.pathBytes.size)
            at = writeBytes(out, at, file.pathBytes)
            // `length` is at most MAX_FILE_BYTES, 1 MiB, so it fits in an Int.
            writeInt(out, at, file.length.toInt())
            return out
        }

        override fun close() {
            // `closed` is set first, so any later read throws.
            closed = true
            pending = null
            try {
                entry?.close()
            } catch (error: Throwable) {
                // Ignored; the jar is still closed below.
            } finally {
                entry = null
                val archive = open
                open = null
                openFrom = null
                archive?.close()
            }
        }
    }

    /**
     * A bundle that must not be sent: a refusal, no files, and an empty stream.
     */
    private class RefusedBundle(
        override val refusal: String,
        override val namespaces: List<AssetNamespace>,
        override val digest: ByteArray,
    ) : AssetBundle {
        /**
         * A refused bundle is an empty stream: every read returns -1.
         */
        override val length: Long get() = 0
        override val fileCount: Int get() = 0

        override fun read(buffer: ByteArray): Int = -1

        override fun close() = Unit
    }

    // -- the entries --------------------------------------------------------

    /**
     * An entry name's `assets/<namespace>/<rest>` decomposed, where `rest` starts
     * with the kind, or null when it is not a block asset.
     *
     * A zip entry may be anything at all, an absolute path or one reaching
     * parents included, and a name like that is dropped here rather than
     * repaired. Any kind other than blockstates, models and textures is refused
     * in the same way.
     */
    private class AssetPath(
        val namespace: String,
        val kind: String,
        val rest: String,
    ) {
        companion object {
            fun of(name: String): AssetPath? {
                // A separator which Windows would take as one is a different path
                // than the one inside the jar.
                if ('\\' in name) return null
                if (name.startsWith("/")) return null
                val parts = name.split('/')
                // At least four parts are needed: `assets`, the namespace, the kind and a file.
                if (parts.size < 4 || parts[0] != "assets") return null
                // A trailing slash or `//` yields an empty part, which `segment` rejects.
                for (i in 1 until parts.size) if (!segment(parts[i])) return null
                if (parts[2] != BLOCKSTATES && parts[2] != MODELS && parts[2] != TEXTURES) return null
                // `assets/foo/blockstates/stone.json` gives namespace `foo`, kind `blockstates`
                // and rest `blockstates/stone.json`.
                return AssetPath(parts[1], parts[2], parts.subList(2, parts.size).joinToString("/"))
            }

            /** A non-empty relative segment, other than `.` and `..`. */
            private fun segment(part: String): Boolean {
                if (part.isEmpty() || part == "." || part == "..") return false
                // Lowercase letters, digits, `_`, `.` and `-` only: nothing which
                // names another drive or another directory.
                for (c in part) {
                    val ok =
                        c in 'a'..'z' || c in '0'..'9' ||
                            c == '_' || c == '.' || c == '-'
                    if (!ok) return false
                }
                return true
            }
        }
    }

    companion object {
        private val MOD_DIRECTORIES = listOf("mods", "plugins")

        /** Where a jar keeps the jars carried inside it, by loader convention. */
        private val NESTED_JAR_PREFIXES = listOf("META-INF/jarjar/", "META-INF/jars/", "jars/")

        private const val VANILLA = "minecraft"

        // The asset kinds AssetPath keeps.
        const val BLOCKSTATES = "blockstates"
        const val MODELS = "models"
        const val TEXTURES = "textures"

        private const val HEADER_BYTES = 9 // "LWMA", the format version, the file count
        private const val RECORD_BYTES = 2 + 2 + 4 // the two name lengths and the body length

        /** The bundle's format version. */
        const val VERSION = 1

        /** The largest number of namespaces reported. */
        const val MAX_NAMESPACES = 1024

        /** The largest number of asset files in a bundle. */
        const val MAX_FILES = 200_000

        /**
         * This is the largest asset file kept, 1 MiB.
         */
        const val MAX_FILE_BYTES = 1L shl 20

        /** The largest bundle sent. */
        const val MAX_BUNDLE_BYTES = 64L shl 20

        /** A namespace or path, written as a two-byte length inside a bundle. */
        private const val MAX_NAME_BYTES = 0xFFFF
        private val BY_NAMESPACE_THEN_PATH =
            Comparator<Selected> { a, b ->
                val byNamespace = a.namespace.compareTo(b.namespace)
                // Names are ASCII, so this order is byte order. Namespace plus path is unique per
                // entry name, so no two files tie.
                if (byNamespace != 0) byNamespace else a.path.compareTo(b.path)
            }

        private fun writeShort(
            out: ByteArray,
            at: Int,
            value: Int,
        ): Int {
            // Values are written big-endian.
            out[at] = ((value ushr 8) and 0xFF).toByte()
            out[at + 1] = (value and 0xFF).toByte()
            return at + 2
        }

        private fun writeInt(
            out: ByteArray,
            at: Int,
            value: Int,
        ): Int {
            out[at] = ((value ushr 24) and 0xFF).toByte()
            out[at + 1] = ((value ushr 16) and 0xFF).toByte()
            out[at + 2] = ((value ushr 8) and 0xFF).toByte()
            out[at + 3] = (value and 0xFF).toByte()
            return at + 4
        }

        private fun writeBytes(
            out: ByteArray,
            at: Int,
            value: ByteArray,
        ): Int {
            System.arraycopy(value, 0, out, at, value.size)
            return at + value.size
        }
    }
}
