/*
 * Keeps a persisted list of folder-sync pairs with trusted peers and drives both roles of each
 * pair. On the initiator side, runs scan the local folder, fetch the peer's paged manifest, plan
 * against a saved per-pair baseline, and then apply renames, deletes, pulls and pushes. On the
 * responder side, handle answers proposal, browse, nudge, manifest, delete and pull frames from
 * the peer. The pair list lives in pairs under stateLock and is written to storeFile by save. A
 * scheduler thread on pool polls every 3 s and reads the trigger flags that watchers, nudges and
 * setEnabled set. start must run before watchers and scheduled runs exist, and shutdown stops them
 * and cancels runs.
 */
package app.lft.core

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.min

/**
 * Server (pemegang berkas) + klien (pemrakarsa) sinkronisasi.
 * Keadaan per pasangan disimpan di folder "sync" di samping [storeFile]; perubahan diberitahukan lewat [listener].
 */
class SyncService(
    private val node: LftNode,
    private val rootProvider: () -> File,
    private val storeFile: File,
    private val listener: SyncListener,
) {
    /**
     * Set by start and cleared by shutdown. schedulerLoop leaves its loop once it reads false, and
     * start returns early while it is true.
     */
    @Volatile private var started = false
    /** Apakah perangkat ini mengizinkan pasangan ditambahkan/diubah dari jauh. */
    @Volatile var allowRemote: Boolean = true
    /**
     * Guards membership of pairs and the checks that must see it consistently, such as duplicate
     * folders and the pending-proposal count. The SyncPair fields themselves are written outside
     * this lock.
     */
    private val stateLock = Any()
    /**
     * Holds pairs of both roles: initiator pairs that this device runs and responder pairs that it
     * serves to a peer.
     */
    private val pairs = mutableListOf<SyncPair>()

    /** Halaman manifest yang disiapkan menurut manifestId. (pairId, entri, dibuat). */
    private val prepared = ConcurrentHashMap<UUID, Triple<UUID, List<SyncEntry>, Long>>()

    /**
     * A cached pool gives the scheduler loop, each queued run and each nudge their own thread. The
     * threads are daemons, and shutdownNow interrupts them, which ends the scheduler's sleep and
     * trips checkCancel.
     */
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "lft-sync").apply { isDaemon = true }
    }

    /**
     * Evaluated on every access, so a changed root takes effect for the next relative proposal or
     * listing.
     */
    val root: File get() = rootProvider()
    /**
     * Per-pair baselines are stored here as "<pairId>.state.json", next to the store file.
     */
    private val stateDir: File get() = File(storeFile.parentFile, "sync")

    /**
     * Initializers run in textual order. saveLock is declared further down and is still unset
     * here, so nothing in this block may call save.
     */
    init {
        // Loads first so that the trash cleanup below sees the stored approved pairs. A failing
        // cleanup for one folder does not stop the others.
        load()
        // bersihkan trash lama milik pasangan yang sudah disetujui
        pairs.filter { it.approved }.forEach { p ->
            runCatching { SyncTrash.cleanup(File(p.localPath), System.currentTimeMillis()) }
        }
    }

    // ===== model & persistensi =====

    fun list(): List<SyncPair> = synchronized(stateLock) { pairs.toList() }
    /**
     * Incoming proposals waiting for the user: pairs this device did not initiate and has not
     * approved.
     */
    fun proposals(): List<SyncPair> = synchronized(stateLock) { pairs.filter { !it.approved && !it.isInitiator } }
    /**
     * Returns the live object from the list, so callers change the same SyncPair that the
     * scheduler and handlers read.
     */
    fun find(id: UUID): SyncPair? = synchronized(stateLock) { pairs.find { it.id == id } }

    /**
     * Bypasses validation and persistence. The pair is written only by some later call to save.
     */
    internal fun addApprovedForTest(p: SyncPair) = synchronized(stateLock) { pairs += p }

    /**
     * Folder lokal untuk pasangan [pairId] dari [peerId]. Hanya pasangan yang disetujui dan aktif.
     */
    fun resolveFolder(peerId: UUID, pairId: UUID): File? =
        synchronized(stateLock) {
            // All four conditions must hold. A pending pair, a paused pair, or a matching id from
            // a different peerId yields null.
            val p = pairs.find {
                it.id == pairId && it.peerId == peerId && it.approved && it.enabled
            }
            p?.let { File(it.localPath) }
        }

    /**
     * Replaces the in-memory list with the store contents. A missing store leaves the list empty.
     */
    private fun load() {
        synchronized(stateLock) {
            pairs.clear()
            if (!storeFile.exists()) return
            try {
                // If the top level is not a JSON array, the store is ignored without being
                // renamed, unlike a parse failure.
                val arr = Json.parse(storeFile.readText()) as? List<*> ?: return
                for (o in arr) {
                    val m = o as? Map<String, Any?> ?: continue
                    // An entry without a parseable id or peerId, or without a localPath, is
                    // dropped on its own, and the remaining entries still load.
                    val id = str(m, "id")?.let { runCatching { UUID.fromString(it) }.getOrNull() } ?: continue
                    val peer = str(m, "peerId")?.let { runCatching { UUID.fromString(it) }.getOrNull() } ?: continue
                    // Missing optional keys fall back to defaults: mode TwoWay, approved false,
                    // enabled true, role responder and interval 0.
                    pairs.add(SyncPair(
                        id = id,
                        peerId = peer,
                        peerName = str(m, "peerName") ?: "",
                        localPath = str(m, "localPath") ?: continue,
                        remoteDisplay = str(m, "remoteDisplay") ?: "",
                        mode = str(m, "mode") ?: "TwoWay",
                        approved = bool(m, "approved") ?: false,
                        enabled = bool(m, "enabled") ?: true,
                        ignore = (list(m, "ignore") ?: emptyList()).filterIsInstance<String>(),
                        createdAt = long(m, "createdAt") ?: 0L,
                        role = str(m, "role") ?: SyncPair.ROLE_RESPONDER,
                        intervalMinutes = int(m, "intervalMinutes") ?: 0,
                    ).also { p2 ->
                        p2.lastRun = long(m, "lastRun") ?: 0L
                        // lastRun and lastResult are set after construction because they are not
                        // constructor parameters.
                        p2.lastResult = str(m, "lastResult")
                    })
                }
            } catch (_: Exception) {
                // store rusak: disisihkan sebagai .rusak, mulai dengan daftar kosong
                pairs.clear()
                // Any exception while reading or building entries lands here. The store is moved
                // aside to storeFile plus ".rusak", replacing an earlier one, and the service
                // starts with no pairs. runCatching keeps a failed move from escaping the
                // constructor.
                runCatching {
                    Files.move(
                        storeFile.toPath(),
                        File(storeFile.path + ".rusak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
            }
        }
    }

    /**
     * Serialisasi penulis store. Entri pair disalin di bawah `stateLock`; JSON ditulis lewat
     * .tmp+ATOMIC_MOVE sehingga store tidak pernah tertulis setengah.
     */
    private val saveLock = Any()
    /**
     * Locks are taken in the order saveLock, then stateLock, so a caller holding stateLock must
     * not call save. Concurrent saves queue on saveLock, so two threads never write the .tmp file
     * at once. Returns the path from Files.move.
     */
    private fun save(): Path = synchronized(saveLock) {
        // Only the map building runs under stateLock. Serialization and file IO below happen after
        // it is released, so list readers are not held up by disk writes.
        val snapshot: List<LinkedHashMap<String, Any?>> = synchronized(stateLock) {
            pairs.map { p ->
                linkedMapOf<String, Any?>(
                    "id" to p.id.toString(),
                    "peerId" to p.peerId.toString(),
                    "peerName" to p.peerName,
                    "localPath" to p.localPath,
                    "remoteDisplay" to p.remoteDisplay,
                    "mode" to p.mode,
                    "approved" to p.approved,
                    "enabled" to p.enabled,
                    "ignore" to p.ignore,
                    "createdAt" to p.createdAt,
                    "role" to p.role,
                    "intervalMinutes" to p.intervalMinutes,
                    "lastRun" to p.lastRun,
                    "lastResult" to p.lastResult,
                )
            }
        }
        // Runtime fields such as state, progress, trigger and nextAttempt are not in the snapshot,
        // so they do not survive a restart.
        val json = Json.stringify(snapshot)
        storeFile.parentFile?.mkdirs()
        // The tmp file sits in the same directory as the store, which keeps it on the same file
        // system for ATOMIC_MOVE. A crash mid-write leaves only the tmp file damaged.
        val tmp = File(storeFile.path + ".tmp")
        tmp.writeText(json)
        Files.move(tmp.toPath(), storeFile.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /**
     * Every visible change goes through the listener. It is called from pool threads as well as
     * from the caller's thread.
     */
    private fun changed(p: SyncPair) = listener.onSyncChanged(p)

    /**
     * message and progress are overwritten, so passing null clears the previous text.
     */
    private fun setState(p: SyncPair, state: String, message: String? = null, progress: String? = null) {
        p.state = state
        p.lastMessage = message
        p.progress = progress
        changed(p)
    }

    // ===== siklus hidup =====

    fun start() {
        // A second call does nothing while the service is started.
        if (started) return
        started = true
        // Works on a snapshot from list(). Pairs added or enabled later get their watcher from
        // approve, addPair, onPropose, runCore or setEnabled.
        for (p in list().filter { it.approved && it.enabled }) startWatcher(p)
        // The scheduler occupies one pool thread until shutdown.
        pool.execute { schedulerLoop() }
    }

    /**
     * started is cleared first so the scheduler leaves its loop even if its thread is not
     * interrupted.
     */
    fun shutdown() {
        started = false
        for (p in list()) {
            // cancelRun is read by checkCancel between actions and during waits, so a running run
            // stops at its next check rather than mid-file.
            p.watcher?.stop()
            // hentikan run yang sedang berjalan
            p.cancelRun = true
        }
        // Interrupts pool threads: the scheduler's sleep throws InterruptedException, and waitJob
        // cancels its transfer job.
        pool.shutdownNow()
    }

    /**
     * Polls every 3 s instead of sleeping until nextAttempt. This way triggers from watchers,
     * nudges, approvals and setEnabled start a run within about one tick.
     */
    private fun schedulerLoop() {
        // Starting at 0 makes the first tick run the trash cleanup. After that it repeats whenever
        // more than 21,600,000 ms (6 h) have passed.
        var lastTrash = 0L
        try {
            while (started) {
                Thread.sleep(3_000)
                val now = System.currentTimeMillis()
                for (p in list()) {
                    // Only initiator pairs are run here. Responder pairs act only when a request
                    // arrives through handle.
                    if (!p.isInitiator) continue
                    if (!p.enabled) continue
                    if (p.state == "Rejected") continue // ditolak: tidak diulangi otomatis
                    // A pair that is already running is skipped. Its trigger stays set and is
                    // consumed on a later tick.
                    if (p.running.get()) continue
                    // Example: intervalMinutes 15 and a run that finished at T give nextAttempt
                    // T+900,000 ms, so the pair is due on the first tick at or after that time.
                    // With interval 0, only trigger starts a run.
                    val due = p.trigger ||
                        (p.intervalMinutes > 0 && now >= p.nextAttempt)
                    if (due) {
                        // Cleared before the run is queued, so an event during the run sets it
                        // again and leads to another run.
                        p.trigger = false
                        pool.execute {
                            // run records failures in the pair's state and nextAttempt itself, so
                            // the exception is dropped here. run's running guard turns a duplicate
                            // start into busy.
                            try { run(p.id, force = false, dryRun = false) } catch (_: Exception) {}
                        }
                    }
                }
                // bersihkan trash sinkronisasi pasangan yang disetujui tiap enam jam
                if (now - lastTrash > 21_600_000L) {
                    // All pairs use this tick's now as the cleanup time.
                    for (p in list().filter { it.approved }) {
                        runCatching { SyncTrash.cleanup(File(p.localPath), now) }
                    }
                    lastTrash = now
                }
                // bersihkan halaman manifest basi (>5 menit)
                prepared.entries.removeIf { now - it.value.third > 5 * 60_000 }
            }
        } catch (_: InterruptedException) {}
    }

    // ===== sisi pemegang: tanggapi usulan =====

    /** Menyetujui usulan. [folder] menggantikan folder lokal yang diusulkan bila diberikan. */
    fun approve(id: UUID, folder: File? = null): SyncPair {
        // find matches a pair of any role. When folder is given, it replaces the proposed
        // localPath.
        val p = find(id) ?: throw IOException("usulan tidak ditemukan")
        val f = folder ?: File(p.localPath)
        // Creates the folder if it is missing. A path that exists as a regular file fails here.
        if (!f.isDirectory && !f.mkdirs()) throw IOException("folder tidak dapat dibuat: ${f.path}")
        // tak boleh ada dua pasangan mengelola folder fisik yang sama
        synchronized(stateLock) {
            // The check and the update share one stateLock section, so two approvals cannot both
            // claim the same path.
            if (pairs.any { it !== p && it.approved && it.localPath == f.path })
                throw IOException("folder ini sudah dipakai pasangan sinkronisasi lain")
            p.localPath = f.path
            p.approved = true
            p.enabled = true
        }
        p.state = "Idle"
        // Persists the approval, starts watching the folder and notifies the listener. It then
        // tells the initiator asynchronously so that it can start a run without waiting for its
        // interval.
        save(); startWatcher(p); changed(p)
        nudge(p, "approved")
        return p
    }

    /**
     * Only pending incoming proposals can be rejected. Approved pairs and self-initiated pairs
     * return false.
     */
    fun reject(id: UUID): Boolean = remove(id, onlyPending = true)

    /**
     * Stops the watcher and flags cancel before dropping the pair, so a run in progress ends at
     * its next checkCancel.
     */
    fun remove(id: UUID, onlyPending: Boolean = false): Boolean {
        val removed = synchronized(stateLock) {
            // This return inside the inline synchronized block leaves remove itself with false, so
            // nothing is saved for an unknown id.
            val p = pairs.find { it.id == id } ?: return false
            if (onlyPending && (p.approved || p.isInitiator)) return false
            p.watcher?.stop()
            p.cancelRun = true // run yang sedang berjalan dihentikan
            pairs.remove(p)
        }
        if (removed) {
            save()
            // The baseline is deleted too. A pair later re-added with the same id starts with an
            // empty base, so no mass-delete hold applies to its first run.
            File(stateDir, "$id.state.json").delete() // keadaan dasar pasangan ikut dihapus
            // beri tahu pendengar bahwa pasangan dengan id ini hilang
            listener.onSyncChanged(
                SyncPair(id, UUID(0, 0), "", "", "", "", false, false, emptyList(), 0),
            )
        }
        // The listener gets an otherwise empty SyncPair carrying only the removed id.
        return removed
    }

    /**
     * For responder pairs only the flag changes and is saved. handle then answers "paused" to the
     * initiator's requests.
     */
    fun setEnabled(id: UUID, enabled: Boolean) {
        val p = find(id) ?: return
        p.enabled = enabled
        if (p.isInitiator) {
            if (enabled) {
                // Enabling an initiator pair makes the scheduler run it on its next tick.
                p.trigger = true
                if (p.approved) startWatcher(p)
            } else {
                // watcher is reset to null so that startWatcher can create a fresh one when the
                // pair is re-enabled.
                p.watcher?.stop(); p.watcher = null
                p.cancelRun = true // jeda berarti berhenti: run yang berjalan dibatalkan
            }
        }
        save(); changed(p)
    }

    /** Beri tahu perangkat lain untuk segera sinkron (non-blocking). */
    private fun nudge(p: SyncPair, reason: String) {
        // Runs on the pool so the caller never waits for the connection. Any failure, including an
        // unreachable peer, is swallowed.
        pool.execute {
            try {
                val conn = node.connectToPeer(p.peerId)
                conn.use {
                    // The 10 s timeout bounds both the send and the acknowledgement read.
                    it.setTimeout(10_000)
                    // pemberitahuan perubahan status
                    it.wire.send(FrameType.SYNC_NUDGE, 0, mapOf("pairId" to p.id.toString(), "reason" to reason))
                    // Reads a single frame of at most 4096 bytes as the acknowledgement. Its
                    // contents are not checked.
                    FrameIO.read(it.wire.input, 4096) // ack
                }
            } catch (_: Exception) { /* peer tak terjangkau: diabaikan */ }
        }
    }

    /**
     * Jelajah folder perangkat jarak jauh agar folder tujuan bisa dipilih. [abs] true = drive/folder
     * absolut (perangkat lain harus mendukungnya); false = subfolder di bawah root perangkat lain.
     * Hasil: (root, path, daftar subfolder).
     */
    fun browseRemote(peerId: UUID, path: String?, abs: Boolean = true):
        Triple<String, String, List<String>> {
        // Uses request's default 5-minute timeout. A refusal from the peer arrives as a
        // SyncException with its status.
        val body = request(
            peerId, FrameType.SYNC_LIST,
            mapOf("path" to (path ?: ""), "abs" to abs),
            FrameType.SYNC_LIST_REPLY,
        ).json()
        // A peer that handled an absolute request answers with abs true. A missing flag means it
        // listed relative folders instead, so the result is discarded and reported as unsupported.
        if (abs && bool(body, "abs") != true) throw unsupportedPeer(peerId)
        return Triple(
            str(body, "root") ?: "",
            str(body, "path") ?: "",
            (list(body, "dirs") ?: emptyList()).filterIsInstance<String>(),
        )
    }

    /** Pesan untuk perangkat lain yang belum mendukung penjelajahan absolut. */
    private fun unsupportedPeer(peerId: UUID): SyncException {
        // Falls back to a generic name when the peer is not in the registry.
        val name = node.registry.get(peerId)?.name ?: "perangkat lain"
        return SyncException(
            "unsupported",
            "$name menjalankan versi LokalFileTransfer yang lebih lama dan belum " +
                "mendukung menjelajah drive/folder dari jauh. Perbarui aplikasi di " +
                "$name ke versi terbaru, lalu coba lagi.",
        )
    }

    // ===== sisi pemrakarsa: tambah pasangan (proposal) =====

    fun addPair(peerId: UUID, localDir: File, remoteFolder: String,
                mode: String, intervalMinutes: Int, ignore: List<String> = emptyList()): SyncPair {
        // The peer must currently be known to node.registry. Otherwise the proposal fails as
        // offline before anything is sent.
        val peer = node.registry.get(peerId)
            ?: throw SyncException("offline", "perangkat tidak ditemukan di jaringan")
        // Only TRUSTED passes. Every other trust status stops the proposal.
        if (node.trust.evaluatePrefix(peer.id, peer.fingerprint) != TrustStatus.TRUSTED)
            throw SyncException("untrusted", "pasangkan (pairing) perangkat ini lebih dulu")
        if (mode !in setOf("TwoWay", "MirrorToRemote", "MirrorFromRemote"))
            throw SyncException("invalid", "mode tidak dikenal")
        // Accepts 0 to 1440 inclusive, so 1441 is rejected. 0 means runs happen only on triggers.
        // configure clamps instead of rejecting.
        if (intervalMinutes < 0 || intervalMinutes >= 1441)
            throw SyncException("invalid", "interval 0–1440 menit")
        if (!localDir.isDirectory && !localDir.mkdirs())
            throw SyncException("invalid", "folder lokal tidak dapat dibuat: ${localDir.path}")
        // The canonical path is the form that is stored and compared in the duplicate checks
        // below.
        val cdir = localDir.canonicalFile
        // Folder tujuan: path absolut dikirim sebagai remotePath; selain itu nama subfolder
        // di bawah root perangkat lain.
        val remoteAbs: String?
        val folder = if (SyncFolderPolicy.looksAbsolute(remoteFolder)) {
            // Example: "E:\Data\" becomes "E:/Data". "E:\" becomes "E:" and is rejected just
            // below.
            val raw = remoteFolder.trim().replace('\\', '/').trimEnd('/')
            // akar drive ("E:") tidak boleh dijadikan folder sinkron
            if (raw.isEmpty() || raw.endsWith(":"))
                throw SyncException(
                    "invalid",
                    "pilih subfolder, bukan akar drive",
                )
            // Any "." or ".." segment is rejected rather than resolved, for example "D:/a/../b".
            if (raw.split('/').any { it == ".." || it == "." })
                throw SyncException("invalid", "path tujuan tidak valid")
            // A non-null remoteAbs marks the absolute case for both the payload and the pending
            // check after the reply.
            remoteAbs = raw
            raw
        } else {
            remoteAbs = null
            // Example: "/Photos/" becomes "Photos". An empty name takes the local folder's own
            // name.
            val name = remoteFolder.trim().replace('\\', '/').trim('/')
            val fname = if (name.isEmpty()) cdir.name else name
            // The sanitized result is only checked for null. The name that is stored and sent is
            // fname as written.
            PathSafety.sanitize(fname)
                ?: throw SyncException("invalid", "nama folder tujuan tidak valid")
            fname
        }
        // tak duplikat (sisi pemrakarsa)
        synchronized(stateLock) {
            // Same peer, same canonical local path and the same remote name ignoring case counts
            // as a duplicate proposal.
            if (pairs.any {
                    it.isInitiator && it.peerId == peerId && it.localPath == cdir.path &&
                        it.remoteDisplay.equals(folder, ignoreCase = true)
                })
                throw SyncException("invalid", "pasangan yang sama sudah ada")
            // A local folder already used by any approved pair, of either role, is refused.
            if (pairs.any { it.approved && it.localPath == cdir.path })
                throw SyncException("invalid", "folder ini sudah dipakai pasangan sinkronisasi lain")
        }
        // Blank patterns are dropped and at most 100 are kept. onPropose applies the same limits
        // on the other side.
        val ig = ignore.filter { it.isNotBlank() }.take(100)
        // The pair is built before the request but added to pairs only after an accepted reply. A
        // failed or refused proposal therefore leaves nothing stored.
        val pair = SyncPair(
            id = UUID.randomUUID(), peerId = peerId, peerName = peer.name,
            localPath = cdir.path, remoteDisplay = folder, mode = mode,
            approved = false, enabled = true, ignore = ig, createdAt = System.currentTimeMillis(),
            role = SyncPair.ROLE_INITIATOR, intervalMinutes = intervalMinutes,
        )
        // kirim proposal untuk disetujui di sisi jarak jauh
        val propPayload = linkedMapOf<String, Any?>(
            "pairId" to pair.id.toString(), "mode" to mode,
            "remoteFolder" to if (remoteAbs != null) "" else folder,
            "localDisplay" to cdir.path, "ignore" to ig,
        )
        // The absolute target travels in remotePath, with remoteFolder left empty. onPropose
        // treats any non-blank remotePath as absolute.
        if (remoteAbs != null) propPayload["remotePath"] = remoteAbs
        // SYNC_REPLY is the expected type here, so request returns the status frame instead of
        // throwing. Connection failures still throw as offline.
        val res = request(peerId, FrameType.SYNC_PROPOSE, propPayload, FrameType.SYNC_REPLY).json()
        val status = str(res, "status")
        // Any status other than pending or approved, such as forbidden, invalid or busy, aborts
        // with the peer's message when it sent one.
        if (status != "pending" && status != "approved") {
            // pesan sisi jarak jauh bila ada, selain itu kode status
            throw SyncException(status ?: "error", str(res, "message") ?: (status ?: "ditolak"))
        }
        // usulan absolut yang hanya berstatus pending berarti perangkat lain belum mendukungnya
        if (remoteAbs != null && status == "pending")
            // The onPropose shown here answers an absolute proposal only with approved, forbidden
            // or invalid, never pending. A pending answer for an absolute path therefore comes
            // from a peer that ignored remotePath.
            throw unsupportedPeer(peerId)
        pair.approved = (status == "approved")
        // An approved pair is triggered so the scheduler runs it within one tick.
        pair.trigger = pair.approved
        pair.state = if (pair.approved) "Idle" else "PendingApproval"
        pair.lastMessage = if (pair.approved) null
        else "menunggu persetujuan di ${peer.name} (pengaturan jarak jauh dimatikan di sana)"
        synchronized(stateLock) { pairs.add(pair) }
        save()
        // Only approved pairs get a watcher now. A pending initiator pair gets one in runCore once
        // a manifest arrives.
        if (pair.approved) startWatcher(pair)
        changed(pair)
        return pair
    }

    /**
     * Clamps instead of rejecting: 2000 becomes 1440 and -5 becomes 0. nextAttempt keeps its old
     * value until the next finished run recomputes it.
     */
    fun configure(id: UUID, intervalMinutes: Int) {
        val p = find(id) ?: return
        p.intervalMinutes = intervalMinutes.coerceIn(0, 1440)
        save(); changed(p)
    }

    // ===== transport klien =====

    private fun request(peerId: UUID, type: Int, payload: Map<String, Any?>,
                        expect: Int, timeoutMs: Int = 300_000): Frame {
        // Connection failures become status offline, which run maps to WaitingForPeer with a 20 s
        // retry.
        val conn = try {
            node.connectToPeer(peerId)
        } catch (e: Exception) {
            throw SyncException("offline", "tidak dapat terhubung: ${e.message}")
        }
        // use closes the connection on every path, including the throws below.
        conn.use {
            try {
                // The default is 300,000 ms (5 min). fetchManifest passes 900,000 ms instead.
                it.setTimeout(timeoutMs)
                it.wire.send(type, 0, payload)
                // Exactly one reply frame is read per request.
                val resp = FrameIO.read(it.wire.input)
                // balasan status; berarti permintaan ditolak bila bukan itu yang diharapkan
                if (resp.type == FrameType.SYNC_REPLY && expect != FrameType.SYNC_REPLY) {
                    // A SYNC_REPLY in place of the expected type is the responder's refusal, such
                    // as unknown, pending, paused or untrusted. Its status becomes the exception
                    // status so that run can map it to a pair state.
                    val m = resp.json()
                    val status = str(m, "status") ?: "error"
                    throw SyncException(status, str(m, "message") ?: statusText(status))
                }
                if (resp.type != expect)
                    throw ProtocolException("balasan sinkronisasi tak terduga: ${resp.type}")
                return resp
            } catch (e: SyncException) {
                // Rethrown first so that a status set above is not replaced by the handlers below.
                throw e
            } catch (e: IOException) {
                // perangkat lain menutup koneksi, mis. versi yang tidak mengenal opcode sinkronisasi
                throw SyncException("offline",
                    "koneksi ditutup perangkat lain (versi tanpa fitur sinkronisasi?): ${e.message}")
            } catch (e: ProtocolException) {
                throw SyncException("error", e.message ?: "protokol")
            }
        }
    }

    /**
     * Statuses not listed here are shown as the raw code.
     */
    private fun statusText(s: String) = when (s) {
        "paused" -> "dijeda di perangkat lain"
        "pending" -> "menunggu persetujuan di perangkat lain"
        "unknown" -> "perangkat lain tidak mengenal pasangan ini (ditolak/dihapus)"
        "untrusted" -> "perangkat belum tepercaya"
        else -> s
    }

    /** Ambil & gabung halaman manifest jarak jauh secara berurutan. */
    private fun fetchManifest(p: SyncPair): List<SyncEntry> {
        // Pages are appended in order. The responder keeps one scan per manifestId, so all pages
        // of a run come from the same scan.
        val all = ArrayList<SyncEntry>()
        var manifestId: String? = null
        var page = 0
        while (true) {
            val payload = linkedMapOf<String, Any?>("pairId" to p.id.toString(), "page" to page)
            // Page 0 is sent without an id, so the responder scans fresh. Later pages echo the id
            // from the previous reply.
            if (manifestId != null) payload["manifestId"] = manifestId
            // The timeout is 15 minutes, because the responder scans its folder while answering
            // page 0.
            val m = request(p.peerId, FrameType.SYNC_MANIFEST_REQ, payload,
                FrameType.SYNC_MANIFEST, timeoutMs = 900_000).json()
            manifestId = str(m, "manifestId")
            for (o in list(m, "entries") ?: emptyList<Any>()) {
                // Entries missing path, size or hash are skipped. A missing mTime becomes 0.
                val em = o as? Map<String, Any?> ?: continue
                all.add(SyncEntry(
                    path = str(em, "path") ?: continue,
                    size = long(em, "size") ?: continue,
                    mtime = long(em, "mTime") ?: 0L,
                    hash = str(em, "hash") ?: continue,
                ))
            }
            // Only an explicit true continues the loop. A missing or false hasMore ends it.
            if (bool(m, "hasMore") != true) break
            // Pages 0 to 1000 are accepted, so at most 1001 pages. With the responder's PAGE_SIZE
            // of 10,000, that is about ten million entries.
            page++
            if (page > 1000) throw SyncException("error", "manifest terlalu besar")
        }
        return all
    }

    // ===== base state =====

    private fun loadBase(id: UUID): List<SyncEntry> = try {
        val f = File(stateDir, "$id.state.json")
        // No file means an empty base. An empty base also disables the mass-delete hold in
        // runCore.
        if (!f.exists()) emptyList()
        else (Json.parse(f.readText()) as? List<*> ?: emptyList<Any>()).mapNotNull { o ->
            val m = o as? Map<String, Any?> ?: return@mapNotNull null
            // Entries without path or hash are dropped, and size and mTime default to 0. Any read
            // or parse error yields an empty base.
            SyncEntry(str(m, "path") ?: return@mapNotNull null,
                long(m, "size") ?: 0L, long(m, "mTime") ?: 0L, str(m, "hash") ?: return@mapNotNull null)
        }
    } catch (_: Exception) { emptyList() }

    private fun saveBase(id: UUID, entries: List<SyncEntry>) {
        stateDir.mkdirs()
        val f = File(stateDir, "$id.state.json")
        val tmp = File(f.path + ".tmp")
        // Written to a temp file first, so a crash during the write leaves the previous baseline
        // intact.
        tmp.writeText(Json.stringify(entries.map { it.toMap() }))
        // If renaming over an existing file fails, the old baseline is deleted and the rename is
        // retried.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    // ===== run (pemrakarsa) =====

    /**
     * Jalankan satu siklus sinkronisasi untuk pasangan [id]. [force] melewati penahanan
     * hapus-massal; [dryRun] hanya menghitung rencana.
     */
    fun run(id: UUID, force: Boolean = false, dryRun: Boolean = false): SyncRunSummary {
        // Preconditions are checked in order: the pair exists, has the initiator role, is enabled,
        // and is not already running. Each failure throws its own status without changing the
        // pair's state.
        val p = find(id) ?: throw SyncException("unknown", "pasangan tidak ditemukan")
        if (!p.isInitiator) throw SyncException("invalid", "sinkronisasi dijalankan dari perangkat pemrakarsa")
        if (!p.enabled) throw SyncException("paused", "pasangan sedang dijeda")
        // compareAndSet checks and sets running in one step, so a scheduled run and a manual run
        // cannot overlap. The loser gets busy.
        if (!p.running.compareAndSet(false, true)) throw SyncException("busy", "sinkronisasi sedang berjalan")
        // Reset so that a cancel left over from a pause or shutdown does not stop this new run.
        p.cancelRun = false
        try {
            return runCore(p, force, dryRun, depth = 0)
        } catch (e: SyncException) {
            // Example: a peer answering pending maps to PendingApproval with a 20 s retry. unknown
            // maps to Rejected, which the scheduler then skips. cancelled goes back to Idle.
            val st = when (e.status) {
                "offline" -> "WaitingForPeer"
                "pending" -> "PendingApproval"
                "unknown" -> "Rejected"
                "cancelled" -> "Idle"
                else -> "Error"
            }
            setState(p, st, e.message)
            // unknown means the peer has no such pair, so it is marked not approved here. A later
            // successful manifest fetch in runCore sets it again.
            if (e.status == "unknown") p.approved = false
            // offline and pending retry after 20,000 ms, and everything else after 60,000 ms. The
            // scheduler uses nextAttempt only when intervalMinutes > 0.
            p.nextAttempt = System.currentTimeMillis() +
                if (e.status == "offline" || e.status == "pending") 20_000L else 60_000L
            throw e
        } catch (e: IOException) {
            // Other IO failures are wrapped, so callers of run see only SyncException.
            setState(p, "Error", e.message)
            p.nextAttempt = System.currentTimeMillis() + 60_000L
            throw SyncException("error", e.message ?: "")
        } finally {
            // running is cleared before dirtyDuringRun is read. onFsEvent marks dirty and then
            // rereads running, so every event either reaches this check or sets trigger itself.
            p.running.set(false)
            // perubahan yang muncul saat run berjalan memicu siklus berikutnya
            if (p.dirtyDuringRun) { p.dirtyDuringRun = false; p.trigger = true }
        }
    }

    /**
     * depth is 0 for a run started by run and 1 for the single follow-up pass after conflicts.
     */
    private fun runCore(p: SyncPair, force: Boolean, dryRun: Boolean, depth: Int): SyncRunSummary {
        // Cleared at the start, so only filesystem events during this pass count as dirty.
        p.dirtyDuringRun = false
        setState(p, "Scanning", "memindai folder lokal")
        val localDir = File(p.localPath)
        // local_missing is not in run's status mapping, so it ends as Error with a 60 s retry.
        if (!localDir.isDirectory) throw SyncException("local_missing", "folder lokal tidak ditemukan: ${p.localPath}")

        val scanWarnings = ArrayList<String>()
        // p.cache is shared with the verification scan below. scanWarnings collects the scanner's
        // problems and is appended to the plan.
        val localNow = SyncScanner.scan(localDir, p.ignore, p.cache, scanWarnings)
        setState(p, "Scanning", "mengambil daftar dari ${p.peerName}")
        // A responder that has not approved answers pending. That throws here through request,
        // before anything is planned.
        val remoteNow = fetchManifest(p)
        if (!p.approved) { // manifest diterima berarti perangkat lain sudah menyetujui
            p.approved = true
            // Persisting the approval and starting the watcher here is how a pending initiator
            // pair becomes active once the peer approves.
            save(); startWatcher(p)
        }
        val base = loadBase(p.id)

        // force is passed to the planner as well, in addition to bypassing the hold below.
        val plan = SyncPlanner.plan(localNow, remoteNow, base, p.mode, node.name, p.peerName, force)
        plan.warnings.addAll(scanWarnings)
        // hapus-massal: bila sebelumnya berisi tetapi salah satu sisi kini kosong, run ditahan
        // kecuali dipaksa
        if (!force && plan.blockedReason == null && base.isNotEmpty()) {
            // Only checked when the planner did not already block and a baseline exists. Example:
            // the last baseline lists 50 files and the local scan now returns none; the plan is
            // held instead of applied. The same applies to an empty remote manifest.
            if (localNow.isEmpty())
                plan.blockedReason = "folder lokal kosong padahal sebelumnya berisi (terhapus/terlepas?); periksa lalu jalankan dengan konfirmasi/paksa"
            else if (remoteNow.isEmpty())
                plan.blockedReason = "folder di perangkat lain kosong padahal sebelumnya berisi; periksa lalu jalankan dengan konfirmasi/paksa"
        }

        // Summarized before execution, so a held run or a dry run can return the planned counts.
        val s = summarize(plan, 0, dry = dryRun)
        if (plan.blockedReason != null) {
            // ditahan: tampilkan rencana + peringatan, tanpa menyentuh berkas
            p.lastRun = System.currentTimeMillis()
            p.lastResult = "DITAHAN: ${plan.blockedReason}"
            save()
            // A held run waits at least a minute. Interval 0 still gives now+60,000 ms, although
            // the scheduler ignores nextAttempt for interval 0.
            p.nextAttempt = System.currentTimeMillis() + (p.intervalMinutes.coerceAtLeast(1) * 60_000L)
            // No baseline is saved, so the next run compares against the same base and is held
            // again until forced or the folders are refilled.
            setState(p, "Error", plan.blockedReason)
            return s
        }

        // A dry run neither executes actions nor saves a baseline or lastResult.
        if (dryRun) {
            setState(p, "Idle", "simulasi: ${s.text()}")
            return s
        }

        // terapkan
        var skipped = 0
        // An empty plan skips execute but still verifies and saves a fresh baseline.
        if (!plan.isEmpty) {
            setState(p, "Syncing", "menjalankan ${plan.totalActions} aksi")
            // skipped counts actions that were passed over, refused or failed on either side.
            skipped = execute(p, localDir, plan)
        }

        // verifikasi: rescan lokal, baseline = berkas yang hash-nya cocok dengan manifest jarak jauh
        setState(p, "Scanning", "memverifikasi hasil")
        val localAfter = SyncScanner.scan(localDir, p.ignore, p.cache)
        // The remote side is fetched again only when something was executed. With an empty plan,
        // the earlier manifest is reused.
        val remoteAfter = if (plan.isEmpty) remoteNow else fetchManifest(p)
        val rmap = remoteAfter.associateBy { it.path.lowercase() }
        // Paths compare case-insensitively. A local file enters the baseline only if the remote
        // has the same path with the same hash. Example: a.txt with local hash H1 and remote hash
        // H2 is left out.
        val converged = localAfter.filter { rmap[it.path.lowercase()]?.hash == it.hash }
        saveBase(p.id, converged)

        val summary = summarize(plan, skipped, dry = false)
        p.lastRun = System.currentTimeMillis()
        p.lastResult = summary.text()
        save()
        // Example: interval 30 gives nextAttempt = now + 1,800,000 ms, and interval 0 gives now +
        // 60,000 ms.
        p.nextAttempt = System.currentTimeMillis() + (p.intervalMinutes.coerceAtLeast(1) * 60_000L)
        setState(p, "Idle", if (plan.isEmpty) "sudah sama" else summary.text())

        // ada konflik tanpa aksi terlewat: jalankan satu putaran ulang, bukan loop
        if (plan.conflicts > 0 && depth == 0 && skipped == 0) {
            // The follow-up runs only at depth 0 and only when nothing was skipped, so repeated
            // conflicts cannot loop. It rescans and replans from the new baseline.
            val follow = runCore(p, force = false, dryRun = false, depth = 1)
            // Transfer counts are summed. conflicts comes from the first pass, while identical,
            // skipped, blocked and warnings come from the follow-up only.
            val combined = SyncRunSummary(
                push = summary.push + follow.push,
                pull = summary.pull + follow.pull,
                deleteLocal = summary.deleteLocal + follow.deleteLocal,
                deleteRemote = summary.deleteRemote + follow.deleteRemote,
                renamed = summary.renamed + follow.renamed,
                conflicts = summary.conflicts,
                identical = follow.identical,
                skipped = follow.skipped,
                blocked = follow.blocked,
                warnings = follow.warnings,
                dryRun = false,
            )
            // Replaces the lastResult that the inner pass saved with the combined text.
            p.lastResult = combined.text()
            save()
            setState(p, "Idle", combined.text())
            return combined
        }
        return summary
    }

    /**
     * Counts come from the plan's list sizes, not from what succeeded. skipped is the only figure
     * taken from execution.
     */
    private fun summarize(plan: SyncPlan, skipped: Int, dry: Boolean) = SyncRunSummary(
        push = plan.push.size, pull = plan.pull.size,
        deleteLocal = plan.deleteLocal.size, deleteRemote = plan.deleteRemote.size,
        renamed = plan.renameLocal.size, conflicts = plan.conflicts,
        identical = plan.identical, skipped = skipped,
        blocked = plan.blockedReason, warnings = plan.warnings.toList(), dryRun = dry,
    )

    /**
     * Called between actions and while waiting. shutdown, remove and pausing set cancelRun, and
     * shutdownNow sets the interrupt flag.
     */
    private fun checkCancel(p: SyncPair) {
        if (p.cancelRun || Thread.currentThread().isInterrupted) throw SyncException("cancelled", "dibatalkan")
    }

    /** Terapkan rencana. Mengembalikan jumlah aksi yang dilewati atau gagal. */
    private fun execute(p: SyncPair, root: File, plan: SyncPlan): Int {
        // path tujuan (huruf kecil) dari ganti nama yang gagal: tidak ikut dikirim
        val safeLocalDelete = HashSet<String>()
        // Steps run in a fixed order: renames, local deletes, remote deletes, pulls, then pushes.
        // A SyncException from any step, including cancellation, ends the method, and actions
        // already applied stay applied.
        var skipped = 0

        // 1) ganti nama lokal dulu (hemat kirim)
        for (r in plan.renameLocal) {
            checkCancel(p)
            // A path that resolve refuses comes back as null and is treated like a missing file.
            val from = SyncPaths.resolve(root, r.from); val to = SyncPaths.resolve(root, r.to)
            // Renames only onto a free target, so an existing destination is never overwritten.
            if (from != null && to != null && from.isFile && !to.exists()) {
                to.parentFile?.mkdirs()
                if (!from.renameTo(to)) {
                    // The failed target is recorded in lower case so that step 5 does not push a
                    // file under that name.
                    skipped++
                    safeLocalDelete.add(r.to.lowercase())
                    plan.warnings.add("ganti nama ${r.from} gagal")
                }
            } else {
                // An unresolvable, missing or occupied rename is handled like a failed one, with
                // its target excluded from pushing.
                skipped++
                safeLocalDelete.add(r.to.lowercase())
                plan.warnings.add("tidak dapat mengganti nama ${r.from}")
            }
        }

        // 2) hapus lokal (ke trash, periksa basi)
        val now = System.currentTimeMillis()
        for (d in plan.deleteLocal) {
            checkCancel(p)
            // A path that does not resolve, or is no longer a regular file, is skipped silently
            // and not counted.
            val file = SyncPaths.resolve(root, d.entry.path) ?: continue
            if (!file.isFile) continue
            // Deletes only if the size matches and the mtime is within tolerance of the planned
            // entry. Example: entry size 100 and current length 120 keeps the file, counts it
            // skipped and adds a warning.
            if (file.length() != d.entry.size ||
                abs(file.lastModified() - d.entry.mtime) > SyncPaths.MTIME_TOLERANCE_MS) {
                skipped++; plan.warnings.add("${d.entry.path} berubah, tidak dihapus"); continue
            }
            // Moved into SyncTrash under root rather than removed. All files in this step share
            // one timestamp.
            try { SyncTrash.move(root, d.entry.path, file, now) }
            catch (e: IOException) { skipped++; plan.warnings.add("hapus ${d.entry.path} gagal: ${e.message}") }
        }

        // 3) hapus di perangkat lain (perangkat lain memeriksa basi lalu memindah ke trash)
        for (batch in plan.deleteRemote.chunked(BATCH)) {
            checkCancel(p)
            // Progress shows the batch size. Example: 4500 remote deletes go out as batches of
            // 2000, 2000 and 500.
            setState(p, "Syncing", "menghapus di ${p.peerName}", "${batch.size} berkas")
            val payload = linkedMapOf<String, Any?>(
                "pairId" to p.id.toString(),
                "items" to batch.map { d -> linkedMapOf<String, Any?>(
                    "path" to d.entry.path, "size" to d.entry.size, "mTime" to d.entry.mtime,
                ) },
            )
            // The responder checks each item against the sent size and mTime and returns the
            // refused paths in skipped.
            val res = request(p.peerId, FrameType.SYNC_DELETE, payload,
                FrameType.SYNC_DELETE_REPLY).json()
            val notDeleted = (list(res, "skipped") ?: emptyList<Any>()).filterIsInstance<String>()
            // Every refused path is counted, but at most 20 per batch become warnings.
            skipped += notDeleted.size
            for (sp in notDeleted.take(20))
                plan.warnings.add("$sp berubah di ${p.peerName}, tidak dihapus")
        }

        // 4) tarik dari perangkat lain (perangkat lain mengirim balik lewat jalur transfer)
        var pulled = 0
        for (batch in plan.pull.chunked(BATCH)) {
            checkCancel(p)
            // A fresh id per batch. The responder's onPull sends its files under this id, and
            // waitJob polls node.findJob with it.
            val sessionId = UUID.randomUUID()
            // saveAs is the local name the file lands under. The expect fields carry the local
            // state seen at planning time, so the transfer can report a conflict for a file
            // changed here since then.
            val payload = linkedMapOf<String, Any?>(
                "pairId" to p.id.toString(), "sessionId" to sessionId.toString(),
                "items" to batch.map { d -> linkedMapOf<String, Any?>(
                    "path" to d.remote.path, "saveAs" to d.saveAs,
                    "size" to d.remote.size, "mTime" to d.remote.mtime,
                    // keadaan lokal yang diharapkan saat berkas diterima
                    "expectSize" to d.localExpect.size,
                    "expectMTime" to d.localExpect.mtime,
                    "mustNotExist" to d.localExpect.mustNotExist,
                ) },
            )
            val res = request(p.peerId, FrameType.SYNC_PULL, payload,
                FrameType.SYNC_PULL_REPLY).json()
            val notSent = (list(res, "skipped") ?: emptyList<Any>()).filterIsInstance<String>()
            skipped += notSent.size
            for (sp in notSent.take(20))
                plan.warnings.add("$sp berubah di ${p.peerName}, dilewati")
            // tunggu transfer hanya bila perangkat lain benar-benar mengirim sesuatu
            val accepted = int(res, "accepted") ?: 0
            // onPull starts no transfer when it accepted nothing. Waiting here would then only hit
            // waitJob's 60 s no-start timeout.
            if (accepted != 0) {
                // pulled is the count before this batch, giving progress such as 2000/4500.
                val done = waitJob(sessionId, p, "mengambil dari ${p.peerName}", pulled, plan.pull.size)
                for (sp in done.conflicts.take(20))
                    plan.warnings.add("$sp berubah di sini, tidak ditimpa")
                skipped += done.conflicts.size
                // Adds the whole batch, including items the responder skipped. The number only
                // feeds waitJob's progress text.
                pulled += batch.size
            }
        }

        // 5) kirim ke perangkat lain; tujuan ganti nama yang gagal tidak dikirim
        val sendList = plan.push.filter { it.local.path.lowercase() !in safeLocalDelete }
        // sendList leaves out paths whose rename into place failed in step 1, compared in lower
        // case.
        var pushed = 0
        for (batch in sendList.chunked(BATCH)) {
            checkCancel(p)
            val items = ArrayList<SendItem>(batch.size)
            for (act in batch) {
                val file = SyncPaths.resolve(root, act.local.path)
                // A local file gone since planning is counted as skipped, with no warning.
                if (file == null || !file.isFile) { skipped++; continue }
                // Length and mtime are read from the file now, not taken from the plan. The stream
                // is supplied through a lambda rather than opened here.
                items.add(SendItem(act.local.path, file.length(), file.lastModified(),
                    act.remoteExpect) { FileInputStream(file) })
            }
            // A batch whose files have all vanished sends nothing and waits for nothing.
            if (items.isNotEmpty()) {
                val sessionId = UUID.randomUUID()
                node.sendSync(p.peerId, p.id, items, sessionId)
                val done = waitJob(sessionId, p, "mengirim ke ${p.peerName}", pushed, plan.push.size)
                for (sp in done.conflicts.take(20))
                    plan.warnings.add("$sp berubah di ${p.peerName}, tidak ditimpa")
                skipped += done.conflicts.size
                pushed += batch.size
            }
        }
        return skipped
    }

    /** Tunggu job transfer [id] hingga selesai sambil memperbarui progres pasangan. */
    private fun waitJob(id: UUID, p: SyncPair, what: String, done: Int, total: Int): Job {
        val start = System.currentTimeMillis()
        var neverStarted = false
        // Time of the first RECONNECTING poll in an unbroken series of such polls, or 0 while the
        // job is connected.
        var dropSince = 0L
        try {
            while (true) {
                checkCancel(p)
                // Polled every 200 ms. The job may not be registered yet when the first polls
                // happen.
                val j = node.findJob(id)
                if (j == null) {
                    // job belum muncul; menyerah setelah 60 dtk
                    if (System.currentTimeMillis() - start > 60_000) neverStarted = true
                    if (neverStarted)
                        throw SyncException("transfer", "${p.peerName} tidak memulai pengiriman (periksa firewall dua arah)")
                } else {
                    // Shows the files finished before this batch out of the step's total, plus the
                    // job's byte counts formatted by fmt.
                    p.progress = "$what: $done/$total berkas, ${fmt(j.bytes)} / ${fmt(j.total)}"
                    changed(p)
                    if (j.isFinished) {
                        // Only COMPLETED returns. Any other finished state throws with the job's
                        // error text.
                        if (j.state == JobState.COMPLETED) return j
                        throw SyncException("transfer", "transfer sinkronisasi ${j.state}: ${j.error ?: ""}")
                    }
                    // koneksi terputus lebih dari 90 dtk: gagal
                    dropSince = if (j.state == JobState.RECONNECTING)
                        (if (dropSince == 0L) System.currentTimeMillis() else dropSince) else 0L
                    // Example: RECONNECTING first seen at T keeps dropSince at T. Still
                    // reconnecting at T+90,001 ms fails the wait, while one poll in another state
                    // resets dropSince to 0.
                    if (dropSince != 0L && System.currentTimeMillis() - dropSince > 90_000)
                        throw SyncException("transfer", "koneksi ke ${p.peerName} terputus")
                }
                Thread.sleep(200)
            }
        } catch (e: SyncException) {
            // Only a cancellation calls node.cancel. The other failures rethrow without cancelling
            // the job.
            if (e.status == "cancelled") node.cancel(id)
            throw e
        } catch (e: InterruptedException) {
            // An interrupted sleep, for example from shutdownNow, cancels the job and is reported
            // as cancelled.
            node.cancel(id)
            throw SyncException("cancelled", "dibatalkan")
        }
    }

    /**
     * Divides by 1024 up to GB. Example: 1536 gives "1.5 KB", 500 gives "500 B", and 2048 GB stays
     * "2048.0 GB". Locale.US keeps the decimal separator a dot.
     */
    private fun fmt(b: Long): String {
        val u = arrayOf("B", "KB", "MB", "GB"); var v = b.toDouble(); var i = 0
        while (v >= 1024 && i < u.size - 1) { v /= 1024; i++ }
        return if (i == 0) "${v.toLong()} ${u[i]}" else String.format(Locale.US, "%.1f %s", v, u[i])
    }

    // ===== watcher & permintaan masuk =====

    private fun startWatcher(p: SyncPair) {
        // A pair keeps at most one watcher, so repeated calls do nothing.
        if (p.watcher != null) return
        val dir = File(p.localPath)
        // A missing folder gets no watcher. A later call retries.
        if (!dir.isDirectory) return
        // A failure to construct or start the watcher leaves watcher null instead of throwing.
        // Each event calls onFsEvent for this pair.
        p.watcher = runCatching { PairWatcher(dir) { onFsEvent(p) }.also { it.start() } }.getOrNull()
    }

    private fun onFsEvent(p: SyncPair) {
        // Paused pairs ignore events. A responder pair nudges its initiator. A running initiator
        // only marks dirtyDuringRun, which run turns into trigger when it finishes. The second
        // read of running catches a run that ended between the two reads; in that case trigger is
        // set directly.
        if (!p.enabled) return
        if (!p.isInitiator) {
            // sisi pemegang: kabari pemrakarsa agar sinkron (tak blocking)
            nudge(p, "changed")
            return
        }
        // dicek ulang: run yang baru selesai mungkin sudah memeriksa tanda ini
        if (p.running.get()) { p.dirtyDuringRun = true; if (p.running.get()) return }
        // pemrakarsa: picu run lewat scheduler
        p.trigger = true
    }

    /** Kirim balasan status ke pemrakarsa. */
    private fun handleReply(wire: Wire, status: String, message: String? = null) =
        wire.send(FrameType.SYNC_REPLY, FrameType.FLAG_REPLY, linkedMapOf<String, Any?>("status" to status, "message" to message))

    /** Tanggapi permintaan sinkron yang masuk dari perangkat lain. */
    fun handle(wire: Wire, setTimeout: (Int) -> Unit, peer: Hello, status: TrustStatus, f: Frame) {
        // Untrusted peers are answered before the payload is parsed and before the longer timeout
        // is set.
        if (status != TrustStatus.TRUSTED) {
            handleReply(wire, "untrusted", "perangkat belum dipasangkan")
            return
        }
        // 5 minutes covers the handlers below, such as a full folder scan for a manifest.
        setTimeout(300_000)
        try {
            val m = f.json()
            when (f.type) {
                // Proposals and listings need no existing pair, so they are dispatched before any
                // pair lookup.
                FrameType.SYNC_PROPOSE -> onPropose(peer, m) { st, msg -> handleReply(wire, st, msg) }
                FrameType.SYNC_LIST -> onList(wire, m) { st, msg -> handleReply(wire, st, msg) }
                FrameType.SYNC_NUDGE -> {
                    // pemberitahuan perubahan dari perangkat lain
                    val pairId = str(m, "pairId")?.let { runCatching { UUID.fromString(it) }.getOrNull() }
                    // A nudge matches any pair of this peer, whatever its role. Only an initiator
                    // pair starts a run; a responder pair just acknowledges.
                    val pair = if (pairId != null) synchronized(stateLock) {
                        pairs.find { it.id == pairId && it.peerId == peer.id }
                    } else null
                    if (pair == null) {
                        handleReply(wire, "unknown")
                    } else {
                        if (pair.isInitiator) pair.trigger = true
                        handleReply(wire, "ok")
                    }
                }
                else -> {
                    // Other requests match only responder pairs that belong to the requesting
                    // peer. An id of another peer's pair, or of one of our initiator pairs, gets
                    // unknown.
                    val pairId = str(m, "pairId")?.let { runCatching { UUID.fromString(it) }.getOrNull() }
                    val pair = if (pairId != null) synchronized(stateLock) {
                        pairs.find { it.id == pairId && it.peerId == peer.id && !it.isInitiator }
                    } else null
                    // unknown, pending and paused are statuses that request turns into
                    // SyncException on the initiator.
                    if (pair == null) { handleReply(wire, "unknown"); return }
                    if (!pair.approved) { handleReply(wire, "pending"); return }
                    if (!pair.enabled) { handleReply(wire, "paused"); return }
                    pair.lastActivity = System.currentTimeMillis()
                    when (f.type) {
                        FrameType.SYNC_MANIFEST_REQ -> onManifest(wire, pair, m) { st, msg -> handleReply(wire, st, msg) }
                        FrameType.SYNC_DELETE -> onDelete(wire, pair, m)
                        FrameType.SYNC_PULL -> onPull(wire, pair, peer, m)
                        else -> handleReply(wire, "invalid")
                    }
                    // Notified after every dispatched request, so the lastActivity change reaches
                    // the listener.
                    changed(pair)
                }
            }
        } catch (e: ProtocolException) {
            // Wrapped in runCatching because the wire may already be unusable.
            runCatching { handleReply(wire, "invalid", e.message) }
        }
    }

    private fun onPropose(peer: Hello, m: Map<String, Any?>, reply: (String, String?) -> Unit) {
        val pairId = str(m, "pairId")?.let { runCatching { UUID.fromString(it) }.getOrNull() }
        val mode = str(m, "mode") ?: ""
        // The nil UUID, unparseable ids and unknown modes are all answered invalid.
        if (pairId == null || pairId == UUID(0, 0) ||
            mode !in setOf("TwoWay", "MirrorToRemote", "MirrorFromRemote")) { reply("invalid", null); return }
        // id yang sudah dikenal: jawab status yang ada hanya bila usulan dari peer yang sama
        find(pairId)?.let {
            // A repeated proposal from the same peer for its responder pair gets the current
            // status again. The same id from another peer, or one matching an initiator pair, gets
            // invalid. Nothing is changed in either case.
            reply(if (it.peerId == peer.id && !it.isInitiator)
                if (it.approved) "approved" else "pending" else "invalid", null)
            return
        }
        // Read once, so both branches and the approved flag below see the same value even if the
        // volatile field changes meanwhile.
        val allowRemote = this.allowRemote
        // remotePath terisi = folder absolut; kosong = subfolder di bawah root
        val relative = str(m, "remotePath")?.isNotBlank() != true
        // A non-blank remotePath selects the absolute branch. Otherwise remoteFolder names a
        // subfolder of root.
        val target: File
        if (!relative) {
            // Absolute targets need remote setup allowed and all-files access. They never become
            // pending proposals.
            if (!allowRemote) { reply("forbidden", "perangkat ini tidak mengizinkan pengaturan sinkronisasi dari jauh"); return }
            if (!node.config.canAccessAll()) {
                reply("forbidden", "izin “Akses semua file” belum diberikan di perangkat ini"); return
            }
            val cand = SyncFolderPolicy.parse(str(m, "remotePath"))
                ?: run { reply("invalid", "path tujuan tidak valid"); return }
            // check receives the browse roots, the data directory and the folders of all approved
            // pairs. A non-null result is the refusal message.
            val err = SyncFolderPolicy.check(
                cand, SyncFolderPolicy.canonicalRoots(node.config.browseRoots()),
                node.config.dataDir, synchronized(stateLock) {
                    pairs.filter { it.approved }.map { it.localPath }
                },
            )
            if (err != null) { reply("invalid", err); return }
            // Stores the canonical form when it resolves, otherwise the parsed file as it is.
            target = runCatching { cand.canonicalFile }.getOrDefault(cand)
        } else {
            val name = (str(m, "remoteFolder") ?: "").trim().replace('\\', '/').trim('/')
            // An empty name defaults to "Sinkron-" followed by the peer's name.
            val folder = if (name.isEmpty()) "Sinkron-${peer.name}" else name
            val safe = PathSafety.sanitize(folder)
            val resolved = if (safe != null) {
                // root is read once and created so that resolve has a directory to resolve
                // against.
                val r = root
                r.mkdirs()
                SyncPaths.resolve(r, safe)
            } else null
            // The duplicate-folder check below runs only when the pair would be auto-approved. A
            // pending proposal is checked again in approve.
            if (safe == null || resolved == null) { reply("invalid", "nama folder tujuan tidak valid"); return }
            // tak boleh ada dua pasangan mengelola folder fisik yang sama (seperti di approve)
            if (allowRemote && synchronized(stateLock) { pairs.any { it.approved && it.localPath == resolved.path } }) {
                reply("invalid", "folder ini sudah dipakai pasangan sinkronisasi lain"); return
            }
            target = resolved
        }
        // langsung disetujui: folder disiapkan sekarang
        if (allowRemote) {
            // Folders are created only when approving now; a pending proposal gets its folder in
            // approve. An absolute target needs an existing parent, so only its last level is
            // created.
            if (!target.isDirectory) {
                // folder absolut: induknya harus sudah ada
                if (!relative && target.parentFile?.isDirectory != true) {
                    reply("invalid", "folder induk tidak ada"); return
                }
                if (!target.mkdirs()) { reply("invalid", "folder tidak dapat dibuat"); return }
            }
            // Checked after creation, so an existing target that is a symbolic link is refused as
            // well.
            if (Files.isSymbolicLink(target.toPath())) {
                reply("invalid", "folder tujuan berupa tautan simbolik"); return
            }
        }
        // remoteDisplay keeps at most 260 characters of the initiator's path. No role is passed,
        // so the constructor's default applies. The ignore list gets the same filtering as in
        // addPair.
        val pair = SyncPair(
            id = pairId, peerId = peer.id, peerName = peer.name,
            localPath = target.path, remoteDisplay = str(m, "localDisplay")?.take(260) ?: "",
            mode = mode, approved = allowRemote, enabled = true,
            ignore = (list(m, "ignore") ?: emptyList()).filterIsInstance<String>().filter { it.isNotBlank() }.take(100),
            createdAt = System.currentTimeMillis(),
        )
        // tanpa persetujuan otomatis jumlah usulan tertunda dibatasi 20
        val tooMany = synchronized(stateLock) {
            // With manual approval, at most 20 pending incoming proposals are kept. Counting and
            // adding share one lock section, so concurrent proposals cannot exceed the limit.
            // Auto-approved proposals are not limited.
            if (!allowRemote && pairs.count { !it.approved && !it.isInitiator } >= 20) true
            else { pairs.add(pair); false }
        }
        if (tooMany) {
            reply("busy", "terlalu banyak usulan tertunda"); return
        }
        // Saved before replying, so an approved answer is already on disk.
        save()
        // The initiator's addPair reads this status. Starting the watcher and notifying the
        // listener follow after the reply.
        reply(if (allowRemote) "approved" else "pending", null)
        if (allowRemote) startWatcher(pair)
        listener.onSyncProposal(pair)
        changed(pair)
    }

    /**
     * Jelajah folder absolut (drive/folder) untuk perangkat tepercaya; hanya bila pengaturan
     * jarak jauh diizinkan dan izin akses semua file sudah diberikan.
     */
    private fun onListAbs(wire: Wire, m: Map<String, Any?>, reply: (String, String?) -> Unit) {
        // Same permission checks as absolute proposals, so a peer can browse only where it could
        // also propose.
        if (!allowRemote) {
            reply("forbidden", "perangkat ini tidak mengizinkan pengaturan sinkronisasi dari jauh")
            return
        }
        if (!node.config.canAccessAll()) {
            reply("forbidden", "izin “Akses semua file” belum diberikan di perangkat ini")
            return
        }
        val roots = SyncFolderPolicy.canonicalRoots(node.config.browseRoots())
        val path = (str(m, "path") ?: "").trim()
        // path kosong: kirim daftar akar yang boleh dijelajah
        if (path.isEmpty()) {
            // An empty path lists the allowed roots themselves, converted to wire form.
            wire.send(FrameType.SYNC_LIST_REPLY, FrameType.FLAG_REPLY, linkedMapOf<String, Any?>(
                "root" to "", "path" to "", "dirs" to roots.map { SyncFolderPolicy.toWire(it.path) },
                "truncated" to false, "abs" to true))
            return
        }
        // resolveBrowse decides whether the path lies inside the roots. A null result or a
        // non-directory is refused.
        val dir = SyncFolderPolicy.resolveBrowse(path, roots)
        if (dir == null || !dir.isDirectory) {
            reply("invalid", "folder tidak ada atau di luar penyimpanan yang boleh dijelajah"); return
        }
        // Hidden dot directories and symbolic links are left out, and names are sorted.
        val sib = dir.listFiles().orEmpty().asSequence().filter { it.isDirectory }
            .filter { !it.name.startsWith(".") && !Files.isSymbolicLink(it.toPath()) }
            .map { it.name }.sorted().toList()
        // At most 500 names are sent, with truncated true when there were more. abs true tells
        // browseRemote that absolute browsing was handled.
        wire.send(FrameType.SYNC_LIST_REPLY, FrameType.FLAG_REPLY, linkedMapOf<String, Any?>(
            "root" to "", "path" to SyncFolderPolicy.toWire(dir.path),
            "dirs" to sib.take(500), "truncated" to (sib.size > 500), "abs" to true))
    }

    private fun onList(wire: Wire, m: Map<String, Any?>, reply: (String, String?) -> Unit) {
        // abs = jelajah absolut; selain itu subfolder di bawah root
        if (bool(m, "abs") == true) { onListAbs(wire, m, reply); return }
        // root is created so that an empty install can still be listed.
        val root = root.also { it.mkdirs() }
        // Example: "\Photos\Trips\" becomes "Photos/Trips".
        val psub = (str(m, "path") ?: "").trim().replace('\\', '/').trim('/')
        // An empty subpath lists root itself. Otherwise the resolved path must be an existing
        // directory.
        val dir = if (psub.isEmpty()) root
            else SyncPaths.resolve(root, psub)?.takeIf { it.isDirectory }
                ?: run { reply("invalid", "folder tidak ada"); return }
        val sib = dir.listFiles().orEmpty().asSequence().filter { it.isDirectory }
            .filter { !it.name.startsWith(".") && !Files.isSymbolicLink(it.toPath()) }
            .map { it.name }.sorted().toList()
        // root is sent by name only, and there is no abs key. abs is reported only by onListAbs.
        wire.send(FrameType.SYNC_LIST_REPLY, FrameType.FLAG_REPLY, linkedMapOf<String, Any?>(
            "root" to root.name, "path" to psub, "dirs" to sib.take(500), "truncated" to (sib.size > 500)))
    }

    private fun onManifest(wire: Wire, p: SyncPair, m: Map<String, Any?>, reply: (String, String?) -> Unit) {
        val page = int(m, "page") ?: 0
        // A missing or malformed id becomes the nil UUID. prepared keys are only random UUIDs, so
        // the nil UUID always misses the lookup.
        var manifestId = str(m, "manifestId")?.let { runCatching { UUID.fromString(it) }.getOrNull() } ?: UUID(0, 0)
        // A stored scan is reused only for the pair it was created for.
        var entries = prepared[manifestId]?.takeIf { it.first == p.id }?.second
        if (entries == null) {
            // A later page with an unknown, pruned or foreign id throws. handle then answers
            // invalid, and the initiator's run fails.
            if (page != 0) throw ProtocolException("manifest kedaluwarsa")
            val localDir = File(p.localPath)
            if (!localDir.isDirectory) { reply("error", "folder di perangkat ini tidak ditemukan"); return }
            // Page 0 without a usable id scans now. The list is kept under a new id so that later
            // pages slice this same scan.
            entries = SyncScanner.scan(localDir, p.ignore, p.cache)
            manifestId = UUID.randomUUID()
            // Stamped with its creation time. schedulerLoop drops entries older than 5 minutes.
            prepared[manifestId] = Triple(p.id, entries, System.currentTimeMillis())
        }
        // Example with 25,000 entries: page 0 gives 0–9,999, page 1 gives 10,000–19,999, and page
        // 2 gives 20,000–24,999 with hasMore false.
        val start = page * PAGE_SIZE
        val slice = if (start >= entries.size) emptyList()
            else entries.subList(start, min(entries.size, start + PAGE_SIZE))
        // With exactly 20,000 entries, page 1 already reports hasMore false. An empty scan returns
        // an empty page 0 with hasMore false.
        val hasMore = (page + 1) * PAGE_SIZE < entries.size
        if (!hasMore) prepared.remove(manifestId) // sudah lewat halaman terakhir
        wire.send(FrameType.SYNC_MANIFEST, FrameType.FLAG_REPLY, linkedMapOf<String, Any?>(
            "manifestId" to manifestId.toString(), "page" to page, "hasMore" to hasMore,
            "total" to entries.size, "entries" to slice.map { it.toMap() },
        ))
    }

    /** Penghapusan remote: periksa basi tiap item lalu pindah ke trash. */
    private fun onDelete(wire: Wire, p: SyncPair, m: Map<String, Any?>) {
        val root = File(p.localPath)
        val deleted = ArrayList<String>(); val skipped = ArrayList<String>()
        val now = System.currentTimeMillis()
        for (o in (list(m, "items") ?: emptyList<Any>()).take(100_000)) {
            val im = o as? Map<String, Any?> ?: continue
            val path = str(im, "path") ?: continue
            val file = SyncPaths.resolve(root, path)
            // A path that does not resolve under the pair's folder is refused.
            if (file == null) { skipped.add(path); continue }
            // A file that is already absent counts as deleted, so the initiator does not report it
            // as refused.
            if (!file.isFile) { deleted.add(path); continue } // sudah tak ada: dianggap terhapus
            // A missing size becomes -1, which no file length matches, so such items are refused.
            // The mtime must be within tolerance.
            if (file.length() != (long(im, "size") ?: -1L)
                || abs(file.lastModified() - (long(im, "mTime") ?: 0L)) > SyncPaths.MTIME_TOLERANCE_MS) {
                skipped.add(path); continue
            }
            // A failed trash move is reported in skipped rather than aborting the batch.
            try { SyncTrash.move(root, path, file, now); deleted.add(path) } catch (_: IOException) { skipped.add(path) }
        }
        wire.send(FrameType.SYNC_DELETE_REPLY, FrameType.FLAG_REPLY, linkedMapOf<String, Any?>(
            "deleted" to deleted, "skipped" to skipped))
    }

    /** Permintaan tarik: verifikasi basi, lalu kirim berkas balik lewat jalur transfer data. */
    private fun onPull(wire: Wire, p: SyncPair, peer: Hello, m: Map<String, Any?>) {
        // A missing or malformed sessionId throws, and handle answers it with invalid.
        val sessionId = str(m, "sessionId")?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            ?: throw ProtocolException("sessionId tidak valid")
        val root = File(p.localPath)
        val accepted = ArrayList<SendItem>(); val skipped = ArrayList<String>()
        for (o in (list(m, "items") ?: emptyList<Any>()).take(100_000)) {
            val im = o as? Map<String, Any?> ?: continue
            val path = str(im, "path") ?: continue
            // saveAs defaults to the requested path.
            val saveAs = str(im, "saveAs") ?: path
            // The source must still match the manifest's size and mtime. Otherwise its path goes
            // back in skipped.
            val file = SyncPaths.resolve(root, path)
            // tolak kalau hilang/berubah sejak manifest (ukuran atau mTime beda)
            if (file == null || !file.isFile || file.length() != (long(im, "size") ?: -1L)
                || abs(file.lastModified() - (long(im, "mTime") ?: 0L)) > SyncPaths.MTIME_TOLERANCE_MS) {
                skipped.add(path); continue
            }
            // keadaan yang diharapkan pemrakarsa diteruskan ke penerima
            val expect = SyncExpect(long(im, "expectSize"), long(im, "expectMTime"),
                bool(im, "mustNotExist") == true)
            // Expect values are passed on for the receiving side. The size and mtime sent are read
            // from the file now.
            accepted.add(SendItem(saveAs, file.length(), file.lastModified(), expect) { FileInputStream(file) })
        }
        // Uses the initiator's sessionId so that its waitJob finds this transfer. Nothing is sent
        // when every item was refused, and accepted 0 tells the initiator not to wait.
        if (accepted.isNotEmpty()) node.sendSync(peer.id, p.id, accepted, sessionId)
        wire.send(FrameType.SYNC_PULL_REPLY, FrameType.FLAG_REPLY, linkedMapOf<String, Any?>(
            "sessionId" to sessionId.toString(), "accepted" to accepted.size, "skipped" to skipped))
    }

    /**
     * BATCH caps the items per delete, pull or push request. PAGE_SIZE sets the responder's
     * manifest page length, and fetchManifest stops after 1001 pages.
     */
    companion object {
        /** Jumlah aksi per batch permintaan/kiriman. */
        const val BATCH = 2000
        /** Item per halaman manifest. */
        const val PAGE_SIZE = 10000
    }
}
