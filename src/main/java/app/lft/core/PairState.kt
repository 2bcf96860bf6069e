/*
 * Pairing session states; a new PairSession starts in WAITING_USER.
 */
package app.lft.core

enum class PairState { WAITING_USER, WAITING_PEER, PAIRED, REJECTED, FAILED, CANCELLED }
