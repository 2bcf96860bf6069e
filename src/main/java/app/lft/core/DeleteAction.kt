package app.lft.core

/** Aksi hapus untuk sebuah entri sinkronisasi. */
class DeleteAction(val entry: SyncEntry)
