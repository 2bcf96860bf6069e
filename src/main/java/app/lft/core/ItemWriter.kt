package app.lft.core

import java.io.IOException

/** Sink for the bytes of one received item. */
interface ItemWriter {
    @Throws(IOException::class)
    fun write(b: ByteArray, off: Int, len: Int)
    /** Finishes the item and returns where it was stored. */
    @Throws(IOException::class)
    fun commit(): String
    /**
     * Unlike write and commit, abort declares no IOException.
     */
    fun abort()
}
