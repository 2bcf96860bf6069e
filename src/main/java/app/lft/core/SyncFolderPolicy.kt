package app.lft.core

import java.io.File

/**
 * Kebijakan pemilihan folder sinkronisasi: penguraian teks path, kanonisasi akar, dan
 * validasi folder yang boleh disinkronkan.
 */
object SyncFolderPolicy {
    private val DRIVE = Regex("^[A-Za-z]:")

    /** Apakah [s] tampak seperti path absolut. Teks kosong bukan path. */
    fun looksAbsolute(s: String?): Boolean {
        val t = s?.trim()
        if (t.isNullOrEmpty()) return false
        return t.startsWith("/") || DRIVE.containsMatchIn(t)
    }

    /** Bentuk kanonis di kabel: pemisah `/`. */
    fun toWire(path: String): String = path.replace('\\', '/')

    /**
     * Uraikan teks folder ke [File]. Teks kosong, lebih dari 1024 karakter, berisi karakter
     * kontrol, path relatif, atau yang memuat bagian "." / ".." ditolak (null).
     */
    fun parse(raw: String?): File? {
        val t = raw?.trim()
        if (t.isNullOrEmpty() || t.length > 1024) return null
        if (t.any { it.code == 0 || it.isISOControl() }) return null
        val normalized = t.replace('\\', '/')
        if (!looksAbsolute(normalized)) return null
        if (normalized.split('/').any { it == ".." || it == "." }) return null
        return File(normalized)
    }

    private fun canon(f: File): File? = try {
        f.canonicalFile
    } catch (_: Throwable) { null }

    /** [child] sama dengan [parent] atau berada di bawahnya. */
    private fun inside(child: File, parent: File): Boolean =
        (child.path + File.separator).startsWith(parent.path + File.separator)

    /** Saling tumpang tindih: sama persis, atau salah satunya berada di bawah yang lain. */
    fun overlaps(a: File, b: File): Boolean = inside(a, b) || inside(b, a)

    /** Akar kanonis unik yang berupa direktori; akar yang gagal dikanonisasi dibuang. */
    fun canonicalRoots(roots: List<File>): List<File> =
        roots.mapNotNull { canon(it) }
            .filter { it.isDirectory }
            .distinctBy { it.path }

    /** Teks path → direktori kanonis, atau null bila tidak sah atau di luar akar mana pun. */
    fun resolveBrowse(raw: String?, roots: List<File>): File? {
        val f = parse(raw) ?: return null
        val c = canon(f) ?: return null
        return if (roots.any { c.path == it.path || inside(c, it) }) c else null
    }

    /**
     * Validasi folder [full] untuk sinkronisasi. Mengembalikan alasan penolakan
     * bila tidak boleh, atau null bila sah.
     *
     * @param roots           akar penyimpanan yang boleh disinkronkan
     * @param dataDir         folder data aplikasi — selalu terlarang
     * @param otherFolders    path lokal pasangan sinkronisasi lain, agar tidak tumpang tindih
     */
    fun check(full: File, roots: List<File>, dataDir: File, otherFolders: List<String>): String? {
        val c = canon(full) ?: return "path tidak valid"
        // 1) harus berada di bawah salah satu akar penyimpanan — BUKAN akar itu sendiri.
        val container = roots.firstOrNull { inside(c, it) }
            ?: return "folder di luar penyimpanan yang boleh disinkronkan"
        if (container.path == c.path) return "akar penyimpanan tidak boleh dipilih; pilih subfolder"
        // 2) folder sistem Android terlarang.
        val rel = c.relativeTo(container).path.replace('\\', '/')
        if (rel.substringBefore('/').equals("Android", ignoreCase = true)) {
            return "folder sistem Android tidak boleh disinkronkan"
        }
        // 3) data aplikasi (kunci) terlarang.
        canon(dataDir)?.let { if (overlaps(c, it)) return "folder data aplikasi (berisi kunci) tidak boleh disinkronkan" }
        // 4) tidak boleh tumpang tindih dengan pasangan lain.
        for (other in otherFolders) {
            val o = canon(File(other)) ?: continue
            if (overlaps(c, o)) return "folder ini tumpang tindih dengan pasangan sinkronisasi lain"
        }
        return null
    }
}
