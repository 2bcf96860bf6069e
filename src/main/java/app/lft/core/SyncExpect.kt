package app.lft.core

/** Versi yang diharapkan untuk compare-and-swap. */
class SyncExpect(val size: Long?, val mtime: Long?, val mustNotExist: Boolean) {
    companion object { val MISSING = SyncExpect(null, null, true) }
}
