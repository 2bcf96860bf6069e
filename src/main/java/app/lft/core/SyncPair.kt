package app.lft.core

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/** Satu pasangan sinkronisasi antara folder lokal dan folder di peer. */
class SyncPair(
    val id: UUID,
    val peerId: UUID,
    @Volatile var peerName: String,
    /** Path folder di sisi lokal. */
    @Volatile var localPath: String,
    /** Direktori sisi-remote sebagai teks. */
    val remoteDisplay: String,
    val mode: String,
    @Volatile var approved: Boolean,
    @Volatile var enabled: Boolean,
    val ignore: List<String>,
    val createdAt: Long,
    /** [ROLE_INITIATOR] atau [ROLE_RESPONDER]; tetap seumur pair. */
    val role: String = ROLE_RESPONDER,
    @Volatile var intervalMinutes: Int = 0,
) {
    companion object {
        const val ROLE_INITIATOR = "initiator"
        const val ROLE_RESPONDER = "responder"
    }

    val isInitiator: Boolean get() = role == ROLE_INITIATOR

    val cache = HashCache()

    @Volatile var state: String = if (approved) "Idle" else "PendingApproval"
    @Volatile var trigger = false
    @Volatile var nextAttempt = System.currentTimeMillis() + 5_000

    @Volatile var lastRun: Long = 0
    @Volatile var lastResult: String? = null
    @Volatile var lastActivity: Long = 0

    internal var watcher: PairWatcher? = null

    @Volatile internal var cancelRun: Boolean = false

    @Volatile var dirtyDuringRun: Boolean = false

    @Volatile var lastMessage: String? = null
    /** Ringkasan progres transfer untuk UI, null sebelum run. */
    @Volatile var progress: String? = null
    internal val running = AtomicBoolean(false)
}
