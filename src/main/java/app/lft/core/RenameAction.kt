package app.lft.core

/**
 * Pindahkan file di remote [from] → [to] tanpa menyentuh konten. [entry] ialah metadata file.
 */
class RenameAction(val from: String, val to: String, val entry: SyncEntry)
