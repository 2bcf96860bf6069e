package app.lft.core

// Batas intake offer.
internal const val MAX_ITEMS_PER_OFFER = 10_000
/**
 * Intake cap on an offer's estimated encoded size, in bytes.
 */
internal const val MAX_OFFER_BYTES_ESTIMATE = 2_500_000

/**
 * Batas intake offer: kind dikenal, jumlah item dan perkiraan ukuran (perkiraan pengirim,
 * `relPath.length * 2 + 150` per item) dalam batas, teks dalam [Offer.MAX_TEXT_BYTES], dan tiap
 * path lolos [PathSafety.sanitize]. Pelanggaran -> [ProtocolException].
 */
fun validateOffer(offer: Offer): ValidatedOffer {
    if (offer.kind !in setOf(Offer.KIND_FILES, Offer.KIND_TEXT, Offer.KIND_SYNC)) throw ProtocolException("OFFER: kind tidak dikenal")
    if (offer.items.size > MAX_ITEMS_PER_OFFER) throw ProtocolException("OFFER: terlalu banyak item")
    if (offer.items.sumOf { it.path.length * 2L + 150 } > MAX_OFFER_BYTES_ESTIMATE) throw ProtocolException("OFFER: terlalu besar")
    if (offer.kind == Offer.KIND_TEXT && (offer.text ?: throw ProtocolException("OFFER: teks kosong"))
            .toByteArray(Charsets.UTF_8).size > Offer.MAX_TEXT_BYTES) throw ProtocolException("OFFER: teks terlalu panjang")
    val paths = HashMap<Int, String>()
    val renamed = HashSet<Int>()
    for (item in offer.items) {
        val safe = PathSafety.sanitize(item.path) ?: throw ProtocolException("OFFER: path tidak valid")
        paths[item.id] = safe
        if (safe != item.path.replace('\\', '/')) renamed += item.id
    }
    return ValidatedOffer(offer, paths, renamed)
}

/** Nama perangkat: tidak kosong, tanpa karakter kontrol, paling panjang 64. */
fun isValidName(name: String): Boolean = name.isNotBlank() && name.length <= 64 && name.none { it.isISOControl() }

/** Hanya digit heksadesimal (0-9, a-f, A-F). */
fun isHex(s: String): Boolean = s.isNotEmpty() && s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
