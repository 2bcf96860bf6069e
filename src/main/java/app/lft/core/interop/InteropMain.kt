package app.lft.core.interop

import app.lft.core.Direction
import app.lft.core.DirectorySink
import app.lft.core.IncomingOffer
import app.lft.core.Job
import app.lft.core.JobState
import app.lft.core.LftNode
import app.lft.core.NodeConfig
import app.lft.core.NodeListener
import app.lft.core.PairSession
import app.lft.core.PairState
import app.lft.core.PeerState
import app.lft.core.SendItem
import app.lft.core.sha256Hex
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.system.exitProcess

/**
 * Peserta uji-silang (cross-platform) sisi JVM.
 *
 * Menemukan peer oleh nama, lalu (opsional) pairing, mengirim file, dan menunggu file masuk.
 * Setiap offer dan permintaan pairing yang masuk diterima otomatis.
 *
 *   --data-dir DIR   direktori statefile identitas+peer
 *   --recv-dir DIR   direktori tujuan menerima
 *   --port N         port LAN (default 45477)
 *   --seed HOST:PORT alamat seed peer
 *   --peer-name S    nama peer yang di-match (default PC-CS)
 *   --no-pair        lewati pairing
 *   --send FILE      kirim satu file setelah pairing
 *   --expect-files N tunggu N file selesai diterima
 *   --timeout S      batas waktu total (default 90)
 */
fun main(args: Array<String>) {
    // Only the first occurrence of a flag is read. A flag given as the last argument yields null.
    fun opt(s: String): String? = args.indexOf(s).let { if (it >= 0 && it + 1 < args.size) args[it + 1] else null }

    val dataDir = File(opt("--data-dir") ?: error("--data-dir"))
    val recvDir = File(opt("--recv-dir") ?: error("--recv-dir"))
    val port = opt("--port")?.toInt() ?: 45477
    val peerName = opt("--peer-name") ?: "PC-CS"
    val sendFile = opt("--send")?.let { File(it) }
    val expectFiles = opt("--expect-files")?.toInt() ?: 0
    val timeout = opt("--timeout")?.toLong() ?: 90L
    val noPair = args.contains("--no-pair")
    val log: (String) -> Unit = { println("[jvm] $it") }

    val receivedJobs = ConcurrentHashMap<UUID, Job>()
    // Sesi pairing terakhir yang masuk.
    var pairSession: PairSession? = null
    val texts = CopyOnWriteArrayList<String>()
    // lateinit is needed because the listener calls node before LftNode is built. Assignment
    // happens before start(), so callbacks find it set.
    lateinit var node: LftNode
    val listener = object : NodeListener {
        override fun onOffer(offer: IncomingOffer) {
            log("offer masuk dari ${offer.peerName}: ${offer.itemCount} item ${offer.totalBytes} B (trusted=${offer.trusted}) → terima")
            node.respondOffer(offer.sessionId, true)
        }
        override fun onPair(session: PairSession) {
            pairSession = session
            log("PAIR sas=${session.sas} peer=${session.peerName} initiator=${session.initiator}")
            node.respondPair(session.id, true)
        }
        override fun onPairChanged(session: PairSession) {
            log("PAIR state=${session.state} ${session.error ?: ""}")
        }
        override fun onJob(job: Job) { if (job.direction == Direction.RECEIVE) receivedJobs[job.id] = job }
        override fun onText(peerName: String, text: String) { log("teks dari $peerName: $text"); texts.add(text) }
        override fun onKeyChanged(name: String) { log("KEY_CHANGED $name") }
        override fun onLog(msg: String) = log(msg)
    }

    node = LftNode(NodeConfig(dataDir, "PC-JVM", "android", port), DirectorySink(recvDir), listener)
    node.start()
    // The seed must contain a colon. Otherwise destructuring throws, and a non-numeric port fails
    // toInt().
    opt("--seed")?.let { s -> val (h, p) = s.split(":"); node.addSeed(h, p.toInt()) }

    // A single deadline covers every waitFor below, so the timeout is a total budget, not per
    // step. For example, 90 gives 90000 ms shared by discovery, pairing, sending and receiving.
    val deadline = System.currentTimeMillis() + timeout * 1000
    fun waitFor(desc: String, cond: () -> Boolean) {
        while (!cond()) {
            // Exit codes tell failures apart: 1 for timeout, 2 for pairing, 3 for sending.
            if (System.currentTimeMillis() > deadline) { println("RESULT FAIL timeout menunggu $desc"); node.stop(); exitProcess(1) }
            Thread.sleep(100)
        }
    }

    // Tunggu peer yang di-match muncul online.
    waitFor("peer $peerName online") { node.registry.snapshot().any { it.name == peerName && it.state == PeerState.ONLINE } }
    // The wait above guarantees a peer with this name exists, so first() does not throw here.
    val peer = node.registry.snapshot().first { it.name == peerName }
    log("peer ditemukan: ${peer.name} ${peer.addresses} fp=${peer.fingerprint}")
    if (!noPair) {
        // Mulai pairing ke peer dan tunggu sampai berakhir (PAIRED, REJECTED, atau FAILED).
        val session = node.pair(peer.id)
        // These three states end a pairing. Any other state keeps the wait going.
        waitFor("pairing selesai") { session.state == PairState.PAIRED || session.state == PairState.REJECTED || session.state == PairState.FAILED }
        if (session.state != PairState.PAIRED) { println("RESULT FAIL pairing ${session.state} ${session.error}"); node.stop(); exitProcess(2) }
        println("RESULT PAIRED sas=${session.sas}")
    }

    if (sendFile != null) {
        val job = node.sendFiles(peer.id, listOf(SendItem(sendFile.name, sendFile.length(), sendFile.lastModified()) { sendFile.inputStream() }))
        waitFor("kirim selesai") { job.isFinished }
        if (job.state != JobState.COMPLETED) { println("RESULT FAIL send ${job.state} ${job.error}"); node.stop(); exitProcess(3) }
        println("RESULT SENT ${sendFile.name} ${sendFile.length()} ${sha256Hex(sendFile.readBytes())}")
    }

    if (expectFiles > 0) {
        waitFor("$expectFiles file masuk") {
            val done = receivedJobs.values.count { it.state == JobState.COMPLETED }
            // Files ending in .lftpart are excluded from the count. At least one receive job must
            // also be COMPLETED.
            done >= 1 && recvDir.walkTopDown().count { it.isFile && !it.name.endsWith(".lftpart") } >= expectFiles
        }
        for (f in recvDir.walkTopDown().filter { it.isFile && !it.name.endsWith(".lftpart") }) {
            // Backslashes become '/' so both platforms print the same relative paths.
            val rel = f.relativeTo(recvDir).path.replace('\\', '/')
            println("RESULT RECEIVED $rel ${f.length()} ${sha256Hex(f.readBytes())}")
        }
    }

    node.stop()
    println("RESULT OK")
    exitProcess(0)
}
