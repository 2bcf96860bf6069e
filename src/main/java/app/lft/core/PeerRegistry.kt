package app.lft.core

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory set of discovered LFT peers; callers read sorted snapshots.
 * A peer becomes STALE when neither a local nor a remote sighting is recent,
 * and is dropped entirely after a longer silence.
 */
class PeerRegistry(
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Keyed by peer id; values are mutated in place by observe and sweep, so snapshot entries can
    // change after they are returned.
    private val peers = ConcurrentHashMap<UUID, Peer>()
    @Volatile var onChanged: (() -> Unit)? = null

    fun snapshot(): List<Peer> = peers.values.sortedBy { it.name.lowercase() }

    fun get(id: UUID): Peer? = peers[id]

    fun observe(
        id: UUID, name: String, os: String, port: Int, fp: String,
        address: String, remote: Boolean,
    ) {
        val now = clock()
        // Only the first 16 characters are kept, lowercased, so a case-only difference never sets
        // keyChanged.
        val shortFp = fp.lowercase().take(16)
        var changed = false
        // The lambda runs only for a new id, so the fingerprint stored here is the one every later
        // sighting is compared against.
        val p = peers.computeIfAbsent(id) {
            changed = true
            Peer(id, name, os, port, shortFp)
        }
        if (p.name != name || p.os != os || p.port != port) {
            p.name = name; p.os = os; p.port = port; changed = true
        }
        if (p.fingerprint != shortFp) {
            // Fingerprint differs from the first sighting — flag for a pin re-check
            p.keyChanged = true; changed = true
        }
        if (address !in p.addresses) {
            // Recently-seen addresses first
            p.addresses.add(0, address)
            changed = true
        }
        if (remote) p.lastRemote = now else p.lastLocal = now
        if (p.state != PeerState.ONLINE) {
            p.state = PeerState.ONLINE
            changed = true
        }
        if (changed) onChanged?.invoke()
    }

    fun remove(id: UUID) {
        if (peers.remove(id) != null) onChanged?.invoke()
    }

    /** Mark stale / expired peers. Called periodically. */
    fun sweep() {
        val now = clock()
        var changed = false
        val it = peers.values.iterator()
        while (it.hasNext()) {
            val p = it.next()
            // Zero means never seen this way, so that age counts as infinite.
            val localAge = if (p.lastLocal == 0L) Long.MAX_VALUE else now - p.lastLocal
            val remoteAge = if (p.lastRemote == 0L) Long.MAX_VALUE else now - p.lastRemote
            when {
                // Removal is checked before staleness, so a long-silent ONLINE peer is dropped
                // directly: local 16s and remote never seen means removed.
                localAge > 15_000L && remoteAge > 40_000L -> {
                    peers.remove(p.id); changed = true
                }
                // Only ONLINE peers turn STALE; the next observe sets them back to ONLINE.
                localAge > 10_000L && remoteAge > 20_000L && p.state == PeerState.ONLINE -> {
                    p.state = PeerState.STALE; changed = true
                }
            }
        }
        if (changed) onChanged?.invoke()
    }
}
