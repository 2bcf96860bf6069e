/*
 * Holds one paired peer's record, with optional wake interfaces and an optional expiry time in
 * milliseconds.
 */
package app.lft.core

import java.util.UUID

data class TrustedPeer(
    val id: UUID,
    val name: String,
    val fp: String,
    val pairedAt: String,
    val autoAccept: Boolean,
    val blocked: Boolean,
    val expiresAtMs: Long? = null, // null = permanent
    val wakeNics: List<WakeNic>? = null,
    val wakeSeenAtMs: Long? = null,
) {
    /**
     * Expiry is inclusive: with expiresAtMs 1000 and nowMs 1000 this returns true, while a null
     * expiresAtMs never expires.
     */
    fun isExpired(nowMs: Long): Boolean = expiresAtMs != null && expiresAtMs <= nowMs
}
