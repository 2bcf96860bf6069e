/*
 * Network-free tests of HELLO validation field by field, the JSON readers and error mapping, and
 * PeerRegistry aging under a fake clock. Also covered are sync path and folder rules and the
 * mass-delete hold in SyncPlanner.
 */
package app.lft.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.UUID

/** The rules that discovery, HELLO, JSON framing and sync planning rest on. */
class RulesTest {
    @Test
    fun helloRefusesEveryBrokenField() {
        val good = Hello(1, UUID.randomUUID(), "PC", "linux", 45455, "aB".repeat(32), 3, "N1").toMap()
        assertEquals(good, Hello.parse(good).toMap())
        val broken = listOf("proto" to 2, "id" to UUID(0, 0).toString(), "id" to "x", "name" to " ", "name" to "a\nb",
            "name" to "n".repeat(65), "os" to "", "os" to "o".repeat(17), "port" to 0, "port" to 70_000,
            "fp" to "a".repeat(63), "fp" to "g".repeat(64), "nonce" to "n".repeat(65))
        // Each pair overrides one field of the good map, so every failure is due to that field
        // alone.
        for ((k, v) in broken) assertTrue("$k=$v", runCatching { Hello.parse(good + (k to v)) }.exceptionOrNull() is ProtocolException)
    }

    @Test
    fun jsonAndItsReaders() {
        val m = Json.parseObject("""{"n":12,"big":5000000000,"s":"t","b":true,"l":[1,null],"o":{"x":1}}""".toByteArray())
        // 12 reads as Int and 5,000,000,000 as Long, while a number asked for as a string is null.
        assertEquals(12, m.int("n")); assertEquals(5_000_000_000L, long(m, "big")); assertEquals(null, str(m, "n"))
        assertEquals(true, bool(m, "b")); assertEquals(listOf(1, null), list(m, "l")); assertEquals(1, m.obj("o")!!.int("x"))
        assertEquals(m, Json.parse(Json.stringify(m)))
        // Truncated, non-object, trailing-token and empty input all raise JsonException.
        for (bad in listOf("{", "[1]", "{} x", "")) assertTrue(bad, runCatching { Json.parseObject(bad.toByteArray()) }.exceptionOrNull() is Json.JsonException)
        // A frame's non-JSON payload surfaces as ProtocolException.
        assertTrue(runCatching { Frame(2, 0, "nope".toByteArray()).json() }.exceptionOrNull() is ProtocolException)
    }

    @Test
    fun registryMarksStaleDropsGoneAndFlagsKeyChanges() {
        var now = 1_000L
        var changes = 0
        // The registry reads time from now, so sweeps are driven by moving that variable.
        val reg = PeerRegistry { now }.apply { onChanged = { changes++ } }
        val local = UUID.randomUUID(); val remote = UUID.randomUUID()
        reg.observe(local, "L", "linux", 1, "ABCDEF0123456789ffff", "10.0.0.2", remote = false)
        reg.observe(remote, "R", "linux", 1, "0".repeat(64), "10.0.0.3", remote = true)
        reg.observe(local, "L", "linux", 1, "abcdef0123456789eeee", "10.0.0.2", remote = false)
        assertFalse(reg.get(local)!!.keyChanged)
        // Re-observing L with another fingerprint string neither sets keyChanged nor fires
        // onChanged, so two changes are counted.
        assertEquals(2, changes)
        now += 10_001; reg.sweep()
        // 10,001 ms after the sightings, local L is STALE while remote R stays ONLINE. L is gone
        // 5,000 ms later, and R is STALE by 20,001.
        assertEquals(PeerState.STALE, reg.get(local)!!.state)
        assertEquals(PeerState.ONLINE, reg.get(remote)!!.state)
        now += 5_000; reg.sweep()
        assertNull(reg.get(local))
        now += 5_000; reg.sweep()
        assertEquals(PeerState.STALE, reg.get(remote)!!.state)
        reg.observe(remote, "R", "linux", 1, "1".repeat(64), "10.0.0.4", remote = true)
        assertTrue(reg.get(remote)!!.keyChanged)
        // A new fingerprint for R sets keyChanged, and its addresses list the newest first.
        assertEquals(listOf("10.0.0.4", "10.0.0.3"), reg.get(remote)!!.addresses)
        // 40,001 ms after that sighting, every peer has been dropped.
        now += 40_001; reg.sweep()
        assertTrue(reg.snapshot().isEmpty())
    }

    @Test
    fun syncPathsAndFolderPolicy() {
        val root = kotlin.io.path.createTempDirectory("rules").toFile().canonicalFile
        assertEquals(File(root, "a/b.txt"), SyncPaths.resolve(root, "a/b.txt"))
        // Internal names in any case, parent and dot segments, and CON are refused.
        for (bad in listOf(".lft-trash/x", "a/.LFT-meta", "../x", "a/./b", "CON")) assertNull(bad, SyncPaths.resolve(root, bad))
        assertTrue(SyncPaths.isInternal("a/x.lftpart", emptyList()))
        assertTrue(SyncPaths.isInternal("build/out/x.o", listOf("build/*")))
        assertTrue(SyncPaths.isInternal("d/Cache.TMP", listOf("*.tmp")))
        assertFalse(SyncPaths.isInternal("d/x.tmpl", listOf("*.tmp", "?")))

        val data = File(root, "data").apply { mkdirs() }
        val roots = SyncFolderPolicy.canonicalRoots(listOf(root, File(root, "missing")))
        // The missing folder is dropped from the roots.
        assertEquals(listOf(root), roots)
        assertNull(SyncFolderPolicy.check(File(root, "Foto"), roots, data, emptyList()))
        for ((dir, others) in listOf(root to emptyList(), File("/tmp") to emptyList(), File(root, "android/x") to emptyList(),
                File(root, "data/x") to emptyList(), File(root, "Foto") to listOf(File(root, "Foto/sub").path)))
            // Refused folders: a root itself, one outside every root, one under android, one
            // inside the data folder, and one containing an existing sync folder.
            assertNotNull(dir.path, SyncFolderPolicy.check(dir, roots, data, others))
        assertNull(SyncFolderPolicy.parse("relatif/x")); assertNull(SyncFolderPolicy.parse("/a/../b"))
        // Relative or dot-dot text gives null, and backslashes become a File path.
        assertEquals(File("E:/Foto"), SyncFolderPolicy.parse("E:\\Foto"))
    }

    @Test
    fun massDeleteIsHeldOnlyPastBothLimits() {
        fun entries(n: Int) = (1..n).map { SyncEntry("f$it", 1, 0, "h$it") }
        fun held(deleted: Int, base: Int) = SyncPlanner.plan(entries(base).drop(deleted), entries(base), entries(base),
            "TwoWay", "A", "B").blockedReason != null
        assertFalse(held(10, 10)); assertTrue(held(11, 11))
        // The cases fit holding only past 10 deletions and past 30% of base: 10/10 and 30/100
        // pass, while 11/11 and 31/100 are held.
        assertFalse(held(30, 100)); assertTrue(held(31, 100))
        // force clears the hold even when all 11 entries are gone.
        assertFalse(SyncPlanner.plan(emptyList(), entries(11), entries(11), "TwoWay", "A", "B", force = true).blockedReason != null)
    }
}
