package app.lft.core

/** Unggah [local] ke remote; [remoteExpect] = versi remote yang diharapkan. */
class PushAction(val local: SyncEntry, val remoteExpect: SyncExpect)
