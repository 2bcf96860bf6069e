/*
 * Runs the interop entry point as two separate JVMs, each inside its own Linux network namespace
 * joined by a veth pair. The peers must find each other by beacon, pair and send a file, and the
 * test checks the processes' RESULT lines and exit codes. Creating namespaces with the ip tool
 * needs administrator rights on the host.
 */
package app.lft.core.interop

import app.lft.core.sha256Hex
import app.lft.core.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * Runs InteropMain twice, as on two machines: each in its own network namespace, joined by a veth
 * pair with addresses that exist only inside the namespaces. Beacons never leave them.
 */
class InteropNetnsTest {
    /**
     * The pid keeps names distinct between concurrent runs and short enough for Linux's
     * 15-character interface-name limit.
     */
    private val tag = "lft${ProcessHandle.current().pid() % 100_000}"
    private val ns = listOf("${tag}a", "${tag}b")
    private val devs = listOf("${tag}x", "${tag}y")
    private val dir = Files.createTempDirectory("lft-interop").toFile()

    /**
     * Runs the ip command with stderr merged into the returned text, and fails with that text on a
     * nonzero exit.
     */
    private fun ip(vararg args: String): String {
        val p = ProcessBuilder("ip", *args).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "ip ${args.joinToString(" ")}: $out" }
        return out
    }

    /**
     * This is not a JUnit hook; the test calls it, so a failure here surfaces inside the test
     * while tearDown still runs.
     */
    private fun setUp() {
        for (n in ns) { ip("netns", "add", n); ip("-n", n, "link", "set", "lo", "up") }
        // One veth end is created directly in each namespace.
        ip("link", "add", devs[0], "netns", ns[0], "type", "veth", "peer", "name", devs[1], "netns", ns[1])
        for (i in 0..1) {
            ip("-n", ns[i], "addr", "add", "10.213.7.${i + 1}/24", "broadcast", "10.213.7.255", "dev", devs[i])
            ip("-n", ns[i], "link", "set", devs[i], "up")
        }
        // A link counts as up for the JVM only once the kernel reports it running.
        for (i in 0..1) waitUntil("${devs[i]} up", 10_000) { "state UP" in ip("-n", ns[i], "-o", "link", "show", "dev", devs[i]) }
    }

    @After
    fun tearDown() {
        // Each delete is tried on its own, so a namespace that was never created doesn't stop the
        // rest. Deleting a namespace also removes its veth end.
        for (n in ns) runCatching { ip("netns", "del", n) }
        dir.deleteRecursively()
    }

    /** Starts InteropMain inside namespace [n] with [args] as given; its output goes to a file. */
    private fun run(n: String, name: String, args: List<String>): Pair<Process, File> {
        val out = File(dir, "$name.out")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // ip netns exec starts the same JVM, with this test's class path, inside the namespace.
        val p = ProcessBuilder(listOf("ip", "netns", "exec", n, java, "-cp", System.getProperty("java.class.path"),
            "app.lft.core.interop.InteropMainKt") + args)
            .redirectErrorStream(true).redirectOutput(out).start()
        return p to out
    }

    private fun start(n: String, name: String, vararg args: String) =
        run(n, name, listOf("--data-dir", File(dir, "$name/data").path, "--recv-dir", File(dir, "$name/recv").path) + args)

    private fun finish(run: Pair<Process, File>): Pair<Int, List<String>> {
        // Fails if the process is still running after 150 s; otherwise it returns the exit code
        // and only the lines starting with RESULT.
        assertTrue(run.first.waitFor(150, TimeUnit.SECONDS))
        return run.first.exitValue() to run.second.readLines().filter { it.startsWith("RESULT") }
    }

    @Test
    fun twoPeersFindEachOtherByBeaconPairAndSend() {
        setUp()
        // 200,000 bytes of a repeating 0 to 250 pattern.
        val payload = File(dir, "kiriman.bin").apply { writeBytes(ByteArray(200_000) { (it % 251).toByte() }) }
        // The receiver starts first, takes no pairing step, and ends after one file or 120 s.
        val receiver = start(ns[0], "r", "--peer-name", "PC-JVM", "--no-pair", "--expect-files", "1", "--timeout", "120")
        val sender = start(ns[1], "s", "--peer-name", "PC-JVM", "--send", payload.path, "--timeout", "120")
        val (sentCode, sent) = finish(sender)
        val (gotCode, got) = finish(receiver)
        // Both sides print the file name, its size and the SHA-256 of its content.
        val expected = "kiriman.bin 200000 ${sha256Hex(payload.readBytes())}"
        // The full output serves as the failure message for diagnosis.
        assertEquals(sender.second.readText(), 0, sentCode)
        assertTrue(sent.toString(), sent[0].startsWith("RESULT PAIRED sas="))
        assertEquals(listOf("RESULT SENT $expected", "RESULT OK"), sent.drop(1))
        assertEquals(receiver.second.readText(), 0, gotCode)
        assertEquals(listOf("RESULT RECEIVED $expected", "RESULT OK"), got)

        // With no peer of that name online, the 3-second timeout ends the run with exit code 1.
        val lonely = finish(start(ns[0], "t", "--peer-name", "NOBODY", "--timeout", "3"))
        assertEquals(1, lonely.first)
        assertEquals(listOf("RESULT FAIL timeout menunggu peer NOBODY online"), lonely.second)

        // Without --data-dir the program exits with 1 and reports an IllegalStateException naming
        // the option.
        val noDataDir = run(ns[0], "u", listOf("--recv-dir", File(dir, "u").path))
        assertEquals(1, finish(noDataDir).first)
        assertTrue(noDataDir.second.readText().contains("IllegalStateException: --data-dir"))
    }
}
