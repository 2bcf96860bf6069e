/*
 * Checks file and text transfers between two loopback nodes. It covers how B's user or trust
 * settings decide an offer, how same-name files are numbered in the receive folder, how a long
 * list is split into several offers, and how cancel, retry and clearing behave on either side.
 * Each test drives the sender's jobs and waits for their final state with finished().
 */
package app.lft.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit

class TransferTest {
    /**
     * Each file is offered under its own name, with size and modification time read from disk.
     */
    private fun send(a: TestNode, b: TestNode, vararg files: File) = a.node.sendFiles(b.id, files.map { item(it) })

    @Test
    fun receiverUserAcceptsRefusesOrLetsTheOfferTimeOut() {
        // B waits only 1.5 seconds for a decision, so the unanswered third offer times out
        // quickly.
        TestNode("A").use { a -> TestNode("B", config = { it.copy(decisionTimeoutMs = 1_500) }).use { b ->
            connect(a, b)
            // With no automatic answer, offers stay pending until the test responds through
            // respondOffer.
            b.rec.offerAnswer = null
            val f = file(a.base, "a.txt", "hello")
            val accepted = send(a, b, f)
            val offer = b.rec.offers.poll(10, TimeUnit.SECONDS)!!
            assertEquals(listOf(offer), b.node.pendingOffers())
            assertEquals(listOf("a.txt"), offer.preview)
            assertTrue(b.node.respondOffer(offer.sessionId, true))
            assertEquals(JobState.COMPLETED, finished(accepted).state)
            assertEquals("hello", File(b.recvDir, "a.txt").readText())
            assertTrue(b.node.pendingOffers().isEmpty())

            val refused = send(a, b, f)
            b.node.respondOffer(b.rec.offers.poll(10, TimeUnit.SECONDS)!!.sessionId, false)
            assertEquals(JobState.REJECTED, finished(refused).state)
            assertEquals("user", refused.error)

            // Nobody answers this offer, so after B's 1.5 s limit the sender sees REJECTED with
            // error timeout.
            val ignored = finished(send(a, b, f))
            assertEquals(JobState.REJECTED, ignored.state)
            assertEquals("timeout", ignored.error)
        } }
    }

    @Test
    fun trustedAutoAcceptPeerSkipsTheQuestion() {
        TestNode("A").use { a -> TestNode("B").use { b ->
            connect(a, b)
            pair(a, b)
            // After pairing, B accepts from A without asking. offerAnswer is cleared so any offer
            // that did reach the listener would go unanswered, and the queue is emptied so only
            // this send is checked.
            b.node.trust.setAutoAccept(a.id, true)
            b.rec.offerAnswer = null
            b.rec.offers.clear()
            val job = finished(send(a, b, file(a.base, "auto.txt", "x")))
            assertEquals(JobState.COMPLETED, job.state)
            assertTrue(b.rec.offers.isEmpty())
        } }
    }

    @Test
    fun sameNameIsNumberedAndNoPartFileRemains() {
        TestNode("A").use { a -> TestNode("B").use { b ->
            connect(a, b)
            // Both offers are accepted by the recorder's default answer.
            val f = file(a.base, "a.txt", "one")
            finished(send(a, b, f))
            f.writeText("two")
            // The second file of the same name gets " (1)" before its extension and the first
            // stays unchanged. The set check shows that no partial file is left in the folder.
            assertEquals(JobState.COMPLETED, finished(send(a, b, f)).state)
            assertEquals("one", File(b.recvDir, "a.txt").readText())
            assertEquals("two", File(b.recvDir, "a (1).txt").readText())
            assertEquals(setOf("a.txt", "a (1).txt"), b.recvDir.list()!!.toSet())
        } }
    }

    @Test
    fun aListOverTheOfferEstimateGoesAsSeveralSessions() {
        TestNode("A").use { a -> TestNode("B").use { b ->
            connect(a, b)
            // 4 segments of 190 characters: each item is estimated at over 1,500 bytes, so 1,700
            // items pass the 2,500,000-byte offer estimate.
            val dir = (1..4).joinToString("/") { "$it".repeat(190) }
            // Each item is one byte: the low byte of its index.
            val items = (0 until 1_700).map { i -> SendItem("$dir/f$i", 1, 0) { byteArrayOf(i.toByte()).inputStream() } }
            a.node.sendFiles(b.id, items)
            // The job count is checked first because the second batch's job may not exist yet
            // while the first one is already finished.
            waitUntil("all batches", 120_000) { a.node.jobs().size >= 2 && a.node.jobs().all { it.isFinished } }
            assertEquals(2, a.node.jobs().size)
            assertTrue(a.node.jobs().all { it.state == JobState.COMPLETED })
            assertEquals(1_700, File(b.recvDir, dir).list()!!.size)
        } }
    }

    /** 64 MiB that arrive slowly, so a transfer is still running when it is cancelled. */
    private fun slowItem() = SendItem("slow.bin", 64L shl 20, 0) {
        // Each bulk read sleeps 20 ms and reports up to 64 KiB without filling the buffer. 64 MiB
        // therefore takes at least 1,024 reads, about 20 seconds.
        object : InputStream() {
            override fun read() = 0
            override fun read(b: ByteArray, off: Int, len: Int): Int { Thread.sleep(20); return minOf(len, 65536) }
        }
    }

    @Test
    fun cancelOnEitherSideAndRetry() {
        TestNode("A").use { a -> TestNode("B").use { b ->
            connect(a, b)
            val fromSender = a.node.sendFiles(b.id, listOf(slowItem()))
            // The cancel waits until bytes flow, so the transfer is mid-stream when it lands.
            waitUntil("transfer") { fromSender.bytes > 0 }
            a.node.cancel(fromSender.id)
            assertEquals(JobState.CANCELLED, finished(fromSender).state)
            // A sender-side cancel reaches B, whose job with the same id also ends CANCELLED.
            waitUntil("receiver cancelled") { b.node.findJob(fromSender.id)?.state == JobState.CANCELLED }

            val toReceiver = a.node.sendFiles(b.id, listOf(slowItem()))
            waitUntil("transfer") { toReceiver.bytes > 0 }
            // A receiver-side cancel looks to the sender like a refusal by the user, and B removes
            // the .lftpart file it was writing.
            b.node.cancel(toReceiver.id)
            assertEquals(JobState.REJECTED, finished(toReceiver).state)
            assertEquals("user", toReceiver.error)
            assertFalse(File(b.recvDir, "slow.bin.lftpart").exists())

            val running = a.node.sendFiles(b.id, listOf(slowItem()))
            waitUntil("transfer") { running.bytes > 0 }
            // Retry replaces the finished job: the old id is gone and the new job has its own id.
            val retried = a.node.retryJob(toReceiver.id)!!
            assertNull(a.node.findJob(toReceiver.id))
            assertNotEquals(toReceiver.id, retried.id)
            // clearFinished drops only finished jobs, so the running and retried transfers remain.
            // Both are then cancelled so the nodes can close.
            a.node.clearFinished()
            assertEquals(setOf(running.id, retried.id), a.node.jobs().map { it.id }.toSet())
            a.node.cancel(running.id); a.node.cancel(retried.id)
        } }
    }

    @Test
    fun textReachesThePeer() {
        TestNode("A").use { a -> TestNode("B").use { b ->
            connect(a, b)
            val job = finished(a.node.sendText(b.id, "halo dari A"))
            assertEquals(JobState.COMPLETED, job.state)
            // onText may arrive after the sender's job completes, so the recorder is polled.
            waitUntil("onText") { b.rec.texts == listOf("halo dari A") }
        } }
    }
}
