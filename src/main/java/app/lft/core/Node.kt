package app.lft.core

// Batas intake offer.
private const val MAX_ITEMS_PER_OFFER = 10_000
/**
 * Intake cap on an offer's estimated encoded size, in bytes.
 */
private const val MAX_OFFER_BYTES_ESTIMATE = 2_500_000
