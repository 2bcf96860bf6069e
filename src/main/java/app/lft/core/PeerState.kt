/*
 * Peer liveness: observe sets ONLINE; sweep demotes quiet ONLINE peers to STALE.
 */
package app.lft.core

enum class PeerState { ONLINE, STALE }
