/*
 * Exercises folder sync between two loopback test nodes: A proposes a pair from its folder "mine"
 * to a remote path on B. The tests check the approval and trust gates, two-way and mirror runs,
 * dry runs, the mass-delete hold, automatic triggers, remote browsing and persistence across a
 * restart. Each test connects and pairs the nodes first. It then reads B's own record of the pair
 * to find where B keeps the remote side.
 */
package app.lft.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class SyncTest {
    /** A pairs with B, then adds a sync pair from A's folder "mine" to [remote] on B. */
    private fun paired(a: TestNode, b: TestNode) { connect(a, b); pair(a, b) }

    /**
     * Every call uses A's folder "mine" as the local side and defaults to a two-way pair with the
     * relative remote name Bersama.
     */
    private fun add(a: TestNode, b: TestNode, mode: String = "TwoWay", remote: String = "Bersama") =
        a.node.sync.addPair(b.id, File(a.base, "mine"), remote, mode, 0)

    /** Runs now; a run the scheduler started first is waited for, then this one goes. */
    private fun run(a: TestNode, p: SyncPair, force: Boolean = false, dryRun: Boolean = false): SyncRunSummary {
        // A run that the background scheduler already started makes run throw with status busy.
        // The loop retries every 100 ms until this call gets its own run, and any other status is
        // rethrown to the test.
        while (true) {
            try { return a.node.sync.run(p.id, force, dryRun) } catch (e: SyncException) {
                if (e.status != "busy") throw e
                Thread.sleep(100)
            }
        }
    }

    /**
     * The thrown exception is cast, so a block that returns normally, or throws anything but
     * SyncException, fails the test here instead of yielding a status.
     */
    private fun status(block: () -> Unit) = (runCatching(block).exceptionOrNull() as SyncException).status

    /**
     * Reads the local path from B's copy of the pair, which is where B resolved the remote side.
     */
    private fun remoteDir(b: TestNode, p: SyncPair) = File(b.node.sync.find(p.id)!!.localPath)
    /**
     * Hidden entries such as the .lft-trash folder are left out, so only synced files are
     * compared.
     */
    private fun names(dir: File) = dir.list()!!.filter { !it.startsWith(".") }.toSet()

    @Test
    fun addPairIsApprovedAtOnceOrWaitsForTheOtherSide() {
        TestNode("A").use { a -> TestNode("B").use { b ->
            paired(a, b)
            val p = add(a, b)
            assertTrue(p.approved)
            // A relative remote name lands under B's data/sync-root folder, and B creates the
            // folder at once.
            assertEquals(File(b.base, "data/sync-root/Bersama").canonicalPath, remoteDir(b, p).canonicalPath)
            assertTrue(remoteDir(b, p).isDirectory)
            // A second pair to the same remote name on B is refused as invalid, even from a
            // different local folder.
            assertEquals("invalid", status { a.node.sync.addPair(b.id, File(a.base, "other"), "Bersama", "TwoWay", 0) })

            File(b.base, "disk").mkdirs()
            // An absolute path on B is used as given rather than placed under sync-root.
            val abs = a.node.sync.addPair(b.id, File(a.base, "abs"), File(b.base, "disk/Foto").path, "TwoWay", 0)
            assertEquals(File(b.base, "disk/Foto").canonicalPath, remoteDir(b, abs).path)

            // With allowRemote off, B keeps new proposals unapproved and lists them until its user
            // decides.
            b.node.sync.allowRemote = false
            val held = a.node.sync.addPair(b.id, File(a.base, "held"), "Nanti", "TwoWay", 0)
            assertFalse(held.approved)
            assertEquals(listOf(held.id), b.node.sync.proposals().map { it.id })
            // An unapproved pair cannot run yet; once it is approved, the next run copies files.
            assertEquals("pending", status { run(a, held) })
            b.node.sync.approve(held.id)
            file(File(a.base, "held"), "x.txt", "x")
            run(a, held)
            assertEquals("x", File(remoteDir(b, held), "x.txt").readText())

            // Rejecting removes the proposal from B, and A's later runs see the pair as unknown.
            val refused = a.node.sync.addPair(b.id, File(a.base, "refused"), "Tidak", "TwoWay", 0)
            assertTrue(b.node.sync.reject(refused.id))
            assertEquals(null, b.node.sync.find(refused.id))
            assertEquals("unknown", status { run(a, refused) })
        } }
    }

    @Test
    fun addPairNeedsAPeerPairedUnderTheSameKey() {
        TestNode("A").use { a -> TestNode("B").use { b ->
            connect(a, b)
            // The nodes are connected but unpaired, so adding a pair is refused.
            assertEquals("untrusted", status { add(a, b) })
            // Trusting B under a fingerprint that is not B's key still counts as untrusted, so the
            // entry must match the peer's real key.
            a.node.trust.add(b.id, "B", "ab".repeat(32))
            assertEquals("untrusted", status { add(a, b) })
        } }
    }

    @Test
    fun twoWayRunCarriesNewFilesDeletesAndConflicts() {
        TestNode("A").use { a -> TestNode("B").use { b ->
            paired(a, b)
            val mine = File(a.base, "mine")
            file(mine, "dari-a.txt", "A1")
            file(mine, "sama.txt", "v1")
            file(mine, "hapus.txt", "bye")
            val p = add(a, b)
            val theirs = remoteDir(b, p)
            file(theirs, "sub/dari-b.txt", "B1")
            // The first run merges both sides: A's file goes to B, and B's file in a subfolder
            // comes to A with the subfolder created.
            run(a, p)
            assertEquals("A1", File(theirs, "dari-a.txt").readText())
            assertEquals("B1", File(mine, "sub/dari-b.txt").readText())

            File(mine, "hapus.txt").delete()
            // sama.txt changes on both sides, with A's copy a minute older. B's version therefore
            // wins everywhere, and A's text survives as a conflict copy.
            File(mine, "sama.txt").apply { writeText("versi A"); setLastModified(System.currentTimeMillis() - 60_000) }
            File(theirs, "sama.txt").apply { writeText("versi B yang lebih baru"); setLastModified(System.currentTimeMillis()) }
            run(a, p)
            assertFalse(File(theirs, "hapus.txt").exists())
            // The file deleted on A is gone from B's folder, but its content is kept somewhere
            // under .lft-trash.
            assertEquals("bye", File(theirs, ".lft-trash").walk().single { it.name == "hapus.txt" }.readText())
            for (dir in listOf(mine, theirs)) {
                assertEquals("versi B yang lebih baru", File(dir, "sama.txt").readText())
                val copy = dir.list()!!.single { it.startsWith("sama (konflik A ") }
                // The conflict copy's name carries A and a timestamp of eight digits, a dash and
                // six digits before the extension, in both folders.
                assertTrue(copy, Regex("""sama \(konflik A \d{8}-\d{6}\)\.txt""").matches(copy))
                assertEquals("versi A", File(dir, copy).readText())
            }
        } }
    }

    @Test
    fun mirrorsDryRunAndMassDeleteHold() {
        TestNode("A").use { a -> TestNode("B").use { b ->
            paired(a, b)
            val toRemote = add(a, b, "MirrorToRemote", "Cermin")
            val mine = File(a.base, "mine"); val theirs = remoteDir(b, toRemote)
            file(theirs, "only-b.txt", "b")
            for (i in 1..12) file(mine, "f$i.txt", "$i")
            // The dry run reports 12 pushes and one remote delete for only-b.txt, but leaves B
            // untouched.
            val dry = run(a, toRemote, dryRun = true)
            assertTrue(dry.text(), dry.dryRun && dry.push == 12 && dry.deleteRemote == 1)
            assertEquals(setOf("only-b.txt"), names(theirs))
            run(a, toRemote)
            assertEquals((1..12).map { "f$it.txt" }.toSet(), names(theirs))

            // Deleting 11 of the 12 files trips the mass-delete hold. The run's text starts with
            // DITAHAN and B keeps all 12 files until a forced run applies the deletes.
            for (i in 1..11) File(mine, "f$i.txt").delete()
            val held = run(a, toRemote)
            assertTrue(held.text(), held.text().startsWith("DITAHAN"))
            assertEquals(12, names(theirs).size)
            run(a, toRemote, force = true)
            assertEquals(setOf("f12.txt"), names(theirs))

            // MirrorFromRemote makes A's folder match B's, so a file that exists only locally is
            // removed.
            val fromRemote = a.node.sync.addPair(b.id, File(a.base, "copy"), "Sumber", "MirrorFromRemote", 0)
            file(remoteDir(b, fromRemote), "src.txt", "s")
            file(File(a.base, "copy"), "local-only.txt", "l")
            run(a, fromRemote)
            assertEquals(setOf("src.txt"), names(File(a.base, "copy")))
        } }
    }

    @Test
    fun watcherAndNudgeTriggerRunsUntilDisabled() {
        TestNode("A").use { a -> TestNode("B").use { b ->
            paired(a, b)
            val p = add(a, b)
            val theirs = remoteDir(b, p)
            // Adding the pair starts an automatic run; waiting for it to finish keeps the later
            // checks from racing it.
            waitUntil("first run") { p.lastRun > 0 && !p.running.get() }
            // A dot-prefixed file is skipped by the sync, while the visible file written beside it
            // is carried over by a watched run.
            file(File(a.base, "mine"), ".lft-internal", "i")
            file(File(a.base, "mine"), "baru.txt", "n")
            waitUntil("watched run", 30_000) { File(theirs, "baru.txt").exists() }
            assertFalse(File(theirs, ".lft-internal").exists())
            // A file written only on B's side reaches A without any explicit run call.
            file(theirs, "dari-b.txt", "b")
            waitUntil("nudged run", 30_000) { File(a.base, "mine/dari-b.txt").exists() }

            // Once the pair is disabled, a new local file is still absent on B after 8 seconds, so
            // no trigger carried it.
            a.node.sync.setEnabled(p.id, false)
            file(File(a.base, "mine"), "jeda.txt", "p")
            Thread.sleep(8_000)
            assertFalse(File(theirs, "jeda.txt").exists())
        } }
    }

    @Test
    fun browseRemoteAndPairsKeptAcrossRestart() {
        TestNode("A").use { a -> TestNode("B").use { b ->
            paired(a, b)
            val p = add(a, b)
            File(b.base, "disk/Musik").mkdirs()
            File(remoteDir(b, p), ".hidden").mkdirs()
            // The third element of the result holds the listing; a relative browse lists the
            // folders in B's sync root.
            val rel = a.node.sync.browseRemote(b.id, "", abs = false)
            assertEquals(listOf("Bersama"), rel.third)
            // An absolute browse of an empty path lists B's browse roots, which TestNode sets to
            // its base folder.
            val roots = a.node.sync.browseRemote(b.id, "", abs = true)
            assertEquals(listOf(b.base.canonicalPath), roots.third)
            assertEquals(listOf("Musik"), a.node.sync.browseRemote(b.id, File(b.base, "disk").path).third)

            // A new node on the same base folder still finds the pair, so pairs are saved to disk.
            // The removal is saved too, since a third start lists none.
            a.node.stop()
            TestNode("A", a.base).use { again ->
                assertNotNull(again.node.sync.find(p.id))
                assertTrue(again.node.sync.remove(p.id))
            }
            TestNode("A", a.base).use { assertTrue(it.node.sync.list().isEmpty()) }
        } }
    }
}
