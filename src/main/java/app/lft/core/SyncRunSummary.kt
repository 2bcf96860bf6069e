/*
 * Holds the counts from one sync run and turns them into a one-line log text, where a blocked
 * reason replaces all counts.
 */
package app.lft.core

/** Ringkasan log satu sinkron. */
class SyncRunSummary(
    val push: Int, val pull: Int, val deleteLocal: Int, val deleteRemote: Int,
    val renamed: Int, val conflicts: Int, val identical: Int, val skipped: Int,
    val blocked: String?, val warnings: List<String>, val dryRun: Boolean,
) {
    fun text(): String {
        // A non-null blocked reason returns early, so no counts are shown.
        if (blocked != null) return "DITAHAN: $blocked"
        val pre = if (dryRun) "(simulasi) " else ""
        // The skipped count is added only when it is above zero.
        return "${pre}kirim $push, ambil $pull, hapus lokal $deleteLocal, hapus remote $deleteRemote, konflik $conflicts, sama $identical" +
            (if (skipped > 0) ", dilewati $skipped" else "")
    }
}
