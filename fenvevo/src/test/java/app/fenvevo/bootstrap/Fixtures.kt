/*
 * Shared fixtures for the bootstrap tests. runtimeJar packs TestRuntime's own class file and a
 * properties file into a jar with chosen manifest attributes, RuntimeCache.put installs such a jar
 * with its digest, Releases publishes signed manifests into a FileReleaseStore folder, and
 * TestContext records log lines for saw(). settings() fixes the poll interval at an hour and turns
 * updateAtStart off, so updates happen only when a test calls check or pollNow. withProperty sets
 * a system property for one block and then restores the old value or clears it.
 */
package app.fenvevo.bootstrap

import app.fenvevo.api.BootstrapContext
import app.fenvevo.api.FenvevoRuntime
import app.fenvevo.api.Handoff
import app.fenvevo.crypto.P256
import io.netty.channel.Channel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest

/**
 * The runtime packed into the test jars (its own class bytes, copied by [runtimeJar]). Its version, and whether its
 * start throws, come from `test-runtime.properties` in its jar; it hands itself over as its handoff, and adds the
 * context to a platform handle that is a collection.
 */
class TestRuntime : FenvevoRuntime, Handoff {
    /**
     * Each jar's class loader finds the test-runtime.properties at that jar's root, which is how
     * one class file reports a different version, and a different failure setting, per jar.
     */
    private val props = Properties().also { p -> TestRuntime::class.java.getResourceAsStream("/test-runtime.properties")?.use { p.load(it) } }
    private val version = props.getProperty("version")

    override fun version(): String = version
    override fun start(context: BootstrapContext, handoff: Handoff?) {
        if (props.getProperty("fail") == "true") throw IllegalStateException("test runtime $version will not start")
        @Suppress("UNCHECKED_CAST")
        (context.platformHandle() as? MutableCollection<Any>)?.add(context)
        context.log("test runtime $version started, handed ${handoff?.handlerName()}")
    }
    override fun prepareHandoff(): Handoff = this
    override fun stop() {}
    override fun handlerName(): String = "runtime $version"
    override fun channels(): Collection<Channel> = emptyList()
}

/**
 * The attributes a valid runtime jar carries; tests make bad jars by replacing an entry or passing
 * an empty map.
 */
val RUNTIME = mapOf("Fenvevo-Runtime-Class" to TestRuntime::class.java.name, "Fenvevo-Api-Version" to "1")

/** A runtime jar of [TestRuntime] with these manifest [attributes], plus an empty [extra] entry if named. */
fun runtimeJar(version: Long, fail: Boolean = false, attributes: Map<String, String> = RUNTIME, extra: String? = null): ByteArray {
    val manifest = Manifest().apply {
        mainAttributes.putValue("Manifest-Version", "1.0")
        attributes.forEach { (k, v) -> mainAttributes.putValue(k, v) }
    }
    val out = ByteArrayOutputStream()
    // The class bytes are the test's own compiled TestRuntime, stored at its package path so the
    // jar's loader can define the class from them.
    JarOutputStream(out, manifest).use { jar ->
        val entries = mapOf(
            "app/fenvevo/bootstrap/TestRuntime.class" to TestRuntime::class.java.getResourceAsStream("TestRuntime.class")!!.readBytes(),
            "test-runtime.properties" to "version=$version\nfail=$fail\n".toByteArray(),
        ) + listOfNotNull(extra).associateWith { ByteArray(0) }
        // Each entry's bytes are written right after putNextEntry; closing the stream ends the
        // last entry and finishes the jar.
        entries.forEach { (name, bytes) -> jar.putNextEntry(JarEntry(name)); jar.write(bytes) }
    }
    return out.toByteArray()
}

/**
 * The digest is computed from the same bytes that are installed, so the two always match.
 */
fun RuntimeCache.put(version: Long, fail: Boolean = false) {
    val jar = runtimeJar(version, fail)
    install(version, jar, Signing.sha256(jar))
}

/**
 * The handle defaults to a plain object; log lines go to a copy-on-write list so bootstrap threads
 * can add lines while a test reads them.
 */
class TestContext(val dir: File, private val handle: Any = Any()) : BootstrapContext {
    val lines: MutableList<String> = CopyOnWriteArrayList()
    override fun dataDirectory() = dir
    override fun platform() = "test"
    override fun platformHandle() = handle
    override fun log(message: String) { lines += message }
    fun saw(part: String) = lines.any { part in it }
}

/** A [FileReleaseStore] folder whose manifests are signed with a key made here ([key], for [BootstrapSettings.keys]). */
class Releases(val root: File) {
    /**
     * Each Releases gets a fresh P-256 pair; only its public half, as key, goes into settings, so
     * a bootstrap given other keys refuses these manifests.
     */
    private val pair = P256.generate()
    val key = TrustedKey("test-key", Base64.getEncoder().encodeToString(pair.public.encoded))
    val store: ReleaseStore = FileReleaseStore(root)
    private var serial = 0

    /** Publishes [jar] as runtime [version]; each other argument spoils one thing. */
    fun publish(
        version: Long, jar: ByteArray = runtimeJar(version), keyId: String = key.id, api: Int = 1, minBootstrap: Int = 1,
        sha: String = Signing.sha256(jar), size: Long = jar.size.toLong(), badSignature: Boolean = false,
    ) {
        // serial gives each publish a new jar path and a new manifest field, so republishing the
        // same version still changes latest.json.
        val path = "runtime/$version-${++serial}.jar"
        File(root, path).apply { parentFile.mkdirs() }.writeBytes(jar)
        val body = ReleaseManifest.render(ReleaseManifest(1, version, "test", api, path, size, sha, keyId, "#$serial", minBootstrap))
        File(root, "runtime/p256").mkdirs()
        File(root, "runtime/p256/latest.json").writeBytes(body)
        // With badSignature the signature covers the body plus one extra byte, so it does not
        // verify against the body actually stored.
        File(root, "runtime/p256/latest.json.sig").writeBytes(P256.sign(pair.private.encoded, if (badSignature) body + 1 else body))
    }
}

const val HOUR = 3_600_000L

/**
 * PinnedKeys.ALL is the default trust list, so tests against a Releases store must pass its key
 * explicitly.
 */
fun settings(store: ReleaseStore?, keys: List<TrustedKey> = PinnedKeys.ALL, liveSwap: Boolean = true, notifyOnly: Boolean = false, settle: Long = HOUR) =
    BootstrapSettings(store, HOUR, settle, liveSwap, notifyOnly, updateAtStart = false, keys = keys)

fun <T> withProperty(name: String, value: String, block: () -> T): T {
    val old = System.getProperty(name)
    System.setProperty(name, value)
    try {
        return block()
    } finally {
        // The old value comes back even when block throws; a property that was unset is cleared
        // rather than set.
        if (old == null) System.clearProperty(name) else System.setProperty(name, old)
    }
}
