/*
 * Moves files into a trash folder under the sync root and deletes old trash. Each move lands in a
 * subfolder named by a UTC timestamp, then removes any parent folders it left empty. cleanup reads
 * those same folder names back as timestamps and deletes batches older than the retention period.
 */
package app.lft.core

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object SyncTrash {
    /**
     * Thirty days in milliseconds (one day is 86,400,000 ms).
     */
    private const val RETENTION_MS = 30L * 86_400_000L

    /**
     * Builds the batch folder name, in UTC so it doesn't depend on the device zone; cleanup parses
     * names with the same pattern.
     */
    private fun stamp(now: Long): String {
        val fmt = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date(now))
    }

    /** Pindah [src] ke .lft-trash/<stempel>/<rel>. Tabrakan nama: tambah (n). */
    fun move(root: File, rel: String, src: File, now: Long) {
        // rel keeps its subfolders under the batch folder, so the original tree layout is kept.
        var dst = File(root, "${SyncPaths.TRASH_DIR}/${stamp(now)}/$rel")
        dst.parentFile?.mkdirs()
        var n = 1
        // If the name is taken, a counter goes before the extension: a.txt becomes a (1).txt, and
        // a file with no extension gets no dot.
        while (dst.exists()) {
            dst = File(dst.parentFile, "${dst.nameWithoutExtension} ($n)" +
                if (dst.extension.isEmpty()) "" else ".${dst.extension}")
            n++
        }
        try {
            Files.move(src.toPath(), dst.toPath())
        } catch (e: IOException) {
            throw IOException("tidak dapat memindahkan ke sampah: ${e.message}")
        }
        // Cleans up from the source's old folder, not the trash side.
        pruneEmptyDirs(root, src.parentFile)
    }

    /**
     * Walks upward from start, deleting each empty folder. It stops at the first folder that is
     * not empty, cannot be listed or cannot be deleted.
     */
    private fun pruneEmptyDirs(root: File, start: File?) {
        val rootPath = root.canonicalPath
        var dir = start
        // The canonical path must be strictly longer than the root's, so root itself and anything
        // outside it are never deleted.
        while (dir != null && dir.canonicalPath.length > rootPath.length && dir.isDirectory) {
            val kids = dir.list() ?: break
            if (kids.isNotEmpty()) break
            val parent = dir.parentFile
            if (!dir.delete()) break
            dir = parent
        }
    }

    /**
     * Entries whose names do not parse as a stamp are skipped and left alone.
     */
    fun cleanup(root: File, now: Long) {
        val trash = File(root, SyncPaths.TRASH_DIR)
        val stamps = trash.listFiles() ?: return
        for (d in stamps) {
            val fmt = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            val ts = runCatching { fmt.parse(d.name)?.time }.getOrNull() ?: continue
            // Age is measured from the stamp in the name, not the file times.
            if (now - ts > RETENTION_MS) d.deleteRecursively()
        }
    }
}
