/*
 * Pairs an Offer with int-keyed path strings and a set of renamed keys, empty by default.
 */
package app.lft.core

data class ValidatedOffer(
    val offer: Offer,
    val paths: Map<Int, String>,
    val renamed: Set<Int> = emptySet(),
)
