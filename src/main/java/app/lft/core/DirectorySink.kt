/*
 * Stores incoming items under a root folder, mirroring their relative paths. Each create call
 * checks that the target stays inside root and picks a free name. It then writes to a ".lftpart"
 * file, which commit closes, stamps with the mtime and renames into place, or which abort deletes.
 */
package app.lft.core

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Menyimpan berkas-berkas pindahan ke sebuah folder tujuan (mirroring relPath). */
class DirectorySink(private val root: File) : ReceiveSink {
    override val description: String get() = root.absolutePath

    override fun create(relPath: String, size: Long, mtimeMs: Long): ItemWriter {
        val target = File(root, relPath)
        // pastikan path tetap di dalam root.
        val rootCanon = root.canonicalFile
        // Comparing canonical paths with a trailing separator rejects ".." escapes and sibling
        // folders such as "root2". A relPath that resolves to root itself also fails.
        if (!target.canonicalFile.path.startsWith(rootCanon.path + File.separator))
            throw TransferFailedException("path keluar dari folder tujuan")
        target.parentFile.mkdirs()
        // hindari tabrakan nama: "(1)", "(2)", …
        var out = target
        var n = 1
        // If a.txt exists, this tries "a (1).txt", then "a (2).txt".
        while (out.exists()) {
            out = File(target.parentFile,
                "${target.nameWithoutExtension} ($n)${if (target.extension.isEmpty()) "" else "." + target.extension}")
            n++
        }
        val part = File(out.path + ".lftpart")
        return object : ItemWriter {
            private val os = BufferedOutputStream(FileOutputStream(part), 65536)
            override fun write(b: ByteArray, off: Int, len: Int) = os.write(b, off, len)
            override fun commit(): String {
                os.close()
                // A zero or negative mtime leaves the file with its write time.
                if (mtimeMs > 0) part.setLastModified(mtimeMs)
                if (!part.renameTo(out)) throw IOException("gagal rename ${part.name}")
                return out.path
            }
            override fun abort() {
                runCatching { os.close() }
                part.delete()
            }
        }
    }
}
