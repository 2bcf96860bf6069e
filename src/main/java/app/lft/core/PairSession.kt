/*
 * Holds one pairing attempt: fixed peer identity and SAS, plus volatile state, TTL values and
 * error visible across threads; decision is a future that completes once with the boolean outcome.
 */
package app.lft.core

import java.util.UUID
import java.util.concurrent.CompletableFuture

class PairSession(
    val id: UUID,
    val peerId: UUID,
    val peerName: String,
    val peerFp: String,
    val sas: String,
    val initiator: Boolean,
) {
    @Volatile var state: PairState = PairState.WAITING_USER
    /** Proposed, peer and chosen TTL values in seconds. */
    @Volatile var proposedTtlSec: Long? = null
    @Volatile var peerTtlSec: Long? = null
    @Volatile var chosenTtlSec: Long? = null
    @Volatile var error: String? = null
    internal val decision = CompletableFuture<Boolean>()
}
