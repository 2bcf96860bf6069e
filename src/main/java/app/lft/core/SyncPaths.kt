package app.lft.core

import java.io.File

/** Aturan keamanan path berkas sinkronisasi dan penyaringan berkas internal/diabaikan. */
object SyncPaths {

    const val INTERNAL_PREFIX = ".lft-"
    const val TRASH_DIR = ".lft-trash"

    /** Toleransi selisih mtime saat membandingkan berkas. */
    const val MTIME_TOLERANCE_MS = 2_000L

    /**
     * root/[rel] bila aman; null = ditolak. [rel] harus lolos [PathSafety] tanpa perubahan,
     * tidak memuat segmen internal, dan hasil kanonisnya harus di bawah root kanonis.
     */
    fun resolve(root: File, rel: String): File? {
        val san = PathSafety.sanitize(rel) ?: return null
        if (san != rel.replace('\\', '/')) return null                     // harus sudah dalam bentuk kanonis
        if (san.split('/').any { it.startsWith(INTERNAL_PREFIX, ignoreCase = true) }) return null
        // Kegagalan IO saat kanonisasi = tolak, bukan crash.
        val rootCanon = try { root.canonicalFile } catch (_: Throwable) { return null }
        val dst = File(rootCanon, san)
        val dstCanon = try { dst.canonicalFile } catch (_: Throwable) { return null }
        if (!dstCanon.path.startsWith(rootCanon.path + File.separator)) return null
        return dst
    }

    /** Apakah [rel] dikecualikan dari sinkronisasi: berkas internal, `.lftpart`/`.lftmeta`, atau cocok pola [userIgnore]. */
    fun isInternal(rel: String, userIgnore: List<String>): Boolean {
        val parts = rel.split('/')
        if (parts.any { it.startsWith(INTERNAL_PREFIX, ignoreCase = true) }) return true
        val base = parts.last()
        if (base.endsWith(".lftpart", true) || base.endsWith(".lftmeta", true)) return true
        return userIgnore.any { pat ->
            val p = pat.trim()
            if (p.isEmpty()) return@any false
            // Pola: '*' → karakter apa saja berapa pun, '?' → satu karakter apa saja.
            // Dicocokkan ke nama berkas & path lengkap.
            val rx = p.replace("\\", "/").map {
                when (it) { '*' -> ".*"; '?' -> "."; else -> Regex.escape(it.toString()) }
            }.joinToString("")
            val r = Regex("^$rx$", RegexOption.IGNORE_CASE)
            r.matches(base) || r.matches(rel)
        }
    }
}
