/*
 * Tracks one transfer's progress and outcome across threads, pushing each state or progress change
 * to onChange. Once a terminal state is set, setState ignores further changes, and add keeps
 * bytes, a smoothed speed and throttled notifications.
 */
package app.lft.core

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class Job(val id: UUID, val direction: Direction, val peerId: UUID, var peerName: String, val kind: String) {
    @Volatile var state: JobState = JobState.QUEUED
    @Volatile var currentItem: String? = null
    @Volatile var itemsDone = 0
    @Volatile var itemCount = 0
    @Volatile var total: Long = 0
    @Volatile var error: String? = null
    @Volatile var destination: String? = null
    @Volatile var text: String? = null
    @Volatile var cancelled = false
    @Volatile var group: SendGroup? = null
    @Volatile var fetchId: UUID? = null
    @Volatile var onChange: ((Job) -> Unit)? = null
    val conflicts = CopyOnWriteArrayList<String>()
    val createdAt: Long = System.currentTimeMillis()
    @Volatile var retry: (() -> Job)? = null
    /**
     * Retry is offered only with a retry factory and a failed, rejected or cancelled outcome,
     * never after completion.
     */
    val canRetry: Boolean get() = retry != null && (state == JobState.FAILED || state == JobState.REJECTED || state == JobState.CANCELLED)
    private val bytesA = AtomicLong()
    val bytes: Long get() = bytesA.get()
    @Volatile var speed = 0.0
    @Volatile private var lastNotify = 0L
    /**
     * The current speed window starts here; add and reset update it.
     */
    private var lastBytes = 0L
    private var lastTs = System.nanoTime()

    val isFinished get() = state in setOf(JobState.COMPLETED, JobState.FAILED, JobState.CANCELLED, JobState.REJECTED)
    fun setState(s: JobState, err: String? = null) {
        if (isFinished) return // finished jobs keep their final state
        state = s; error = err
        // Rejection or cancellation also marks the job's whole send group as stopped.
        if (s == JobState.REJECTED || s == JobState.CANCELLED) group?.stopped = true
        onChange?.invoke(this)
    }
    /**
     * Sets the byte count to b and starts a new speed window, so speed reads 0 until that window
     * closes.
     */
    fun reset(b: Long) { bytesA.set(b); lastBytes = b; lastTs = System.nanoTime(); speed = 0.0; onChange?.invoke(this) }
    /** Adds transferred bytes; speed is smoothed over windows of at least 0.5 s. */
    fun add(n: Long) {
        val b = bytesA.addAndGet(n)
        val now = System.nanoTime()
        synchronized(this) {
            val dt = (now - lastTs) / 1e9
            if (dt >= 0.5) {
                val inst = (b - lastBytes) / dt
                // The first window takes the raw rate, and later ones blend 40% new with 60% old:
                // 0.4*10 + 0.6*5 = 7 MB/s.
                speed = if (speed == 0.0) inst else 0.4 * inst + 0.6 * speed
                lastBytes = b; lastTs = now
            }
        }
        // notify listeners at most every 250 ms
        val tms = now / 1_000_000
        if (tms - lastNotify >= 250) { lastNotify = tms; onChange?.invoke(this) }
    }
    fun notifyChanged() { onChange?.invoke(this) }
}
