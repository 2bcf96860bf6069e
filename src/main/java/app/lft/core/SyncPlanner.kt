package app.lft.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Memutuskan aksi bidirectional dari tiga snapshot (lokal skrg, remote skrg, baseline) - mirip perilaku
 * Unison: perubahan BARU sejak snapshot sisi lain dibawa; kalau kedua sisi berubah -> KONFLIK (preserve
 * keduanya, jangan hapus apa pun). Hapus sepihak direplikasi SETELAH di-check belum berubah.
 */
object SyncPlanner {

    /**
     * A mass delete is held only when deletions exceed 10 and also exceed 30% of the baseline.
     * With a baseline of 100, 31 deletions are held and 30 are not. Exactly 10 deletions are never
     * held.
     */
    const val MASS_DELETE_MIN = 10
    const val MASS_DELETE_FRACTION = 0.30

    /**
     * Captures the other side's size and mtime as seen now, passed along with each overwrite of
     * that side.
     */
    fun expectOf(e: SyncEntry) = SyncExpect(e.size, e.mtime, false)

    /**
     * @param local daftar file lokal saat ini
     * @param remote daftar file remote saat ini
     * @param baseline snapshot dari sinkron sukses terakhir (keyed by lowercase path)
     */
    fun plan(
        local: Collection<SyncEntry>,
        remote: Collection<SyncEntry>,
        baseline: Collection<SyncEntry>,
        mode: String,
        localDeviceName: String,
        remoteDeviceName: String,
        force: Boolean = false,
    ): SyncPlan {
        val plan = SyncPlan()
        // index() must run for both sides before the collision warnings are read below.
        val lmap = index(local, plan, "lokal")
        val rmap = index(remote, plan, "remote")
        // Entri baseline pertama untuk tiap path lowercase yang dipakai.
        val bmap = HashMap<String, SyncEntry>()
        for (e in baseline) bmap.putIfAbsent(e.path.lowercase(), e)
        // Pasangan case-collapsed (dilaporkan lewat index sebagai "bentrok:<nama>") sengaja DILEWATI
        // (tak ada aksi tanpa nama pilihan user) -> keluarkan dari union.
        val collidedLower = plan.warnings
            .filter { it.startsWith("bentrok:") }
            .map { it.substring("bentrok:".length).trim().lowercase() }
            .toSet()
        // Sorted so the action lists come out in the same order on every run.
        val all = (lmap.keys + rmap.keys + bmap.keys).filterNot { it in collidedLower }.sorted()

        for (k in all) {
            // Original casing is taken from local first, then remote, then baseline.
            val realPath = lmap[k]?.path ?: rmap[k]?.path ?: bmap[k]?.path ?: continue
            val l = lmap[k]
            val r = rmap[k]
            val b = bmap[k]
            when {
                l != null && r != null -> both(plan, realPath, l, r, b, mode, localDeviceName, remoteDeviceName)
                l != null -> onlyLocal(plan, l, b, mode)
                r != null -> onlyRemote(plan, r, b, mode)
            }
        }

        val deletes = plan.deleteLocal.size + plan.deleteRemote.size
        // With an empty baseline the fraction term is 0, so any run with more than 10 deletions is
        // held. The plan is still fully built; only blockedReason marks it.
        if (!force && deletes > MASS_DELETE_MIN && deletes > baseline.size * MASS_DELETE_FRACTION) {
            plan.blockedReason =
                "penghapusan massal terdeteksi ($deletes file dari ${baseline.size}); periksa folder lalu jalankan dengan konfirmasi/paksa"
        }
        return plan
    }

    /** Path yang sama setelah di-lowercase dianggap BENTROK: kunci itu dikeluarkan dari map dan
     * diperingatkan di [SyncPlan.warnings]. */
    private fun index(entries: Collection<SyncEntry>, plan: SyncPlan, side: String): MutableMap<String, SyncEntry> {
        val map = HashMap<String, SyncEntry>()              // key -> satu entri perwakilan
        val collided = HashSet<String>()                    // key lower yang tabrakan
        for (e in entries) {
            val key = e.path.lowercase()
            // Every later entry with the same key is caught here. The first one stays in the map
            // until the collision loop removes it.
            if (map.putIfAbsent(key, e) != null) collided.add(key)
        }
        for (key in collided) {
            // Nama asli yang bertabrakan (pakai yang PERTAMA muncul).
            val first = entries.first { it.path.lowercase() == key }.path
            map.remove(key)
            // plan() parses the "bentrok:" prefix back to drop the key from every side, so this
            // format must stay in step with it.
            plan.warnings.add("bentrok: $first")
            plan.warnings.add(
                "Nama berbeda hanya huruf besar/kecil di sisi $side: '$first' — dilewati"
            )
        }
        return map
    }

    private fun both(
        plan: SyncPlan, p: String, l: SyncEntry, r: SyncEntry, b: SyncEntry?,
        mode: String, lname: String, rname: String,
    ) {
        // Equal hashes need no transfer in any mode, even when mtimes differ.
        if (l.hash == r.hash) { plan.identical++; return }
        if (mode == "MirrorToRemote") { plan.push.add(PushAction(l, expectOf(r))); return }
        if (mode == "MirrorFromRemote") { plan.pull.add(PullAction(r, expectOf(l), r.path)); return }
        // A missing baseline entry counts as changed. Two differing files with no history
        // therefore become a conflict instead of one silently replacing the other.
        val lChanged = b == null || b.hash != l.hash
        val rChanged = b == null || b.hash != r.hash
        when {
            lChanged && !rChanged -> plan.push.add(PushAction(l, expectOf(r)))
            rChanged && !lChanged -> plan.pull.add(PullAction(r, expectOf(l), r.path))
            else -> {
                plan.conflicts++
                // mtime lebih baru menang; tie -> hash lebih besar menang (deterministik)
                val remoteWins = if (l.mtime != r.mtime) l.mtime > r.mtime else l.hash.compareTo(r.hash) > 0
                if (remoteWins) {
                    plan.pull.add(PullAction(r, SyncExpect.MISSING, conflictName(p, rname, r.mtime)))
                    plan.push.add(PushAction(l, expectOf(r)))
                } else {
                    val lc = conflictName(p, lname, l.mtime)
                    plan.renameLocal.add(RenameAction(p, lc, l))
                    plan.pull.add(PullAction(r, SyncExpect.MISSING, r.path))
                    plan.push.add(PushAction(SyncEntry(lc, l.size, l.mtime, l.hash), SyncExpect.MISSING))
                }
            }
        }
    }

    private fun onlyLocal(plan: SyncPlan, l: SyncEntry, b: SyncEntry?, mode: String) {
        when {
            mode == "MirrorToRemote" -> plan.push.add(PushAction(l, SyncExpect.MISSING))
            mode == "MirrorFromRemote" -> plan.deleteLocal.add(DeleteAction(l))
            b == null -> plan.push.add(PushAction(l, SyncExpect.MISSING)) // baru di lokal
            // A one-sided file is deleted only if it still matches the baseline hash.
            b.hash == l.hash -> plan.deleteLocal.add(DeleteAction(l))     // remote menghapus; lokal tak berubah
            else -> plan.push.add(PushAction(l, SyncExpect.MISSING))      // diedit lokal vs hapus remote -> pertahankan
        }
    }

    private fun onlyRemote(plan: SyncPlan, r: SyncEntry, b: SyncEntry?, mode: String) {
        when {
            mode == "MirrorToRemote" -> plan.deleteRemote.add(DeleteAction(r))
            mode == "MirrorFromRemote" -> plan.pull.add(PullAction(r, SyncExpect.MISSING, r.path))
            b == null -> plan.pull.add(PullAction(r, SyncExpect.MISSING, r.path))  // baru di remote
            b.hash == r.hash -> plan.deleteRemote.add(DeleteAction(r))             // lokal menghapus; remote tak berubah
            else -> plan.pull.add(PullAction(r, SyncExpect.MISSING, r.path))       // diedit remote vs hapus lokal -> pertahankan
        }
    }

    fun conflictName(path: String, deviceName: String, mtimeMs: Long): String {
        val slash = path.lastIndexOf('/')
        val dir = if (slash >= 0) path.substring(0, slash) else ""
        val fileName = path.substring(slash + 1)
        // Only the last dot splits off the extension, so "a.tar.gz" gives ".gz". For ".env" the
        // stem is empty and the whole name becomes the extension.
        val dot = fileName.lastIndexOf('.')
        val ext = if (dot >= 0) fileName.substring(dot) else ""
        val stem = fileName.substring(0, fileName.length - ext.length)
        // UTC and Locale.US give the same ASCII stamp on every device.
        val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(mtimeMs))
        // Characters other than letters, digits, '-', '_' and space are dropped. A name left empty
        // becomes "perangkat".
        var dev = deviceName.filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == ' ' }.trim()
        if (dev.isEmpty()) dev = "perangkat"
        val name = "$stem (konflik $dev $ts)$ext"
        return if (dir.isEmpty()) name else "$dir/$name"
    }
}
