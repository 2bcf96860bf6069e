/*
 * Integration checks for Node: two test nodes pair and send a file, and an identity persists
 * across loads.
 */
package app.lft.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class NodeTest {
    @Test
    fun twoNodesFindPairAndSendAFile() {
        TestNode("A").use { a -> TestNode("B").use { b ->
            connect(a, b)
            val s = pair(a, b)
            // The responder's own session may reach PAIRED after the initiator's pair returns,
            // hence the wait below.
            val other = b.node.pairSessions().single()
            assertEquals(PairState.PAIRED, s.state)
            waitUntil("responder PAIRED") { other.state == PairState.PAIRED }
            assertEquals(s.sas, other.sas)
            assertEquals(TrustStatus.TRUSTED, a.node.trust.evaluate(b.id, b.node.identity.fingerprintFull))
            assertEquals(TrustStatus.TRUSTED, b.node.trust.evaluate(a.id, a.node.identity.fingerprintFull))

            // A 3,000,000-byte pattern, so a dropped or misplaced chunk changes the result.
            val bytes = ByteArray(3_000_000) { (it * 31 + 7).toByte() }
            val src = File(a.base, "photo.bin").also { it.writeBytes(bytes) }
            // The relative path Album/photo.bin decides where the file lands under B's receive
            // folder.
            val job = finished(a.node.sendFiles(b.id, listOf(item(src, "Album/photo.bin"))))
            assertEquals(JobState.COMPLETED, job.state)
            assertArrayEquals(bytes, File(b.recvDir, "Album/photo.bin").readBytes())
        } }
    }

    @Test
    fun identityIsCreatedOnceAndReloaded() {
        val dir = kotlin.io.path.createTempDirectory("lft-id").toFile()
        val first = Identity.loadOrCreate(dir, "X")
        // The second load keeps the stored identity even though it is given another name.
        val again = Identity.loadOrCreate(dir, "Y")
        assertEquals(first.deviceId, again.deviceId)
        assertEquals(first.fingerprintFull, again.fingerprintFull)
        assertEquals("CN=${first.deviceId}", first.certificate.subjectX500Principal.name)
    }
}
