package app.lft.core

import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Peer trust store: a JSON list of
 * `{id,name,fp,pairedAt,autoAccept,blocked[,expiresAt][,wake]}` entries.
 *
 * `expiresAt` lets a pairing auto-expire. An entry past its expiry is enforced
 * exactly like an absent one (UNKNOWN) and is removed from the file by
 * [purgeExpired]. Blocking never expires.
 */
class TrustStore(
    private val file: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val lock = Any() // guards `items`
    private var items = LinkedHashMap<UUID, TrustedPeer>() // sync-locked (in-memory mirror of disk file)

    /** Mutation hook; may run on any thread. */
    @Volatile
    var onChanged: (() -> Unit)? = null

    init { load() }

    private fun load() {
        synchronized(lock) {
            items = LinkedHashMap()
            if (!file.exists()) return
            try {
                @Suppress("UNCHECKED_CAST")
                (Json.parse(file.readText()) as? List<Any?>)?.forEach { el ->
                    val o = el as? Map<String, Any?> ?: return@forEach
                    // An entry without a parseable id or fp is skipped. A duplicate id overwrites
                    // the earlier one, so the later entry wins.
                    val id = o.str("id")?.let { runCatching { UUID.fromString(it) }.getOrNull() } ?: return@forEach
                    val fp = o.str("fp")?.lowercase() ?: return@forEach
                    val wakeObj = o.obj("wake")
                    val wakeNics = wakeObj?.list("nics")?.mapNotNull { n ->
                        val m = n as? Map<String, Any?> ?: return@mapNotNull null
                        val mac = m.str("mac") ?: return@mapNotNull null
                        WakeNic(
                            mac = mac,
                            name = m.str("name") ?: "",
                            kind = m.str("kind") ?: "ethernet",
                            ip = m.str("ip"),
                            prefix = m.int("prefix") ?: 24,
                        )
                    }
                    items[id] = TrustedPeer(
                        id = id, name = o.str("name") ?: "", fp = fp,
                        pairedAt = o.str("pairedAt") ?: "", autoAccept = o.bool("autoAccept") ?: false,
                        blocked = o.bool("blocked") ?: false,
                        // A corrupt/absent expiry only forgives; malformed never crashes load.
                        expiresAtMs = o.str("expiresAt")?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() },
                        wakeNics = wakeNics,
                        wakeSeenAtMs = wakeObj?.str("seenAt")?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() },
                    )
                }
            } catch (t: Exception) { items = LinkedHashMap() } // corrupt file: start fresh
        }
    }

    private fun save() {
        val data = items.values.map { p ->
            buildMap<String, Any?> {
                put("id", p.id.toString()); put("name", p.name); put("fp", p.fp)
                put("pairedAt", p.pairedAt); put("autoAccept", p.autoAccept); put("blocked", p.blocked)
                p.expiresAtMs?.let { put("expiresAt", Instant.ofEpochMilli(it).toString()) }
                p.wakeNics?.let { nics ->
                    put("wake", buildMap<String, Any?> {
                        put("nics", nics.map { mapOf("mac" to it.mac, "name" to it.name, "kind" to it.kind, "ip" to it.ip, "prefix" to it.prefix) })
                        // A missing seenAt is written as epoch zero.
                        put("seenAt", Instant.ofEpochMilli(p.wakeSeenAtMs ?: 0).toString())
                    })
                }
            }
        }
        val text = Json.stringify(data)
        file.parentFile?.mkdirs()
        // Writing to a side file first means a partial write never replaces the previous store.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(text)
        // Some platforms refuse to rename over an existing file, so the target is deleted and the
        // rename retried. Between those two steps no store file exists on disk.
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }

    fun list(): List<TrustedPeer> = synchronized(lock) {
        val now = clock() // expired non-blocking entries are invisible (enforced as UNKNOWN)
        // Blocked entries stay listed even after their expiry, because blocking never lapses.
        items.values.filter { !it.isExpired(now) || it.blocked }.sortedBy { it.name.lowercase() }
    }

    /** Gate lookup; does not sweep expired entries (see [purgeExpired]).
     *  Absent => UNKNOWN; blocked => BLOCKED; expired => UNKNOWN;
     *  same id with a different fp => KEY_CHANGED; else TRUSTED. */
    fun evaluate(id: UUID, fp: String): TrustStatus = synchronized(lock) {
        val p = items[id] ?: return TrustStatus.UNKNOWN
        when {
            // Blocked is checked before expiry, so an expired block still reports BLOCKED.
            p.blocked -> TrustStatus.BLOCKED
            p.isExpired(clock()) -> TrustStatus.UNKNOWN
            fingerprintsMatch(p.fp, fp) -> TrustStatus.TRUSTED
            else -> TrustStatus.KEY_CHANGED
        }
    }

    /** [evaluate] for a fingerprint known only by its first characters, as [PeerRegistry] keeps
     *  it: the stored fingerprint stands in when it starts with [fpPrefix] (16 characters at
     *  least), so the same key is TRUSTED and a changed one is not. */
    internal fun evaluatePrefix(id: UUID, fpPrefix: String): TrustStatus = evaluate(id,
        synchronized(lock) { items[id]?.fp }?.takeIf { fpPrefix.length >= 16 && it.startsWith(fpPrefix, ignoreCase = true) } ?: fpPrefix)

    fun isAutoAccept(id: UUID): Boolean = synchronized(lock) {
        items[id]?.let { it.autoAccept && !it.blocked && !it.isExpired(clock()) } ?: false
    }

    /** Add or replace a trusted entry (re-pair replaces fp and clears blocked;
     *  preserves autoAccept and the wake hint). The fingerprint is stored
     *  lowercase; [fingerprintsMatch] nevertheless compares case-insensitively. */
    fun add(id: UUID, name: String, fp: String, expiresAtMs: Long? = null) = mutate {
        val fp = fp.lowercase()
        // pairedAt comes from the wall clock, not the injected `clock`.
        val pairedAt = Instant.now().toString()
        it[id] = TrustedPeer(
            id, name, fp, pairedAt, autoAccept = it[id]?.autoAccept ?: false, blocked = false,
            expiresAtMs = expiresAtMs,
            wakeNics = it[id]?.wakeNics, wakeSeenAtMs = it[id]?.wakeSeenAtMs,
        )
    }

    /** Wake hint: record this device's last-seen NICs. Throttled: an unchanged
     *  NIC set within ten minutes is a no-op (no disk write for a wake hint). */
    fun setWakeInfo(id: UUID, nics: List<WakeNic>, seenAtMs: Long) {
        // The snapshot is read under the lock, but the write happens in a separate locked step.
        val cur = synchronized(lock) { items[id] } ?: return
        // Ten minutes is 600_000 ms. With a previous seenAt of 1_000_000 and a new one of
        // 1_500_000, the gap of 500_000 is under the limit, so an identical NIC list is skipped.
        if (cur.wakeNics == nics && cur.wakeSeenAtMs != null && seenAtMs - cur.wakeSeenAtMs < 600_000) return
        mutate {
            it[id]?.let { p -> it[id] = p.copy(wakeNics = nics, wakeSeenAtMs = seenAtMs) }
        }
    }

    /** Extend/remove an expiry on an existing, non-blocked entry; false if absent or
     *  blocked. */
    fun setExpiry(id: UUID, expiresAtMs: Long?): Boolean {
        val ok = synchronized(lock) { items[id]?.blocked == false }
        // The copy only happens if the entry still exists when mutate runs.
        if (ok) mutate { it[id]?.let { p -> it[id] = p.copy(expiresAtMs = expiresAtMs) } }
        return ok
    }

    /** Remove lapsed non-blocking entries and return them. No write when none
     *  have expired. */
    fun purgeExpired(): List<TrustedPeer> {
        val expired = synchronized(lock) {
            val now = clock()
            items.values.filter { !it.blocked && it.isExpired(now) }
        }
        // Removal goes by the snapshot taken under the lock above; an entry changed since (re-paired)
        // stays.
        if (expired.isNotEmpty()) mutate { m -> expired.forEach { m.remove(it.id, it) } }
        return expired
    }

    fun remove(id: UUID) { mutate { it.remove(id) } }

    fun setAutoAccept(id: UUID, v: Boolean) { mutate { it[id]?.let { p -> it[id] = p.copy(autoAccept = v) } } }

    /** Creates the entry if absent, then sets only its blocked flag. */
    fun setBlocked(id: UUID, name: String, fp: String, v: Boolean) = mutate {
        // A newly blocked peer starts with autoAccept false and already expired, so unblocking a
        // never-paired peer leaves it UNKNOWN (and purged), not trusted.
        val p = it[id] ?: TrustedPeer(id, name, fp.lowercase(), Instant.now().toString(), false, false, clock())
        it[id] = p.copy(blocked = v)
    }

    private fun mutate(change: (LinkedHashMap<UUID, TrustedPeer>) -> Unit) {
        synchronized(lock) {
            change(items)
            save()
        }
        // Runs after the lock is released, so a slow listener never holds up other callers.
        onChanged?.invoke()
    }

    companion object {
        /** 6-digit SAS from both fingerprints and nonces: first four bytes of
         *  SHA-256, modulo 1,000,000, zero-padded. */
        @Throws(NoSuchAlgorithmException::class)
        fun sas(initiatorFp: String, responderFp: String,
                initiatorNonce: String, responderNonce: String): String {
            val msg = "LFT-SAS1|${initiatorFp.lowercase()}|${responderFp.lowercase()}|$initiatorNonce|$responderNonce"
            val d = MessageDigest.getInstance("SHA-256").digest(msg.toByteArray(Charsets.UTF_8))
            // `and 0xff` strips the sign that Byte carries, and Long keeps `shl 24` from going
            // negative. For example, bytes 00 00 30 39 give n = 12345, which becomes "012345".
            val n = ((d[0].toLong() and 0xff) shl 24) or ((d[1].toLong() and 0xff) shl 16) or
                ((d[2].toLong() and 0xff) shl 8) or (d[3].toLong() and 0xff)
            return (n % 1_000_000).toString().padStart(6, '0')
        }

        /** Case-insensitive comparison of the whole fingerprints; both must have
         *  the same length and at least 16 characters. */
        fun fingerprintsMatch(a: String, b: String): Boolean {
            // Fingerprints shorter than 16 characters never match, even when they are identical.
            if (a.length < 16 || b.length < 16) return false
            if (a.length != b.length) return false
            return a.equals(b, ignoreCase = true)
        }
    }
}
