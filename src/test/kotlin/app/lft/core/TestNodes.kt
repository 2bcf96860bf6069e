package app.lft.core

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertNotNull

/** Records what a node reports; answers offers and pairing as [offerAnswer] and [pairAnswer] say. */
class Recorder : NodeListener {
    @Volatile var offerAnswer: Boolean? = true
    @Volatile var pairAnswer: Boolean? = true
    @Volatile var pairTtlSec: Long? = null
    lateinit var node: LftNode
    val offers = LinkedBlockingQueue<IncomingOffer>()
    val pairs = LinkedBlockingQueue<PairSession>()
    val texts = CopyOnWriteArrayList<String>()
    val keyChanged = CopyOnWriteArrayList<String>()
    val expired = CopyOnWriteArrayList<String>()

    override fun onOffer(offer: IncomingOffer) {
        offers.add(offer)
        offerAnswer?.let { node.respondOffer(offer.sessionId, it) }
    }
    override fun onPair(session: PairSession) {
        pairs.add(session)
        pairAnswer?.let { node.respondPair(session.id, it, pairTtlSec) }
    }
    override fun onText(peerName: String, text: String) { texts.add(text) }
    override fun onKeyChanged(name: String) { keyChanged.add(name) }
    override fun onTrustExpired(name: String) { expired.add(name) }
}

/** A node on loopback in its own temporary folder: any free port, no beacon. */
class TestNode(val name: String, val base: File = Files.createTempDirectory("lft-$name").toFile(),
               config: (NodeConfig) -> NodeConfig = { it }) : AutoCloseable {
    val rec = Recorder()
    val recvDir = File(base, "recv")
    val node = LftNode(config(NodeConfig(File(base, "data"), name, "linux", transferPort = 0, enableBeacon = false,
        decisionTimeoutMs = 5_000, browseRoots = { listOf(base) })), DirectorySink(recvDir), rec).also { rec.node = it }
    val id get() = node.identity.deviceId

    override fun close() { node.stop() }
}

fun waitUntil(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timeout waiting for $what")
        Thread.sleep(50)
    }
}

/** Starts [b], then [a] with a seed at [b]'s port, and waits until each has seen the other. */
fun connect(a: TestNode, b: TestNode) {
    b.node.start()
    a.node.addSeed("127.0.0.1", b.node.port)
    a.node.start()
    waitUntil("seed discovery") { a.node.registry.get(b.id) != null && b.node.registry.get(a.id) != null }
}

/** Pairs [a] with [b] (both answer yes) and returns the initiator's session once it has ended. */
fun pair(a: TestNode, b: TestNode, ttlSec: Long? = null): PairSession {
    val s = a.node.pair(b.id, ttlSec)
    waitUntil("pairing") { s.state != PairState.WAITING_USER && s.state != PairState.WAITING_PEER }
    assertNotNull(b.rec.pairs.poll(10, TimeUnit.SECONDS))
    return s
}

fun file(dir: File, rel: String, text: String): File =
    File(dir, rel).also { it.parentFile.mkdirs(); it.writeText(text) }

fun item(f: File, rel: String = f.name) = SendItem(rel, f.length(), f.lastModified()) { f.inputStream() }

fun finished(job: Job, timeoutMs: Long = 30_000): Job { waitUntil("job ${job.kind}", timeoutMs) { job.isFinished }; return job }
