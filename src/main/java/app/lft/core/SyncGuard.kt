package app.lft.core

import java.io.File

/**
 * Verifikasi file tujuan SEBELUM mengganti: jika file tujuan tidak sesuai dengan
 * harapan pada [OfferItem] (ada/tidak ada, ukuran, mtime), penggantian ditolak.
 */
object SyncGuard {

    /** Alasan penolakan (null = aman diganti). `renamed` = nama berkas tidak bisa dipakai apa adanya. */
    fun check(root: File, rel: String, item: OfferItem, renamed: Boolean): String? {
        if (renamed) return "nama berkas tidak valid di sistem ini"
        val dst = SyncPaths.resolve(root, rel) ?: return "path tidak aman"
        val exists = dst.isFile
        // Berkas tujuan harus BELUM ADA.
        if (item.mustNotExist == true) return if (exists) "file tujuan sudah ada" else null
        val sz = item.expectSize ?: return null // tanpa ukuran harapan: tidak ada yang diperiksa
        if (!exists) return "file tujuan hilang"
        val mt = dst.lastModified()
        if (dst.length() != sz ||
            Math.abs(mt - (item.expectMtime ?: mt)) > SyncPaths.MTIME_TOLERANCE_MS) {
            return "file tujuan berubah"
        }
        return null
    }
}
