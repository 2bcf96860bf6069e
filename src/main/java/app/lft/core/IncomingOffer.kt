/*
 * Immutable record of one transfer a peer offers, with its size totals, preview and optional text.
 */
package app.lft.core

import java.util.UUID

data class IncomingOffer(
    val sessionId: UUID,
    val peerId: UUID,
    val peerName: String,
    val trusted: Boolean,
    val kind: String,
    val itemCount: Int,
    val totalBytes: Long,
    val preview: List<String>,
    val text: String?,
)
