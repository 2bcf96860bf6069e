package app.lft.core

/** Daftar aksi yang direncanakan untuk satu putaran sinkronisasi pasangan. */
class SyncPlan {
    val push = ArrayList<PushAction>()
    val pull = ArrayList<PullAction>()
    val deleteLocal = ArrayList<DeleteAction>()
    val deleteRemote = ArrayList<DeleteAction>()

    val renameLocal = ArrayList<RenameAction>()
    var conflicts = 0
    var identical = 0

    /** Alasan rencana ini tidak boleh dijalankan, atau null. */
    var blockedReason: String? = null

    /** Peringatan planner non-fatal. */
    val warnings = ArrayList<String>()

    val totalActions get() = push.size + pull.size + deleteLocal.size + deleteRemote.size + renameLocal.size
    val isEmpty get() = totalActions == 0
}
