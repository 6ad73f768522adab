package app.fenvevo.bootstrap

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * The [ReleaseStore] contract over a directory on disk.
 *
 * It answers as the HTTP store would, down to a tag: the quoted SHA-256 of the manifest, so an
 * unchanged manifest is reported as unchanged.
 */
internal class FileReleaseStore(private val root: File) : ReleaseStore {

    override fun manifest(etag: String?): ManifestFetch? {
        val bytes = readBytesOrThrow(File(root, "runtime/p256/latest.json"))
        // Quoted like an HTTP entity tag, so a tag saved from one call matches the next only while
        // the manifest bytes are identical.
        val tag = "\"${Signing.sha256(bytes)}\""
        // Unchanged means null, and the signature file is then not read at all.
        if (tag == etag) return null
        val signature = readBytesOrThrow(File(root, "runtime/p256/latest.json.sig"))
        return ManifestFetch(bytes, signature, tag)
    }

    override fun fetch(path: String, maxBytes: Long): ByteArray {
        val file = File(root, path)
        // Refused before reading, as the HTTP store refuses an oversized body.
        if (file.length() > maxBytes) throw IOException("$path is ${file.length()} bytes, over the limit")
        return readBytesOrThrow(file)
    }

    private fun readBytesOrThrow(file: File): ByteArray =
        if (file.isFile) FileInputStream(file).use { read(it, 32L * 1024 * 1024) } else throw FileNotFoundException("${file.absolutePath} is not in this release store")
}
