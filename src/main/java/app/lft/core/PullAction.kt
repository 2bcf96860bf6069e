package app.lft.core

/** Unduh remote → simpan sebagai [saveAs]. [localExpect] = versi lokal basis. */
class PullAction(
    val remote: SyncEntry,
    val localExpect: SyncExpect,
    val saveAs: String
)
