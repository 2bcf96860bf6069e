package app.lft.core

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Sesi di sisi penerima: indeks yang selesai/dilewati, job aktif, dan sink pengganti opsional. */
class ReceiveSession(val sessionId: UUID, val peerId: UUID) {
    @Volatile var job: Job? = null
    @Volatile var sinkOverride: ReceiveSink? = null
    val completed: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    val skipped: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    /** Unix ms terakhir aktivitas. */
    @Volatile var touched: Long = System.currentTimeMillis()
}
