package app.lft.core

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest

/** Memindai folder lokal -> daftar (path relatif, size, mtime, hash). Nama-nama internal `.lft-*` dan symlink DIABAIKAN. */
object SyncScanner {

    /**
     * Memindai folder lokal. [warnings] (opsional, parameter ke-4): folder dan file yang gagal DIBACA
     * (I/O error) di-append ke sini. Pemindaian parsial itu TIDAK aman secara data: file yang gagal
     * dibaca tampak "tak ada" di sisi ini.
     * Bila null, I/O error di-skip diam-diam.
     */
    fun scan(root: File, ignore: List<String>, cache: HashCache, warnings: MutableList<String>? = null): List<SyncEntry> {
        val result = ArrayList<SyncEntry>()
        if (!root.isDirectory) return result
        // Canonicalising follows a symlinked root, so the root itself may be a link even though
        // links below it are skipped.
        val canon = root.canonicalFile
        walk(ignore, cache, result, warnings, canon, "")
        cache.prune(result.map { it.path }.toSet()) // buang entri cache untuk file yang sudah hilang
        return result
    }

    /** Rekursi manual (bukan Files.walk) supaya bisa skip symlink & recover per-item IO error. */
    private fun walk(ignore: List<String>, cache: HashCache, result: ArrayList<SyncEntry>, warnings: MutableList<String>?, dir: File, rel: String) {
        val kids = dir.listFiles()
        // At the root rel is empty, so this warning carries no folder name.
        if (kids == null) {
            // I/O error saat LIST direktori ini: dicatat lalu skip.
            warnings?.add("tidak dapat membaca folder $rel")
            return
        }
        // Sorting by name keeps entry order stable across runs.
        for (f in kids.sortedBy { it.name }) {
            val childRel = if (rel.isEmpty()) f.name else "$rel/${f.name}"
            if (f.name.startsWith(SyncPaths.INTERNAL_PREFIX, ignoreCase = true)) continue             // internal -> abaikan (sebelum symlink check)
            // This must come before isDirectory, which follows links and would recurse into the
            // target.
            if (Files.isSymbolicLink(f.toPath())) continue                           // symlink tak pernah di-sync (anti-loop/escape)
            if (f.isDirectory) { walk(ignore, cache, result, warnings, f, childRel); continue }
            if (!f.isFile) continue
            if (SyncPaths.isInternal(childRel, ignore)) continue
            try {
                val size = f.length()
                val mtime = f.lastModified()
                // The cached hash is reused only when path, size and mtime all match. Otherwise
                // the file is rehashed and the cache updated.
                val hash = cache.get(childRel, size, mtime) ?: hashFile(f).also { cache.set(childRel, size, mtime, it) }
                result.add(SyncEntry(childRel, size, mtime, hash))
            } catch (e: IOException) {
                // I/O error pada SATU file (hilang saat dipindai/terkunci/izin): dicatat + skip.
                warnings?.add("file dilewati ($childRel): ${e.message}")
            }
        }
    }

    /**
     * Reads in 1 MiB chunks and returns 64 lowercase hex characters. Any IOException propagates to
     * the caller.
     */
    fun hashFile(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(1024 * 1024)
            while (true) { val n = ins.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
