package app.lft.core

class SyncEntry(val path: String, val size: Long, val mtime: Long, val hash: String) {
    fun toMap(): Map<String, Any> = linkedMapOf("" to path, "" to size, "" to mtime, "" to hash)
}
