package app.lft.core

/** Panggilback peristiwa sinkronisasi. */
interface SyncListener {
    /** Usulan sinkronisasi baru untuk [pair]. */
    fun onSyncProposal(pair: SyncPair) {}
    /** State/progres [pair] berubah. */
    fun onSyncChanged(pair: SyncPair) {}
}
