/*
 * Sync file metadata. toMap emits the keys in a fixed order and names mtime as mTime.
 */
package app.lft.core

class SyncEntry(val path: String, val size: Long, val mtime: Long, val hash: String) {
    fun toMap(): Map<String, Any> = linkedMapOf("path" to path, "size" to size, "mTime" to mtime, "hash" to hash)
}
