/*
 * Runs one peer node over mutual-TLS TCP. start binds the server socket and launches the accept,
 * sweep and seed loops on a shared daemon pool, and stop ends them. Outgoing work goes through
 * connect, which exchanges HELLO frames and checks them against the certificate, and then into a
 * Job driven by sendLoop; sendLoop retries with backoff and keeps the same session id so the
 * receiver can resume. Incoming sockets go through serve, which rate-limits, checks HELLO and the
 * trust status, then hands one transaction to the offer, pairing, sync or remote-access handler.
 * Concurrent maps of jobs, offers, pairings and receive sessions are shared between UI-facing
 * calls and pool threads; respondOffer and respondPair complete the futures that serving threads
 * block on.
 */
package app.lft.core

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.math.min

/**
 * Inti engine LFT: node tanpa antarmuka — menyimak TCP (transfer + discovery + pairing),
 * mengirim/menerima, menjaga reliabilitas (reconnect + resume + idempotensi), dan melaporkan
 * kejadian lewat [NodeListener].
 */
class LftNode(
    val config: NodeConfig,
    private val sink: ReceiveSink,
    private val listener: NodeListener,
) {
    /**
     * Identity supplies the TLS context, device id and fingerprint used by the server socket and
     * by every outgoing connection.
     */
    val identity = Identity.loadOrCreate(config.dataDir, config.defaultName)
    val trust = TrustStore(File(config.dataDir, "trusted.json"))
    val registry = PeerRegistry()

    @Volatile var port: Int = 0; private set

    /** Invisible flag: alamat tetap tumbuh dari koneksi terverifikasi, tapi tidak mengiklankan diri. */
    @Volatile var invisible: Boolean = false

    /**
     * Daemon threads, so the pool does not keep the process alive; stop() shuts it down for good,
     * which is why start() refuses to run afterwards.
     */
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "lft-node").apply { isDaemon = true } }
    /**
     * Keyed by session id; a retried job is added under its new id before the old entry is
     * removed.
     */
    private val jobs = ConcurrentHashMap<UUID, Job>()
    /**
     * Keyed by session id; the future is completed by respondOffer and awaited by the serving
     * thread in handleOffer.
     */
    private val pendingOffers = ConcurrentHashMap<UUID, Pair<IncomingOffer, CompletableFuture<Boolean>>>()
    private val pairs = ConcurrentHashMap<UUID, PairSession>()
    /**
     * Keyed by peer id and session id; entries outlive a dropped connection so a reconnecting
     * sender can resume, and sweepLoop drops them after 15 idle minutes.
     */
    private val sessions = ConcurrentHashMap<Pair<UUID, UUID>, ReceiveSession>()
    /**
     * Acquired at the start of sendLoop and released in its finally block; a fifth send blocks its
     * pool thread here until a slot frees.
     */
    private val sendSlots = Semaphore(4) // maks 4 pengiriman berjalan sekaligus
    /**
     * Each slot is mutated only under its own lock inside allowRate, so concurrent connections
     * from one IP count correctly.
     */
    private val rate = ConcurrentHashMap<String, IntArray>() // ip → [menit, jumlah]
    // (peer, fetchId/sessionId) → waktu pembatalan penerimaan
    private val cancelledReceives = ConcurrentHashMap<Pair<UUID, UUID>, Long>()
    /**
     * Read by every loop; stop() clears it first so the loops exit at their next check.
     */
    @Volatile private var running = false
    /**
     * Set by start() and closed by stop(); closing it makes accept() throw, which ends acceptLoop.
     */
    private var server: SSLServerSocket? = null
    private var beacon: BeaconService? = null

    /** Permintaan transfer masuk yang masih menunggu keputusan pengguna. */
    fun pendingOffers(): List<IncomingOffer> = pendingOffers.values.map { it.first }

    /**** Sinkronisasi folder. ****/
    val sync = SyncService(this, { config.syncRoot ?: File(config.dataDir, "sync-root") },
        File(config.dataDir, "sync.json"), object : SyncListener {
            // Sync events are forwarded unchanged to the node listener.
            override fun onSyncChanged(pair: SyncPair) { listener.onSyncChanged(pair) }
            override fun onSyncProposal(pair: SyncPair) { listener.onSyncProposal(pair) }
        })
    /**** Akses jarak jauh. ****/
    val remote = RemoteAccessService(this)
    /**** Klien daya peer. ****/
    val power = PowerClient(this)

    val name: String get() = identity.name
    /**
     * Newest first by creation time; each call builds a fresh snapshot list.
     */
    fun jobs(): List<Job> = jobs.values.sortedByDescending { it.createdAt }
    fun findJob(id: UUID): Job? = jobs[id]
    fun pairSessions(): List<PairSession> = pairs.values.toList()

    fun start() {
        // A second start() while running does nothing.
        if (running) return
        // The pool ends with stop(), so a stopped node cannot start again; nothing is bound then.
        check(!pool.isShutdown) { "node sudah dihentikan" }
        val ssl = identity.ssl()
        // Backlog of 64 pending connections; when the configured port is 0 the system picks one,
        // and localPort records the actual port.
        val ss = ssl.serverSocketFactory.createServerSocket(config.transferPort, 64) as SSLServerSocket
        // Clients without a certificate fail the handshake, so serve() always has a peer
        // certificate to compare with HELLO.
        ss.needClientAuth = true // mTLS
        ss.enabledProtocols = arrayOf("TLSv1.3")
        server = ss
        port = ss.localPort
        // Set before the loops are launched, since each of them exits at once while running is
        // false.
        running = true
        registry.onChanged = { listener.onPeersChanged() }
        pool.execute { acceptLoop(ss) }
        pool.execute { sweepLoop() }
        pool.execute { seedLoop() }
        sync.start()
        if (config.enableBeacon) {
            // The beacon reads the port and the invisible flag through lambdas each time, so
            // toggling invisible takes effect without a restart.
            val b = BeaconService(identity, registry, { port }, config.osName, config.beaconPort,
                { !invisible }, { listener.onLog(it) })
            // A beacon that fails to start is only logged; the node still serves TCP, and the
            // beacon is kept for refreshPeers and stop.
            runCatching { b.start() }.onFailure { listener.onLog("beacon gagal dimulai: ${it.message}") }
            beacon = b
        }
        listener.onLog("Node $name (${identity.deviceId}) mendengar di TCP $port, fp ${identity.fingerprint}")
    }

    /** Minta beacon menyegarkan daftar peer sekarang. */
    fun refreshPeers() { beacon?.refreshNow() }

    fun stop() {
        // Cleared first so the sweep, seed and accept loops and sendLoop stop at their next check.
        running = false
        runCatching { sync.shutdown() }
        beacon?.stop()
        // Closing the server socket unblocks accept() in acceptLoop.
        runCatching { server?.close() }
        // Send jobs see the flag before their next attempt; shutdownNow then interrupts sleeping
        // and blocked pool threads.
        jobs.values.forEach { it.cancelled = true }
        pool.shutdownNow()
    }

    /**** Maintenance ****/

    private fun sweepLoop() {
        // Iteration counter; with the one-second sleep below it paces the periodic tasks.
        var n = 0
        try {
            while (running) {
                registry.sweep()
                // Receive sessions untouched for 15 minutes are dropped, after which a sender can
                // no longer resume them.
                sessions.entries.removeIf { System.currentTimeMillis() - it.value.touched > 15 * 60_000 }
                // Checked before the increment, so it fires on iterations 5, 25, 45 and so on; it
                // runs as its own task so a slow call does not delay the sweep.
                if (n % 20 == 5) pool.execute { runCatching { power.learnOnce() } } // kira-kira sekali tiap 20 detik
                // The purge check below runs after this increment, so expired trust entries are
                // purged on every tenth iteration, about every 10 seconds.
                n++
                if (n % 10 == 0) for (p in trust.purgeExpired()) {
                    listener.onLog("kepercayaan ${p.name} berakhir")
                    listener.onTrustExpired(p.name)
                }
                Thread.sleep(1000)
            }
        } catch (_: InterruptedException) {
        }
    }

    /**** Seed discovery ****/

    private val seeds = CopyOnWriteArrayList<Pair<String, Int>>()

    /** Konfigurasi: tambah seed (DNS/IP) untuk discovery lintas subnet. */
    fun addSeed(host: String, seedPort: Int = 45455) {
        // A host and port pair already in the list is not added twice.
        if (seeds.any { it.first == host && it.second == seedPort }) return
        seeds += host to seedPort
    }

    fun removeSeed(host: String, seedPort: Int = 45455) { seeds.removeIf { it.first == host && it.second == seedPort } }
    fun seedList(): List<Pair<String, Int>> = seeds.toList()

    private fun seedLoop() {
        while (running) {
            // Each seed is probed in its own pool task every 10 seconds; the copy-on-write list
            // lets seeds be added or removed while this loop iterates.
            for ((host, seedPort) in seeds) pool.execute {
                try {
                    val ip = InetAddress.getByName(host).hostAddress
                    // No expected fingerprint is passed, so any peer whose HELLO matches its own
                    // certificate is recorded; the connection is closed right after.
                    connect(ip, seedPort, null).use { conn ->
                        registry.observe(conn.remote.id, conn.remote.name, conn.remote.os,
                            conn.remote.port, conn.remote.fp, conn.socket.inetAddress.hostAddress, true)
                    }
                } catch (_: Exception) {
                }
            }
            // An interrupt from stop() ends the loop.
            try { Thread.sleep(10_000) } catch (_: InterruptedException) { break }
        }
    }

    /**** Client (peran: initiator): connect + TLS + handshake HELLO. ****/

    fun connect(ip: String, remotePort: Int, expectedFp: String?, connectTimeoutMs: Int = 5000): Conn {
        // Tahap TCP dipisah dari handshake TLS agar kegagalan sambungan terlihat jelas di pesan galat.
        val plain = Socket()
        try {
            plain.tcpNoDelay = true
            plain.keepAlive = true // deteksi peer hilang
            // Plain TCP connect with its own timeout; a failure is rethrown with the target
            // address before TLS is attempted.
            plain.connect(InetSocketAddress(ip, remotePort), connectTimeoutMs)
        } catch (e: IOException) {
            plain.close()
            throw IOException("tidak dapat terhubung ke $ip:$remotePort (${e.message})", e)
        }
        // TLS is layered over the connected socket; autoClose true means closing the SSL socket
        // also closes the plain one.
        val ssl = identity.ssl().socketFactory.createSocket(plain, ip, remotePort, true) as SSLSocket
        try {
            ssl.enabledProtocols = arrayOf("TLSv1.3")
            // The ten-second read timeout covers the handshake and the HELLO reply; callers can
            // change it later through the Conn.
            ssl.soTimeout = 10_000
            ssl.startHandshake()

            val input = DataInputStream(BufferedInputStream(ssl.inputStream, 65536))
            val output = ssl.outputStream
            val wire = Wire(input, output)
            val nonce = randomNonce()
            // The client speaks first with its HELLO and a fresh nonce, and the reply frame is
            // read with a 4096-byte cap.
            wire.send(FrameType.HELLO, 0, ownHello(nonce).toMap())
            val first = FrameIO.read(input, 4096)
            if (first.type != FrameType.HELLO) throw ProtocolException("frame pertama bukan HELLO")
            val peer = Hello.parse(first.json())
            // The peer's HELLO must name the same device id and fingerprint as its TLS
            // certificate.
            verifyHelloMatchesCert(peer, ssl)
            // expectedFp is matched as a case-insensitive prefix, so a shortened fingerprint
            // works, and null or empty skips the check; the message contains "fingerprint", which
            // connectToPeer treats as fatal, and "KEY_CHANGED", which sendLoop treats as final.
            if (!expectedFp.isNullOrEmpty() && !peer.fp.startsWith(expectedFp, ignoreCase = true))
                throw ProtocolException("fingerprint tidak sesuai yang diharapkan (KEY_CHANGED?)")
            return Conn(ssl, wire, peer, nonce)
        } catch (e: Exception) {
            // Any failure after the TCP connect closes the TLS socket, and with it the plain
            // socket, before the error propagates.
            runCatching { ssl.close() }
            throw e
        }
    }

    /**
     * Advertises the bound port once start() has run, otherwise the configured one; the nonce is
     * also kept in the Conn for SAS computation.
     */
    private fun ownHello(nonce: String) = Hello(
        1, identity.deviceId, identity.name, config.osName,
        if (port > 0) port else config.transferPort, identity.fingerprintFull,
        3, nonce,
    )

    /**
     * Eight random bytes rendered as 16 uppercase hex characters; a new nonce is made for every
     * HELLO.
     */
    private fun randomNonce(): String =
        ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02X".format(it) }

    private fun verifyHelloMatchesCert(peer: Hello, ssl: SSLSocket) {
        val cert = ssl.session.peerCertificates.firstOrNull() as? X509Certificate
            ?: throw ProtocolException("peer tidak mengirim sertifikat")
        // Splits the subject DN on commas and takes the first component starting with CN=; for the
        // subject "CN=abc, O=x" this yields "abc".
        val cn = cert.subjectX500Principal.name.split(',').map { it.trim() }
            .firstOrNull { it.startsWith("CN=", ignoreCase = true) }?.substring(3)
        if (cn == null || !cn.equals(peer.id.toString(), ignoreCase = true))
            throw ProtocolException("CN sertifikat ≠ device_id di HELLO")
        // The certificate's fingerprint is the SHA-256 hex of its DER encoding, compared
        // case-insensitively with the fp field.
        if (!sha256Hex(cert.encoded).equals(peer.fp, ignoreCase = true))
            throw ProtocolException("fingerprint sertifikat ≠ fp di HELLO")
    }

    /**** Pengiriman ****/

    internal fun connectToPeer(peerId: UUID): Conn {
        val p = registry.get(peerId) ?: throw IOException("peer tidak ditemukan di jaringan")
        var last: Exception? = null
        // Addresses are tried in registry order from a copy, so concurrent updates do not disturb
        // the loop; the first successful connection is returned.
        for (a in p.addresses.toList()) {
            try {
                return connect(a, p.port, p.fingerprint)
            } catch (e: ProtocolException) {
                // A fingerprint mismatch means the peer's identity differs, so trying other
                // addresses would not help and the error propagates at once.
                if (e.message?.contains("fingerprint") == true) throw e // fingerprint tak sesuai: fatal
                last = e
            } catch (e: Exception) { last = e }
        }
        // With no addresses at all this throws the generic error; otherwise it throws the last
        // address's error.
        throw last ?: IOException("peer tidak punya alamat")
    }

    /**
     * Mengirim daftar berkas ke peer → [Job] langsung dikembalikan, transfer berjalan di pool.
     * Daftar panjang dipecah jadi beberapa sesi yang berbagi satu [SendGroup]; Job sesi pertama
     * yang dikembalikan dan membawa fungsi coba-ulang untuk seluruh daftar.
     */
    fun sendFiles(
        peerId: UUID,
        items: List<SendItem>,
        destDir: String? = null,
        fetchId: UUID? = null,
    ): Job {
        // An empty list yields no batches, which takes the single-batch branch and sends one job
        // with no items.
        val batches = splitBatches(items.asSequence()).toList()
        if (batches.size <= 1) {
            val job = startSend(peerId, Offer.KIND_FILES, items, null, destDir = destDir, fetchId = fetchId)
            // Retry re-runs the whole call, which creates a new job with a new session id.
            job.retry = { sendFiles(peerId, items, destDir, fetchId) }
            return job
        }
        val group = SendGroup()
        // Only the first batch's job is returned; the other jobs run independently but share the
        // group, so a stopped group cancels them at their next check.
        val job = startSend(peerId, Offer.KIND_FILES, batches[0], null, destDir = destDir, fetchId = fetchId, group = group)
        for (i in 1 until batches.size) startSend(peerId, Offer.KIND_FILES, batches[i], null, destDir = destDir, fetchId = fetchId, group = group)
        // Retry re-sends every item, not just the first batch.
        job.retry = { sendFiles(peerId, items, destDir, fetchId) }
        return job
    }

    /** Mengirim [items] secara bertahap per lot sambil dibaca, agar daftar sangat besar tidak
     *  dimuat sekaligus ke memori. Semua lot berbagi satu [SendGroup]. */
    fun sendLazy(peerId: UUID, items: Sequence<SendItem>, destDir: String?, fetchId: UUID?) {
        // Scanning and batching run on a pool thread; nothing is returned, and each batch
        // registers its own job.
        pool.execute {
            try {
                val group = SendGroup()
                // takeWhile stops the scan once the group is stopped, and no batch starts after that.
                for (batch in splitBatches(items.takeWhile { !group.stopped }))
                    // Batches are built lazily, so items are read only as each batch is filled.
                    if (!group.stopped) startSend(peerId, Offer.KIND_FILES, batch, null, destDir = destDir, fetchId = fetchId, group = group)
            } catch (e: Exception) { listener.onLog("pemindaian folder untuk dikirim gagal: ${e.message}") }
        }
    }

    /** Pecah daftar jadi lot sambil dibaca: maks 10.000 berkas dan perkiraan ukuran offer
     *  ≤ 2.500.000 byte per lot. Daftar kosong menghasilkan daftar lot kosong. */
    private fun splitBatches(items: Sequence<SendItem>): Sequence<List<SendItem>> = sequence {
        var cur = ArrayList<SendItem>()
        var bytes = 0L
        for (it in items) {
            // Estimated encoded size of one item: two bytes per path character plus 150; a
            // 40-character path counts as 230 bytes.
            val enc = it.relPath.length * 2 + 150
            // The size check runs before adding, so a batch is never empty and stays within the
            // receiver's intake limits; a single oversized item still gets its own batch.
            if (cur.isNotEmpty() && (cur.size >= MAX_ITEMS_PER_OFFER || bytes + enc > MAX_OFFER_BYTES_ESTIMATE)) {
                // The current batch is emitted once it holds the item limit or once this item
                // would push its estimate over the byte limit; the item then starts the next
                // batch.
                yield(cur); cur = ArrayList(); bytes = 0L
            }
            cur.add(it); bytes += enc
        }
        if (cur.isNotEmpty()) yield(cur)
    }

    /** Mengirim teks-tempel ke peer. */
    fun sendText(peerId: UUID, text: String): Job {
        // The text travels inside the offer, so the item list is empty.
        val job = startSend(peerId, Offer.KIND_TEXT, emptyList(), text)
        job.retry = { sendText(peerId, text) }
        return job
    }

    /** Coba ulang job lewat [Job.retry]; job lama dilepas dari daftar setelah job baru terdaftar.
     *  Null bila [jobId] tidak ada atau belum bisa dicoba ulang (lihat [Job.canRetry]). */
    fun retryJob(jobId: UUID): Job? {
        val old = jobs[jobId] ?: return null
        if (!old.canRetry) return null
        // canRetry guards this call; the new job is registered inside it before the old entry is
        // removed.
        val fresh = old.retry!!()
        jobs.remove(jobId)
        return fresh
    }

    /** Mengirim berkas sinkronisasi untuk pasangan [pairId] ke peer. */
    fun sendSync(peerId: UUID, pairId: UUID, items: List<SendItem>, sessionId: UUID): Job =
        startSend(peerId, Offer.KIND_SYNC, items, null, sessionId = sessionId, syncPairId = pairId)

    /** Membatalkan transfer. Untuk penerimaan, pembatalan dicatat agar offer susulan dengan kunci
     *  yang sama ditolak, dan tujuan akses jarak jauh yang ditunggu dilepas. */
    fun cancel(jobId: UUID) {
        // Unknown ids are ignored; for a send the flag is only seen by sendLoop before its next
        // attempt.
        val j = jobs[jobId] ?: return
        j.cancelled = true
        if (j.direction == Direction.RECEIVE) {
            // Receive jobs are marked cancelled at once, since no retry loop will do it for them.
            j.setState(JobState.CANCELLED)
            val peerId = j.peerId
            val fetchId = j.fetchId
            // The fetch id is used when present, otherwise the job's session id; handleOffer
            // checks the same key when an offer is resent.
            val key = peerId to (fetchId ?: j.id)
            val now = System.currentTimeMillis()
            // Pangkas catatan yang lebih tua dari 24 jam.
            cancelledReceives.entries.removeIf { now - it.value > 86_400_000L }
            cancelledReceives[key] = now
            remote.forgetFetch(peerId, fetchId ?: j.id)
        }
    }

    /**
     * Only finished jobs are removed; running and waiting jobs stay.
     */
    fun clearFinished() { jobs.values.filter { it.isFinished }.forEach { jobs.remove(it.id) } }

    private fun register(job: Job): Job {
        jobs[job.id] = job
        // Later state changes are forwarded to the listener, and the onJob call below reports the
        // new job right away.
        job.onChange = { listener.onJob(it) }
        listener.onJob(job)
        return job
    }

    /** Mendaftarkan Job kirim dan menjalankan [sendLoop] di pool.
     *  @param group penanda lot bila transfer ini hanya sebagian daftar besar (lih. [SendGroup]). */
    private fun startSend(peerId: UUID, kind: String, items: List<SendItem>, text: String?,
                          sessionId: UUID = UUID.randomUUID(), syncPairId: UUID? = null,
                          destDir: String? = null, fetchId: UUID? = null, group: SendGroup? = null): Job {
        // Falls back to the first 8 characters of the peer id when the peer is not in the
        // registry.
        val name = registry.get(peerId)?.name ?: peerId.toString().take(8)
        // The job id is the session id, which the receiver uses to find its resumable session.
        val job = register(Job(sessionId, Direction.SEND, peerId, name, kind))
        job.text = text
        job.group = group
        pool.execute { sendLoop(job, kind, items, text, syncPairId, destDir, fetchId) }
        return job
    }

    /** Loop kirim dengan backoff eksponensial; percobaan ulang memakai sesi yang sama agar bisa dilanjutkan. */
    private fun sendLoop(job: Job, kind: String, items: List<SendItem>, text: String?, syncPairId: UUID? = null,
                         destDir: String? = null, fetchId: UUID? = null) {
        try {
            // An interrupt here cancels the job while no slot is held, which is why this acquire
            // sits outside the try whose finally releases the slot.
            sendSlots.acquire() // batasi pengiriman paralel (maks 4)
        } catch (_: InterruptedException) { job.setState(JobState.CANCELLED); return
        } catch (e: Exception) { job.setState(JobState.FAILED, e.message); return }
        try {
        var attempt = 0
        var connectFails = 0 // kegagalan sambung sebelum pernah masuk transfer
        var lastBytes = -1L
        val startedAt = System.currentTimeMillis()
        var lastProgress = startedAt
        // Delay between attempts, doubled after each failure up to 30 seconds and reset to 1
        // second whenever bytes advanced.
        var backoff = 1000L
        // Setelah sekali tersambung, kegagalan berikutnya selalu diperlakukan sebagai putus di tengah transfer.
        var inTransfer = false
        while (true) {
            // Checked before every attempt, including the first.
            if (job.cancelled || !running) { job.setState(JobState.CANCELLED); return }
            if (job.group?.stopped == true) { job.setState(JobState.CANCELLED, "dibatalkan oleh penerima"); return }
            attempt++
            job.setState(if (attempt == 1) JobState.CONNECTING else JobState.RECONNECTING)
            var conn: Conn? = null
            try {
                conn = connectToPeer(job.peerId)
                // Set as soon as a connection is made; after that, failures no longer count toward
                // the connect limit, and only the ten-minute stall limit applies.
                inTransfer = true
                job.peerName = conn.remote.name
                // Every attempt passes the same job id, which is the receiver's session key, so an
                // interrupted transfer can resume.
                TransferSender.run(conn.wire, conn::setTimeout, job, job.id, kind, items, text, syncPairId, destDir, fetchId)
                job.itemsDone = items.size
                job.setState(JobState.COMPLETED)
                return
            } catch (e: RejectedException) {
                job.setState(JobState.REJECTED, e.reason)
                return
            } catch (e: TransferFailedException) {
                job.setState(JobState.FAILED, e.message)
                return
            } catch (_: CancelledByUserException) {
                job.setState(JobState.CANCELLED)
                return
            } catch (e: Exception) {
                // Any other error, such as a dropped connection, falls through to the retry logic
                // below, unless its message carries KEY_CHANGED from connect's fingerprint check.
                listener.onLog("kirim ${job.id} terputus: ${e.message}")
                // Identitas peer berubah: jangan coba lagi.
                if (e.message?.contains("KEY_CHANGED") == true)
                    { job.setState(JobState.FAILED, "identitas peer berubah (KEY_CHANGED) — transfer dihentikan"); return }
            } finally {
                // The connection is closed after each attempt, whatever the outcome.
                conn?.close()
            }
            // Belum pernah tersambung: menyerah setelah 3 kali gagal atau 20 detik.
            if (!inTransfer) {
                // Before any connection succeeds, the job fails on the third failed attempt or
                // once 20 seconds have passed since it started.
                connectFails++
                if (connectFails >= 3 || System.currentTimeMillis() - startedAt > 20_000) {
                    job.setState(JobState.FAILED,
                        "tidak dapat terhubung ke ${job.peerName} (TCP tidak terjangkau). Periksa firewall/jaringan atau pastikan aplikasi berjalan di sana.")
                    return
                }
            }
            // Progress since the last attempt resets the stall clock and the backoff.
            if (job.bytes != lastBytes) { lastBytes = job.bytes; lastProgress = System.currentTimeMillis(); backoff = 1000L }
            // Fails only when no bytes moved for 10 minutes, however many reconnects that took.
            if (System.currentTimeMillis() - lastProgress > 10 * 60_000) {
                job.setState(JobState.FAILED, "peer tidak dapat dijangkau (menyerah setelah 10 menit)")
                return
            }
            job.setState(JobState.RECONNECTING)
            Thread.sleep(backoff)
            // Without progress the delays run 1, 2, 4, 8 and 16 seconds, then 30 seconds each
            // time.
            backoff = min(30_000L, backoff * 2)
        }
        } catch (_: InterruptedException) {
            // An interrupt during the backoff sleep, for example from stop(), counts as
            // cancellation.
            job.setState(JobState.CANCELLED)
        } catch (e: Exception) {
            job.setState(JobState.FAILED, e.message)
        } finally {
            // Reached only after acquire succeeded, since this try begins after it.
            sendSlots.release()
        }
    }

    /**** Server (peran: responder) ****/

    private fun acceptLoop(ss: SSLServerSocket) {
        while (running) {
            // Any accept failure, including the close done by stop(), ends the loop.
            val s = try { ss.accept() as SSLSocket } catch (_: Exception) { return }
            // Each connection is served on its own pool thread.
            pool.execute { serve(s) }
        }
    }

    /** Rate-limit per-IP — maks 60 koneksi/menit, jendela tetap direset tiap menit. */
    private fun allowRate(ip: String): Boolean {
        // Fixed one-minute windows: the 61st connection from one IP in the same minute returns
        // false, and the count restarts when the minute number changes.
        val minute = (System.currentTimeMillis() / 60_000).toInt()
        val slot = rate.getOrPut(ip) { intArrayOf(minute, 0) }
        synchronized(slot) {
            if (slot[0] != minute) { slot[0] = minute; slot[1] = 0 }
            slot[1] += 1
            // Beyond 2048 tracked addresses the whole table is dropped, so counting restarts for
            // every IP.
            if (rate.size > 2048) rate.clear()
            return slot[1] <= 60
        }
    }

    /** Koneksi masuk: handshake mTLS, tukar HELLO, lalu layani frame sampai satu transaksi selesai.
     *  Galat dicatat; soket selalu ditutup. */
    private fun serve(s: SSLSocket) {
        try {
            val remoteIp = s.inetAddress.hostAddress ?: return
            // Refused connections are closed without any reply.
            if (!allowRate(remoteIp)) return // terlalu sering dari IP ini → diam
            s.soTimeout = 10_000
            s.tcpNoDelay = true
            // The handshake is run explicitly so mTLS failures surface here, before any frame is
            // read.
            s.startHandshake() // kegagalan → mTLS gagal

            val input = DataInputStream(BufferedInputStream(s.inputStream, 65536))
            val wire = Wire(input, s.outputStream)

            // The client must speak first with HELLO; the server answers only after checking it.
            val first = FrameIO.read(input, 4096)
            if (first.type != FrameType.HELLO) return // bukan HELLO
            val peer = Hello.parse(first.json())
            verifyHelloMatchesCert(peer, s)

            // Trust is judged from the device id and fingerprint that verifyHelloMatchesCert has
            // just tied to the certificate.
            val trustStatus = trust.evaluate(peer.id, peer.fp)
            if (trustStatus == TrustStatus.BLOCKED) return // blokir: diam total

            val mine = randomNonce()
            // The reply HELLO carries a fresh nonce, which handlePairRequest later uses for the
            // SAS.
            wire.send(FrameType.HELLO, FrameType.FLAG_REPLY, ownHello(mine).toMap())
            if (trustStatus == TrustStatus.KEY_CHANGED) listener.onKeyChanged(peer.name)

            // Every verified inbound peer is recorded with this address, even while the node is
            // invisible.
            registry.observe(peer.id, peer.name, peer.os, peer.port, peer.fp, remoteIp, true)

            while (running) {
                // Each frame after HELLO must arrive within 30 seconds; handlers may change the
                // timeout through the setter they receive.
                s.soTimeout = 30_000
                val current = FrameIO.read(input, FrameIO.MAX_PAYLOAD)
                // Offer, pairing, sync and remote-access frames each handle one transaction and
                // then return, which closes the socket; only PEERS from a trusted peer and PING
                // keep the loop going.
                when (current.type) {
                    // offer transfer
                    FrameType.OFFER -> { handleOffer(wire, s, peer, trustStatus, current); return }

                    // permintaan daftar peer: hanya untuk peer tepercaya
                    FrameType.PEERS -> {
                        if (trustStatus != TrustStatus.TRUSTED) {
                            wire.send(FrameType.ERROR, 0, mapOf("code" to "untrusted"))
                            return
                        }
                        // Trusted peers get an empty peer list with zero hops.
                        wire.send(FrameType.PEERS, FrameType.FLAG_REPLY, mapOf("hops" to 0, "peers" to emptyList<String>()))
                    }

                    // permintaan pairing
                    FrameType.PAIR_REQUEST -> {
                        handlePairRequest(wire, s, peer, trustStatus, mine, current)
                        return
                    }

                    // sinkronisasi
                    FrameType.SYNC_PROPOSE, FrameType.SYNC_LIST, FrameType.SYNC_MANIFEST_REQ, FrameType.SYNC_DELETE,
                    FrameType.SYNC_PULL, FrameType.SYNC_NUDGE -> {
                        sync.handle(wire, { s.soTimeout = it }, peer, trustStatus, current)
                        return
                    }

                    // akses jarak jauh
                    FrameType.FETCH_LIST, FrameType.FETCH_REQUEST, FrameType.FETCH_LOG -> {
                        remote.handle(wire, { s.soTimeout = it }, peer, trustStatus, current)
                        return
                    }

                    // keep-alive: balas segera
                    FrameType.PING -> wire.sendRaw(FrameType.PING, FrameType.FLAG_REPLY, byteArrayOf())

                    else -> return
                }
            }
        } catch (e: Exception) {
            listener.onLog("koneksi masuk berakhir: ${e.javaClass.simpleName}: ${e.message}")
        } finally { runCatching { s.close() } }
    }

    /** Keputusan UI atas [IncomingOffer]: true = terima, false = tolak. */
    fun respondOffer(sessionId: UUID, accept: Boolean): Boolean {
        // Returns false when the offer is unknown or already resolved, for example after
        // handleOffer's wait timed out and removed it.
        val pair = pendingOffers.remove(sessionId) ?: return false
        // Completing the future wakes the serving thread blocked in handleOffer.
        pair.second.complete(accept)
        listener.onOfferResolved(sessionId) // buang notifikasi yang sudah basi
        return true
    }

    /** Tolak offer dengan alasan [reason]; sessionId diambil dari frame bila terbaca. */
    private fun rejectOffer(wire: Wire, offer: Frame, reason: String) {
        // The session id is echoed when the payload parses, so the sender can match the rejection;
        // the reject is sent even when it does not parse.
        val sid = runCatching { str(offer.json(), "sessionId") }.getOrNull()
        wire.send(FrameType.REJECT, 0, mapOf("sessionId" to (sid ?: ""), "reason" to reason))
    }

    private fun handleOffer(wire: Wire, s: SSLSocket, peer: Hello, trustStatus: TrustStatus, first: Frame) {
        // Malformed or invalid offers are rejected before the trust check.
        val verdict = try { validateOffer(Offer.parse(first.json())) } catch (e: Exception) {
            listener.onLog("offer ditolak: ${e.message}"); rejectOffer(wire, first, "invalid"); return
        }
        // A peer whose key changed is refused, whatever the offer is.
        if (trustStatus == TrustStatus.KEY_CHANGED) {
            rejectOffer(wire, first, "untrusted")
            return
        }
        val offer = verdict.offer
        val key = peer.id to offer.sessionId
        // An existing session means this offer resumes an accepted transfer, so the user is not
        // asked again.
        var session = sessions[key]
        // Penerimaan yang sudah dibatalkan pengguna ditolak bila dikirim ulang.
        if (offer.kind != Offer.KIND_SYNC && cancelledReceives.containsKey(peer.id to (offer.fetchId ?: offer.sessionId))) {
            // The key matches the one cancel() stores, the fetch id when present or else the
            // session id; sync offers are exempt.
            rejectOffer(wire, first, "user"); return
        }
        // Sinkronisasi hanya ke folder pasangan yang dikenal, dari peer tepercaya.
        val syncDir = if (offer.kind == Offer.KIND_SYNC) {
            // Sync needs a trusted peer and a pair id that maps to a known folder; otherwise the
            // offer is rejected.
            val dir = if (trustStatus == TrustStatus.TRUSTED) offer.syncPairId?.let { sync.resolveFolder(peer.id, it) } else null
            dir ?: run { rejectOffer(wire, first, "sync_unknown"); return }
        } else null
        // Berkas dari peer tepercaya bisa langsung ke folder tujuan yang ditunggu atau diminta.
        val destOverride = if (session == null && trustStatus == TrustStatus.TRUSTED && offer.kind == Offer.KIND_FILES) {
            // Only for new sessions: a destination the remote-access service expects for this
            // fetch wins, otherwise a non-blank folder requested by the sender is resolved.
            remote.expectedDest(peer.id, offer.fetchId ?: offer.sessionId)
                ?: offer.destDir?.takeUnless { it.isBlank() }?.let { remote.resolveWriteDir(it) }
        } else null
        if (session == null) {
            // The user is asked unless the peer is trusted with auto-accept, or the offer is a
            // sync or has a destination override.
            if ((trustStatus != TrustStatus.TRUSTED || !trust.isAutoAccept(peer.id))
                && syncDir == null
                && destOverride == null) {
                val decision = CompletableFuture<Boolean>()
                // The preview lists up to 10 paths, preferring the validated path for each item.
                val o = IncomingOffer(offer.sessionId, peer.id, peer.name, trustStatus
                    == TrustStatus.TRUSTED, offer.kind, offer.items.size, offer.totalBytes,
                    offer.items.take(10).map { verdict.paths[it.id] ?: it.path }, offer.text)
                pendingOffers[offer.sessionId] = o to decision
                listener.onOffer(o)
                // A timeout or a failed wait counts as a refusal.
                val ok = try { decision.get(config.decisionTimeoutMs, TimeUnit.MILLISECONDS) } catch (e: Exception) { false }
                // respondOffer may already have removed the entry and sent the resolved notice;
                // only a leftover entry is cleaned up here.
                if (pendingOffers.remove(offer.sessionId) != null) listener.onOfferResolved(offer.sessionId)
                if (!ok) {
                    // "user" hanya bila pengguna benar-benar menolak; selain itu dianggap habis waktu.
                    val reason = when {
                        // respondOffer(id, false) completes the future normally with false, giving
                        // "user"; a timeout leaves it incomplete, giving "timeout".
                        decision.isDone && decision.getNow(false) == false && !decision.isCompletedExceptionally -> "user"
                        else -> "timeout"
                    }
                    rejectOffer(wire, first, reason); return
                }
            }
            session = ReceiveSession(offer.sessionId, peer.id)
            // An override sends the received files to that directory instead of the node's default
            // sink.
            if (destOverride != null) session.sinkOverride = DirectorySink(destOverride)
            sessions[key] = session
        }

        // On resume the job created for the first connection is reused, so progress continues on
        // the same entry.
        val inboundJob = session.job ?: register(
            Job(offer.sessionId, Direction.RECEIVE, peer.id, peer.name, offer.kind))
                .also { it.fetchId = offer.fetchId; it.total = offer.totalBytes
                        it.itemCount = offer.items.size
                        // The sync folder is used first, then the override sink, then the default
                        // sink's description.
                        it.destination = syncDir?.path ?: (session.sinkOverride ?: sink).description
                        session.job = it }
        inboundJob.peerName = peer.name

        if (offer.kind == Offer.KIND_TEXT) {
            // Text is accepted at once because it came inside the offer; only the DONE frame is
            // awaited, within 30 seconds and a 1024-byte cap.
            wire.send(FrameType.ACCEPT, 0, mapOf("sessionId" to offer.sessionId.toString(),
                "resume" to emptyMap<String, Any>(), "chunkSize" to 1_048_576))
            s.soTimeout = 30_000
            if (FrameIO.read(wire.input, 1024).type != FrameType.DONE) throw ProtocolException("teks: DONE diharapkan")
            inboundJob.text = offer.text
            inboundJob.setState(JobState.COMPLETED)
            listener.onText(peer.name, offer.text!!)
            // The session is removed right away, since a text transfer has nothing to resume.
            sessions.remove(key)
            return
        }

        // Ids of items already received in this session are sent so the sender can skip them.
        wire.send(FrameType.ACCEPT, 0, mapOf("sessionId" to offer.sessionId.toString(),
            "resume" to emptyMap<String, Any>(), "chunkSize" to 1_048_576,
            "completed" to session.completed.toList()))
        // With items of 100, 200 and 300 bytes and the first two completed, 300 bytes count as
        // already received.
        val resumedBytes = offer.items.filter { it.id in session.completed }.sumOf { it.size }
        inboundJob.reset(resumedBytes)
        inboundJob.itemsDone = session.completed.size
        inboundJob.setState(JobState.TRANSFERRING)
        try {
            TransferReceiver.run(wire, { s.soTimeout = it }, verdict, session, sink, inboundJob, syncDir)
            inboundJob.setState(JobState.COMPLETED)
            // A finished or user-cancelled transfer drops its session, so a later offer with the
            // same id starts fresh.
            sessions.remove(key)
        } catch (_: CancelledByUserException) {
            inboundJob.setState(JobState.CANCELLED)
            sessions.remove(key)
        } catch (e: IOException) {
            // Sesi disimpan agar pengirim bisa melanjutkan setelah tersambung lagi.
            inboundJob.setState(JobState.RECONNECTING)
            session.touched = System.currentTimeMillis()
            throw e
        } catch (e: ProtocolException) {
            // Protocol errors end the session for good; rethrowing lets serve log the error.
            inboundJob.setState(JobState.FAILED, e.message)
            sessions.remove(key)
            throw e
        }
    }

    /**** Pairing: dua pihak menampilkan SAS, pengguna konfirmasi. ****/

    /** Keputusan pengguna atas sesi pairing yang menunggu; [ttlSec] = masa berlaku kepercayaan. */
    fun respondPair(id: UUID, accept: Boolean, ttlSec: Long? = null): Boolean {
        val session = pairs[id] ?: return false
        // Only a session still waiting for the local user takes a decision; repeated calls return
        // false.
        if (session.state != PairState.WAITING_USER) return false
        // The TTL is stored only when the result's first flag is set; otherwise no TTL is chosen.
        val ttl = TrustDuration.fromSeconds(ttlSec)
        session.chosenTtlSec = if (ttl.first) ttl.second else null
        session.decision.complete(accept)
        return true
    }

    /** Memulai pairing ke peer; SAS dihitung dari kedua fingerprint dan nonce. */
    fun pair(peerId: UUID, proposedTtlSec: Long? = null): PairSession {
        val conn = connectToPeer(peerId)
        // The initiator passes its own fingerprint and nonce first, and the responder also passes
        // the initiator's values first, so both sides compute the SAS from the same inputs.
        val sas = TrustStore.sas(identity.fingerprintFull, conn.remote.fp, conn.localNonce, conn.remote.nonce)
        val session = PairSession(UUID.randomUUID(), conn.remote.id, conn.remote.name, conn.remote.fp, sas, true)
        val ttl = TrustDuration.fromSeconds(proposedTtlSec)
        session.proposedTtlSec = if (ttl.first) ttl.second else null
        pairs[session.id] = session
        listener.onPair(session)
        // The exchange runs on the pool and pair returns at once; the UI follows the session
        // through listener callbacks.
        pool.execute {
            // The connection is closed when pairing ends, whether it succeeded or failed.
            conn.use {
                try {
                    val request = linkedMapOf<String, Any>("accepted" to true)
                    session.proposedTtlSec?.let { request["ttlSec"] = it }
                    // The request always says accepted and may carry a proposed TTL; the local
                    // user's decision is sent later by pairCommon.
                    conn.wire.send(FrameType.PAIR_REQUEST, 0, request)
                    pairCommon(conn.wire, conn.socket, session)
                } catch (e: Exception) {
                    pairFail(session, e.message ?: e.javaClass.simpleName)
                }
            }
        }
        return session
    }

    /** Permintaan pairing dari peer: tampilkan SAS ke pengguna lalu tunggu keputusan kedua pihak. */
    private fun handlePairRequest(wire: Wire, s: SSLSocket, peer: Hello, trustStatus: TrustStatus, myNonce: String,
                                  first: Frame) {
        // A peer whose key changed cannot pair; returning lets serve close the socket.
        if (trustStatus == TrustStatus.KEY_CHANGED) return
        // The initiator's fingerprint and nonce go first, matching the order used in pair().
        val sas = TrustStore.sas(peer.fp, identity.fingerprintFull, peer.nonce, myNonce)
        val session = PairSession(UUID.randomUUID(), peer.id, peer.name, peer.fp, sas, false)
        // A missing or unreadable ttlSec leaves no proposed TTL.
        val ttl = TrustDuration.fromSeconds(runCatching { long(first.json(), "ttlSec") }.getOrNull())
        session.proposedTtlSec = if (ttl.first) ttl.second else null
        pairs[session.id] = session
        listener.onPair(session)
        try {
            pairCommon(wire, s, session)
        } catch (e: Exception) {
            pairFail(session, e.message ?: e.javaClass.simpleName)
        }
    }

    /** Tunggu keputusan lokal (maks 120 dtk), kirim jawaban, lalu tunggu jawaban peer; bila keduanya
     *  setuju, peer disimpan sebagai tepercaya. */
    private fun pairCommon(wire: Wire, s: SSLSocket, ps: PairSession) {
        val accepted: Boolean = try {
            // Waits up to 120 seconds for respondPair; a timeout or any failure of the wait marks
            // the session cancelled and counts as a refusal.
            ps.decision.get(120, TimeUnit.SECONDS)
        } catch (e: Exception) {
            ps.state = PairState.CANCELLED
            false
        }
        // The result is sent even on refusal so the peer stops waiting; a send failure is ignored.
        runCatching {
            val reply = linkedMapOf<String, Any>("accepted" to accepted)
            if (accepted) ps.chosenTtlSec?.let { reply["ttlSec"] = it }
            wire.send(FrameType.PAIR_RESULT, 0, reply)
        }
        if (!accepted) {
            if (ps.state != PairState.CANCELLED) ps.state = PairState.REJECTED
            listener.onPairChanged(ps)
            return
        }
        ps.state = PairState.WAITING_PEER
        listener.onPairChanged(ps)
        // Allows 130 seconds for the peer's answer, a little more than the 120-second decision
        // window each side has.
        s.soTimeout = 130_000
        var frame: Frame
        // Further PAIR_REQUEST frames are skipped until the peer's result arrives.
        do {
            frame = FrameIO.read(wire.input, 4096)
        } while (frame.type == FrameType.PAIR_REQUEST)
        if (frame.type != FrameType.PAIR_RESULT) throw ProtocolException("frame tak terduga saat pairing: ${frame.type}")
        val map = frame.json()
        val peerAccepted = bool(map, "accepted") == true
        val peerTtl = TrustDuration.fromSeconds(long(map, "ttlSec"))
        // The peer's TTL is recorded on the session, while the expiry below uses only the locally
        // chosen TTL.
        ps.peerTtlSec = if (peerTtl.first) peerTtl.second else null
        if (!peerAccepted) {
            ps.state = PairState.REJECTED
            ps.error = "ditolak oleh perangkat lain"
            listener.onPairChanged(ps)
            return
        }
        // A chosen TTL of 3600 seconds stores an expiry one hour from now; with no chosen TTL,
        // null is passed.
        val expiresAt = ps.chosenTtlSec?.let { System.currentTimeMillis() + it * 1000L }
        trust.add(ps.peerId, ps.peerName, ps.peerFp, expiresAt)
        ps.state = PairState.PAIRED
        listener.onPairChanged(ps)
    }

    /** Tandai sesi pairing gagal, kecuali sudah berakhir. */
    private fun pairFail(ps: PairSession, msg: String) {
        // A session that already ended as paired, rejected or cancelled keeps that state when an
        // error is reported afterwards.
        if (ps.state in setOf(PairState.PAIRED, PairState.REJECTED, PairState.CANCELLED)) return
        ps.state = PairState.FAILED
        ps.error = msg
        listener.onPairChanged(ps)
    }
}
