/*
 * Describes one offered file: its id, path, size and mtime, plus optional expected prior values.
 */
package app.lft.core

data class OfferItem(
    val id: Int,
    val path: String,
    val size: Long,
    val mtime: Long,
    val expectSize: Long? = null,
    val expectMtime: Long? = null,
    val mustNotExist: Boolean? = null,
)
