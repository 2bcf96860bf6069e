/*
 * Writes each received file under a root directory through a sibling file ending in .lftpart, so
 * the real path only changes on commit. commit closes the stream, moves the part over any existing
 * file and applies the sender's mtime. abort closes the stream and deletes the part.
 */
package app.lft.core

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class SyncDirectorySink(private val root: File) : ReceiveSink {
    override val description: String get() = root.absolutePath

    override fun create(relPath: String, size: Long, mtimeMs: Long): ItemWriter {
        // When resolve returns null, the path is rejected before anything touches disk.
        val target = SyncPaths.resolve(root, relPath) ?: throw TransferFailedException("path tidak aman")
        target.parentFile?.mkdirs()
        val part = File(target.path + ".lftpart")
        val out = BufferedOutputStream(FileOutputStream(part), 64 * 1024)
        return object : ItemWriter {
            override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
            override fun commit(): String {
                out.close()
                try {
                    Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } catch (e: IOException) {
                    part.delete(); throw IOException("gagal menimpa ${target.name}: ${e.message}")
                }
                // An mtime of zero or less keeps the time the move left on the file.
                if (mtimeMs > 0) target.setLastModified(mtimeMs)
                return target.path
            }
            override fun abort() { runCatching { out.close() }; part.delete() }
        }
    }
}
