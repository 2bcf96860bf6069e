package app.lft.core

import java.io.IOException
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Controls a *remote* PC's power and reads its Wake-on-LAN NICs.
 */
class PowerClient(private val node: LftNode) {

    /**
     * Time of the last info attempt per peer, used only by learnOnce for its cooldown.
     */
    private val lastTry = HashMap<UUID, Long>()

    /** Re-read a peer's WoL MACs at most hourly. */
    private val REFRESH_MS = 60 * 60 * 1000L

    /** Back off hard for peers whose WoL MACs are still unknown. */
    private val FAIL_COOLDOWN_MS = 10 * 60 * 1000L

    /**
     * One connection per call, closed after the single reply; a reply of any frame type other than
     * 114 is rejected.
     */
    private fun request(peerId: UUID, payload: Map<String, Any?>): Map<String, Any?> {
        val conn = try {
            node.connectToPeer(peerId)
        } catch (e: Exception) {
            // Any connect failure becomes status "offline", whatever its cause.
            throw PowerException("offline", "tidak dapat terhubung: ${e.message}")
        }
        return conn.use { c ->
            try {
                c.setTimeout(20_000)
                c.wire.send(FrameType.POWER_REQUEST, 0, payload)
                val reply = FrameIO.read(c.wire.input)
                if (reply.type != FrameType.POWER_REPLY) throw ProtocolException("balasan tak terduga: ${reply.type}")
                reply.json()
            } catch (e: IOException) {
                // PC lama tak mengenal frame daya → EOF/Connection reset;
                // beri tahu orangnya.
                throw PowerException(
                    "unsupported",
                    "koneksi ditutup perangkat lain (versi lama?): ${e.message}",
                )
            } catch (e: ProtocolException) {
                // An unexpected reply type surfaces as status "error".
                throw PowerException("error", e.message ?: "protokol")
            }
        }
    }

    /** Live info about a peer's PC. */
    fun info(peerId: UUID): PowerInfo {
        val m = request(peerId, mapOf("op" to "info", "requestId" to UUID.randomUUID().toString()))
        // A missing status counts as "error"; the peer's own message is preferred over the local
        // text.
        val st = m.str("status") ?: "error"
        if (st != "ok") throw PowerException(st, m.str("message") ?: statusText(st))
        val i = m.obj("info") ?: throw PowerException("error", "balasan tanpa info")
        return PowerInfo(
            os = i.str("os"),
            nics = i.list("nics")?.mapNotNull {
                @Suppress("UNCHECKED_CAST")
                (it as? Map<String, Any?>)
            }
                ?.mapNotNull { n -> n.str("mac")?.let { WakeNic(it, n.str("name") ?: "", n.str("kind") ?: "ethernet", n.str("ip"), n.int("prefix") ?: 24) } }
                ?: emptyList(),
            supported = i.list("supported")?.filterIsInstance<String>() ?: emptyList(),
            allowed = i.list("allowed")?.filterIsInstance<String>() ?: emptyList(),
            agentMode = i.str("agentMode"),
            hasPending = i.obj("pending") != null,
        )
    }

    /**
     * Text used only when the peer sends no message; unknown statuses are shown as they are.
     */
    private fun statusText(st: String) = when (st) {
        "forbidden" -> "ditolak: perangkat itu tidak mengizinkan kendali daya (atau belum memberi izin untuk perangkat ini)"
        "rate_limited" -> "terlalu sering; coba lagi sebentar"
        "busy" -> "sudah ada perintah daya yang menunggu di perangkat itu"
        "unsupported" -> "tidak didukung perangkat itu"
        "untrusted" -> "perangkat belum dipasangkan"
        else -> st
    }

    /** Ask a paired peer's PC to perform [op], optionally after [delaySec] seconds.
     *  Returns the epoch-millis the PC says it will act at, or now if it gives none. */
    fun request(peerId: UUID, op: String, delaySec: Int?, force: Boolean): Long {
        // Unknown ops are rejected before any connection is opened.
        require(op in setOf("shutdown", "restart", "sleep", "hibernate")) { "aksi tidak dikenal" }
        val payload = mutableMapOf<String, Any?>(
            "op" to op, "requestId" to UUID.randomUUID().toString(), "force" to force,
        ).apply { if (delaySec != null) put("delaySec", delaySec) }
        val m = request(peerId, payload)
        val st = m.str("status") ?: "error"
        if (st != "ok") throw PowerException(st, m.str("message") ?: statusText(st))
        // An absent or unparseable executeAt falls back to the current time.
        return m.str("executeAt")?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
            ?: System.currentTimeMillis()
    }

    fun cancel(peerId: UUID) {
        val m = request(peerId, mapOf("op" to "cancel", "requestId" to UUID.randomUUID().toString()))
        val st = m.str("status") ?: "error"
        if (st != "ok") throw PowerException(st, m.str("message") ?: statusText(st))
    }

    /**
     * Paired peers eligible for Wake-on-LAN, each flagged with whether it's
     * currently online on this node's LAN.
     */
    fun targets(): List<Pair<TrustedPeer, Boolean>> {
        val online = node.registry.snapshot()
            .filter { it.state == PeerState.ONLINE }
            .map { it.id }
            .toSet()
        // Blocked peers and peers with no known MACs are left out; STALE peers are flagged
        // offline.
        return node.trust.list()
            .filter { !it.blocked && !it.wakeNics.isNullOrEmpty() }
            .map { it to (it.id in online) }
    }

    /**
     * Sends Wake-on-LAN magic packets to each known NIC of a paired peer,
     * wired NICs first. Returns the number of packets sent.
     */
    @Throws(PowerException::class, IOException::class, InterruptedException::class)
    fun wake(peerId: UUID): Int {
        val peer = node.trust.list().find { it.id == peerId && !it.blocked }
            ?: throw PowerException("untrusted", "perangkat belum dipasangkan")
        val nics = peer.wakeNics
        if (nics.isNullOrEmpty()) {
            throw PowerException(
                "unknown",
                "MAC ${peer.name} belum diketahui — perangkat itu harus pernah online (dengan versi terbaru) saat terhubung ke HP ini",
            )
        }
        val ifaces = WakeOnLan.localNics()
        if (ifaces.isEmpty()) {
            throw PowerException("failed", "HP tidak terhubung ke jaringan")
        }
        var sent = 0
        // sortedBy is stable, so wired NICs go first and each kind keeps its stored order.
        for (nic in nics.sortedBy { if (it.kind == "ethernet") 0 else 1 }) {
            // A NIC with an unparseable MAC is skipped; the call fails only if nothing was sent at
            // all.
            val mac = WakeOnLan.parseMac(nic.mac) ?: continue
            sent += WakeOnLan.send(mac, WakeOnLan.plan(ifaces, nic))
        }
        if (sent == 0) {
            throw PowerException("failed", "paket tidak dapat dikirim (periksa koneksi Wi-Fi)")
        }
        return sent
    }

    /**
     * Opportunistic Wake-on-LAN learning: for trusted online peers whose WoL
     * MACs are missing or older than the refresh window, fetches fresh info,
     * with a per-peer retry cooldown.
     */
    fun learnOnce() {
        val now = System.currentTimeMillis()
        val trusted = node.trust.list().associateBy { it.id }
        for (peer in node.registry.snapshot()) {
            if (peer.state != PeerState.ONLINE) continue
            val tp = trusted[peer.id] ?: continue
            // Trust is checked against the current fingerprint, so a peer whose key changed is
            // skipped.
            if (node.trust.evaluatePrefix(peer.id, peer.fingerprint) != TrustStatus.TRUSTED) continue
            if (tp.wakeSeenAtMs != null && now - tp.wakeSeenAtMs!! <= REFRESH_MS) continue
            val last = lastTry[peer.id]
            // Unknown MACs wait 10 minutes between tries, known ones 1 minute: a try at t with no
            // MACs allows the next at t + 600000 ms.
            val cooldown = if (tp.wakeNics == null) FAIL_COOLDOWN_MS else 60_000L
            if (last != null && now - last < cooldown) continue
            // Recorded before the request, so a failed attempt also starts the cooldown.
            lastTry[peer.id] = now
            try {
                val nics = info(peer.id).nics
                // An empty list is not stored, so wakeSeenAtMs stays unchanged and the peer is
                // retried after the cooldown.
                if (nics.isNotEmpty()) node.trust.setWakeInfo(peer.id, nics, now)
            } catch (_: PowerException) {
                // offline / unsupported — backed off until the cooldown lapses
            }
        }
    }
}
