/*
 * Offer is a transfer proposal that travels as a plain map: toMap builds the map and Offer.parse
 * rebuilds an Offer from one. The two must agree on key names, including "mTime" and
 * "expectMTime", which differ from the property names. Range and content checks happen later in
 * validateOffer, not here.
 */
package app.lft.core

import java.util.UUID

data class Offer(
    val sessionId: UUID,
    val kind: String,
    val items: List<OfferItem>,
    val totalBytes: Long,
    val text: String?,
    /** Id pasangan sync tempat offer ini beroperasi; opsional. */
    val syncPairId: UUID? = null,
    /** Direktori tujuan; opsional. */
    val destDir: String? = null,
    /** Id fetch; opsional. */
    val fetchId: UUID? = null,
) {
    fun toMap(): Map<String, Any?> = buildMap {
        put("sessionId", sessionId.toString())
        put("kind", kind)
        // Each item becomes a linked map so its keys keep the order id, path, size, mTime.
        put("items", items.map { item ->
            linkedMapOf<String, Any>(
                "id" to item.id,
                "path" to item.path,
                "size" to item.size,
                "mTime" to item.mtime,
            ).apply {
                // The optional expectations are added only when non-null, so parse reads an absent
                // key back as null.
                item.expectSize?.let { put("expectSize", it) }
                item.expectMtime?.let { put("expectMTime", it) }
                item.mustNotExist?.let { put("mustNotExist", it) }
            }
        })
        put("totalBytes", totalBytes)
        // text is written even when null, while the three optional ids below are left out entirely
        // when null.
        put("text", text)
        if (syncPairId != null) put("syncPairId", syncPairId.toString())
        if (destDir != null) put("destDir", destDir)
        if (fetchId != null) put("fetchId", fetchId.toString())
    }

    /** Parser; data tidak valid → ProtocolException. */
    companion object {
        /**
         * These three kinds are the only ones validateOffer accepts.
         */
        const val KIND_FILES = "files"
        const val KIND_TEXT = "text"
        const val KIND_SYNC = "sync"
        /** Batas item per offer. */
        const val MAX_ITEMS = 100_000
        /** Ukuran maksimum teks (byte) untuk kind=text. */
        const val MAX_TEXT_BYTES = 256 * 1024
        /**
         * Only an unparsable sessionId or a non-map item throws here. Missing fields fall back to
         * sentinels: kind "", id -1, size -1, totalBytes -1 and mtime 0. Malformed syncPairId or
         * fetchId strings quietly become null.
         */
        @Throws(ProtocolException::class)
        fun parse(m: Map<String, Any?>): Offer = Offer(
            sessionId = runCatching { UUID.fromString(m.str("sessionId")) }.getOrNull()
                ?: throw ProtocolException("OFFER: sessionId tidak valid"),
            kind = m.str("kind") ?: "",
            items = (m.list("items") ?: emptyList()).map { iv ->
                val im = iv as? Map<String, Any?> ?: throw ProtocolException("OFFER: item tidak valid")
                OfferItem(
                    id = im.int("id") ?: -1,
                    path = im.str("path") ?: "",
                    size = im.long("size") ?: -1L,
                    mtime = im.long("mTime") ?: 0L,
                    expectSize = im.long("expectSize"),
                    expectMtime = im.long("expectMTime"),
                    mustNotExist = im.bool("mustNotExist"),
                )
            },
            totalBytes = m.long("totalBytes") ?: -1L,
            text = m.str("text"),
            syncPairId = m.str("syncPairId")?.let { runCatching { UUID.fromString(it) }.getOrNull() },
            destDir = m.str("destDir"),
            fetchId = m.str("fetchId")?.let { runCatching { UUID.fromString(it) }.getOrNull() },
        )
    }
}
