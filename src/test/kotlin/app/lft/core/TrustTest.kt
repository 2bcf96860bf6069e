/*
 * Tests the trust rules. It covers a blocked peer, a peer whose key differs from the stored one,
 * and pairing with an expiry that the background sweep removes. TrustStore and TrustDuration are
 * also tested on their own, with an injected clock.
 */
package app.lft.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class TrustTest {
    @Test
    fun blockedPeerGetsNoAnswer() {
        TestNode("A").use { a -> TestNode("B").use { b ->
            connect(a, b)
            // B blocks A under A's real fingerprint. A then gets no answer at all, so its job
            // fails as unreachable rather than being rejected, which needs the 60 s wait.
            b.node.trust.setBlocked(a.id, "A", a.node.identity.fingerprintFull, true)
            val job = finished(a.node.sendText(b.id, "x"), 60_000)
            assertEquals(JobState.FAILED, job.state)
            assertTrue(job.error!!.startsWith("tidak dapat terhubung"))
        } }
    }

    @Test
    fun changedKeyIsReportedAndItsOffersRefused() {
        TestNode("A").use { a -> TestNode("B").use { b ->
            connect(a, b)
            // B stores A under a fingerprint that is not A's key. A's offer is refused as
            // untrusted, and a key change for A is reported, possibly more than once.
            b.node.trust.add(a.id, "A", "ab".repeat(32))
            val job = finished(a.node.sendFiles(b.id, listOf(item(file(a.base, "k.txt", "k")))))
            assertEquals(JobState.REJECTED, job.state)
            assertEquals("untrusted", job.error)
            assertEquals(listOf("A"), b.rec.keyChanged.distinct())
        } }
    }

    @Test
    fun pairingWithTtlExpiresAndTheSweepPurgesIt() {
        TestNode("A").use { a -> TestNode("B").use { b ->
            connect(a, b)
            // A's own answer to the pairing carries a one-hour TTL, so the stored expiry lies one
            // hour after a moment inside the pairing.
            a.rec.pairTtlSec = 3_600
            val before = System.currentTimeMillis()
            assertEquals(PairState.PAIRED, pair(a, b).state)
            val expiry = a.node.trust.list().single().expiresAtMs!!
            assertTrue(expiry in before + 3_600_000..System.currentTimeMillis() + 3_600_000)
            // Moving the expiry 300 ms ahead lets the background sweep remove the entry and report
            // B.
            a.node.trust.setExpiry(b.id, System.currentTimeMillis() + 300)
            waitUntil("onTrustExpired", 20_000) { a.rec.expired == listOf("B") }
            assertTrue(a.node.trust.list().isEmpty())
        } }
    }

    @Test
    fun expiredEntryOrUnblockedStrangerEvaluatesUnknown() {
        var now = 1_000_000L
        val file = File(kotlin.io.path.createTempDirectory("trust").toFile(), "trusted.json")
        // The clock lambda reads now, so the test moves time by changing that variable.
        val store = TrustStore(file) { now }
        val id = java.util.UUID.randomUUID(); val fp = "0f".repeat(32)
        store.add(id, "P", fp, expiresAtMs = now + 1_000)
        // Fingerprints match regardless of letter case.
        assertEquals(TrustStatus.TRUSTED, store.evaluate(id, fp.uppercase()))
        assertEquals(TrustStatus.KEY_CHANGED, store.evaluate(id, "1f".repeat(32)))
        // now reaches expiresAtMs exactly, and the entry already counts as expired.
        now += 1_000
        assertEquals(TrustStatus.UNKNOWN, store.evaluate(id, fp))
        assertEquals(listOf(id), store.purgeExpired().map { it.id })
        // The purge is written to the file: a fresh store on the same file lists nothing.
        assertTrue(TrustStore(file) { now }.list().isEmpty())
        // Blocking works without a trust entry, and unblocking leaves the peer unknown, not
        // trusted.
        store.setBlocked(id, "P", fp, true)
        assertEquals(TrustStatus.BLOCKED, store.evaluate(id, fp))
        store.setBlocked(id, "P", fp, false)
        assertEquals(TrustStatus.UNKNOWN, store.evaluate(id, fp))
    }

    @Test
    fun trustDurationParsesAndFormats() {
        // Parsed values are seconds: 2j is 2 × 3,600, and 2 minggu + 1 jam is 14 × 86,400 + 3,600.
        assertEquals(true to 7_200L, TrustDuration.parse("2j"))
        assertEquals(true to 2_700L, TrustDuration.parse("45m"))
        assertEquals(true to 604_800L, TrustDuration.parse("7 hari"))
        assertEquals(true to 1_209_600L + 3_600, TrustDuration.parse("2 minggu + 1 jam"))
        assertEquals(true to null, TrustDuration.parse("selamanya"))
        // Empty text, leading garbage, the 30-second value, 400 hari and zero are all refused.
        for (bad in listOf("", "wkwk 2j", "30 detik", "400 hari", "0m")) assertEquals(false to null, TrustDuration.parse(bad))
        assertEquals("Permanen", TrustDuration.format(null))
        // 90,061 seconds is one day, one hour, one minute and one second, and is shown only as its
        // day and hour. 90 seconds shows as 2 minutes, not 1.
        assertEquals("1 hari 1 jam", TrustDuration.format(90_061))
        assertEquals("2 jam 5 mnt", TrustDuration.format(7_500))
        assertEquals("2 mnt", TrustDuration.format(90))
        // fromSeconds refuses 30 seconds, as parse does.
        assertEquals(false to null, TrustDuration.fromSeconds(30))
    }
}
