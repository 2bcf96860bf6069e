package app.lft.core

import java.util.concurrent.ConcurrentHashMap

/**
 * Cache in-memori hash konten per-berkas: mengindeks per
 * (path, ukuran, waktu-ubah) agar kita TIDAK menghitung ulang hash untuk
 * berkas yang tidak berubah.
 */
class HashCache {
    private val items = ConcurrentHashMap<String, Triple<Long, Long, String>>()

    fun get(path: String, size: Long, mtime: Long): String? {
        val e = items[path] ?: return null
        return if (e.first == size && e.second == mtime) e.third else null
    }

    fun set(path: String, size: Long, mtime: Long, hash: String) {
        items[path] = Triple(size, mtime, hash)
    }

    /** Buang entri untuk path yang tidak ada di `keep`. */
    fun prune(keep: Set<String>) {
        items.keys.removeIf { it !in keep }
    }
}
