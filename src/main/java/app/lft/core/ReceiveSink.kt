/*
 * Destination for received files: create opens one ItemWriter per incoming item.
 */
package app.lft.core

import java.io.IOException

interface ReceiveSink {
    val description: String  // human-readable tujuan
    @Throws(TransferFailedException::class, IOException::class)
    fun create(relPath: String, size: Long, mtimeMs: Long): ItemWriter
}
