/*
 * Covers node.remote between two test nodes: browsing B's roots and folders, fetching files and
 * folders into A, and reading B's log tail. It also covers splitting a large folder across offers,
 * and the status each refusal carries.
 */
package app.lft.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class RemoteAccessTest {
    private fun status(block: () -> Unit) = (runCatching(block).exceptionOrNull() as RemoteAccessException).status

    @Test
    fun browseFetchAndLog() {
        // Only B is given a log file, data/lft.log, holding 250,000 bytes whose last 200,000 are
        // y.
        TestNode("A").use { a -> TestNode("B", config = { c -> c.copy(logFile = { File(c.dataDir, "lft.log") }) }).use { b ->
            connect(a, b); pair(a, b)
            val share = File(b.base, "share")
            file(share, "b.txt", "B"); file(share, "A.txt", "A"); file(share, ".rahasia", "x")
            file(share, "zdir/in.txt", "in"); file(share, "Adir/deep/x.txt", "deep")
            File(b.base, "data/lft.log").writeText("x".repeat(50_000) + "y".repeat(200_000))

            assertEquals(listOf(b.base.canonicalPath), a.node.remote.browse(b.id, "").entries.map { it.name })
            // B's data folder under base is not listed.
            assertEquals(listOf("share"), a.node.remote.browse(b.id, b.base.path).entries.map { it.name })
            val listing = a.node.remote.browse(b.id, share.path)
            // The hidden .rahasia is left out; folders come before files, and each group sorts
            // case-insensitively.
            assertEquals(listOf("Adir", "zdir", "A.txt", "b.txt"), listing.entries.map { it.name })
            assertEquals(listOf(true, true, false, false), listing.entries.map { it.dir })

            val dest = File(a.base, "got")
            a.node.remote.fetch(b.id, listOf(File(share, "b.txt").path, File(share, "Adir").path), dest)
            waitUntil("fetched files") { File(dest, "Adir/deep/x.txt").isFile && File(dest, "b.txt").isFile }
            assertEquals("deep", File(dest, "Adir/deep/x.txt").readText())
            // A's receiver recorded no offer for the fetch.
            assertTrue(a.rec.offers.isEmpty())

            val log = a.node.remote.getLog(b.id)
            assertEquals("lft.log", log.name)
            // The log comes back as its last 200,000 bytes, with truncated set and the full size.
            assertEquals("y".repeat(200_000), log.text)
            assertTrue(log.truncated)
            assertEquals(250_000L, log.totalBytes)
        } }
    }

    @Test
    fun aFolderOverOneOffersEstimateArrivesWhole() {
        TestNode("A").use { a -> TestNode("B").use { b ->
            connect(a, b); pair(a, b)
            // Each path is about 400 characters, so 2,700 files go as two offers.
            val deep = File(b.base, "big/${"d".repeat(190)}/${"e".repeat(190)}").apply { mkdirs() }
            for (i in 0 until 2_700) File(deep, "f$i").writeText("$i")
            val dest = File(a.base, "got")
            a.node.remote.fetch(b.id, listOf(File(b.base, "big").path), dest)
            // B runs two send jobs, one per offer, and both must complete.
            waitUntil("all files", 120_000) { b.node.jobs().size == 2 && b.node.jobs().all { it.isFinished } }
            assertEquals(listOf(JobState.COMPLETED, JobState.COMPLETED), b.node.jobs().map { it.state })
            // All 2,700 files land in the one deep folder.
            assertEquals(2_700, File(dest, deep.relativeTo(b.base).path).list()!!.size)
        } }
    }

    @Test
    fun refusals() {
        TestNode("A").use { a -> TestNode("B").use { b ->
            connect(a, b)
            val dest = File(a.base, "got")
            assertEquals("untrusted", status { a.node.remote.browse(b.id, "") })
            pair(a, b)
            // Paths outside what B shares are notfound, while B's own identity file is forbidden.
            assertEquals("notfound", status { a.node.remote.browse(b.id, "/etc") })
            assertEquals("notfound", status { a.node.remote.fetch(b.id, listOf("/etc/hostname"), dest) })
            assertEquals("forbidden", status { a.node.remote.fetch(b.id, listOf(File(b.base, "data/identity.json").path), dest) })
            // A destination inside A's data folder, or an empty list, is invalid.
            assertEquals("invalid", status { a.node.remote.fetch(b.id, listOf(b.base.path), File(a.base, "data/x")) })
            assertEquals("invalid", status { a.node.remote.fetch(b.id, emptyList(), dest) })
            // With allow off on B, both browsing and log reading are forbidden.
            b.node.remote.allow = false
            assertEquals("forbidden", status { a.node.remote.browse(b.id, "") })
            assertEquals("forbidden", status { a.node.remote.getLog(b.id) })
        } }
    }
}
