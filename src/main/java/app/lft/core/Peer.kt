/*
 * Mutable record of a known peer; addresses is a thread-safe list, and lastSeen is the later of
 * lastLocal and lastRemote.
 */
package app.lft.core

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class Peer(
    val id: UUID,
    var name: String,
    var os: String,
    var port: Int,
    var fingerprint: String,
) {
    val addresses = CopyOnWriteArrayList<String>()
    @Volatile var lastLocal = 0L
    @Volatile var lastRemote = 0L
    @Volatile var state = PeerState.ONLINE
    @Volatile var keyChanged = false

    val lastSeen: Long get() = maxOf(lastLocal, lastRemote)
}
