/*
 * Exercises node.power against PowerAgentStub over loopback, and checks WakeOnLan's packet, MAC
 * parsing, planning and send counting without a network. withAgent seeds the stub's address,
 * starts the node and waits until discovery lists the agent. Only then does it trust the agent's
 * fingerprint.
 */
package app.lft.core

import app.lft.stubs.PowerAgentStub
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID

class PowerTest {
    /**
     * Casts whatever the block throws to PowerException; if the block throws nothing, the null
     * cast fails and so does the test.
     */
    private fun status(block: () -> Unit) = (runCatching(block).exceptionOrNull() as PowerException).status

    /** A node that knows the agent by seed and trusts it, as after pairing. */
    private fun withAgent(test: (TestNode, PowerAgentStub) -> Unit) {
        TestNode("HP").use { hp ->
            PowerAgentStub(File(hp.base, "agent")).start().use { agent ->
                hp.node.addSeed("127.0.0.1", agent.port)
                hp.node.start()
                waitUntil("agent seen") { hp.node.registry.get(agent.identity.deviceId) != null }
                hp.node.trust.add(agent.identity.deviceId, agent.identity.name, agent.identity.fingerprintFull)
                test(hp, agent)
            }
        }
    }

    @Test
    fun infoRequestBusyAndCancel() = withAgent { hp, agent ->
        val id = agent.identity.deviceId
        val info = hp.node.power.info(id)
        assertEquals("windows", info.os)
        assertEquals(PowerAgentStub.nics().map { it["mac"] }, info.nics.map { it.mac })
        assertEquals(PowerAgentStub.OPS, info.supported)
        assertFalse(info.hasPending)

        val before = System.currentTimeMillis()
        val at = hp.node.power.request(id, "shutdown", 120, false)
        // A 120 s delay yields an absolute time in milliseconds, checked to within about a second
        // either way.
        assertTrue(at in before + 119_000..System.currentTimeMillis() + 121_000)
        // A second request while one is pending is refused as busy.
        assertEquals("busy", status { hp.node.power.request(id, "restart", null, false) })
        assertTrue(hp.node.power.info(id).hasPending)
        hp.node.power.cancel(id)
        assertFalse(hp.node.power.info(id).hasPending)
        // After cancelling, a new request is accepted.
        hp.node.power.request(id, "sleep", null, true)
    }

    @Test
    fun refusalsBeforeAndWithoutAConnection() = withAgent { hp, agent ->
        assertTrue(runCatching { hp.node.power.request(UUID.randomUUID(), "format", null, false) }.exceptionOrNull() is IllegalArgumentException)
        assertEquals("offline", status { hp.node.power.info(UUID.randomUUID()) })
        agent.close()
        // A known but closed agent reports offline.
        assertEquals("offline", status { hp.node.power.request(agent.identity.deviceId, "sleep", null, false) })
        assertEquals("untrusted", status { hp.node.power.wake(UUID.randomUUID()) })
        // A random id gives untrusted, while the trusted agent, never learned through learnOnce,
        // gives unknown.
        assertEquals("unknown", status { hp.node.power.wake(agent.identity.deviceId) })
    }

    @Test
    fun learnOnceStoresTheNicsAndTargetsListThePeer() = withAgent { hp, agent ->
        assertTrue("this machine has no NIC with a MAC and IPv4", PowerAgentStub.nics().isNotEmpty())
        hp.node.power.learnOnce()
        val entry = hp.node.trust.list().single()
        assertEquals(PowerAgentStub.nics().map { it["mac"] }, entry.wakeNics!!.map { it.mac })
        // targets pairs the trust entry with true for the reachable agent.
        assertEquals(listOf(entry to true), hp.node.power.targets())
    }

    @Test
    fun wakeOnLanPacketsAndPlan() {
        val mac = WakeOnLan.parseMac("aa-bb-cc-dd-ee-01")!!
        val packet = WakeOnLan.buildPacket(mac)
        assertEquals(102, packet.size)
        assertTrue(packet.take(6).all { it == 0xFF.toByte() })
        // The sixteenth MAC copy sits at offsets 96 to 101.
        assertArrayEquals(mac, packet.copyOfRange(96, 102))
        for (bad in listOf("00:00:00:00:00:00", "ff:ff:ff:ff:ff:ff", "aa:bb", "zz:bb:cc:dd:ee:ff")) assertEquals(null, WakeOnLan.parseMac(bad))

        val local = WakeNic("00:00:00:00:00:00", "wlan0", "wifi", "192.168.1.20", 24)
        // The target is in the same /24, so only the local's two broadcasts, each on ports 9 and
        // 7, are planned.
        val near = WakeOnLan.plan(listOf(local), WakeNic("AA", "eth", "ethernet", "192.168.1.9", 24))
        assertEquals(listOf("255.255.255.255:9", "255.255.255.255:7", "192.168.1.255:9", "192.168.1.255:7"),
            near.map { "${it.target.hostString}:${it.target.port}" })
        val far = WakeOnLan.plan(listOf(local), WakeNic("AA", "eth", "ethernet", "10.0.16.9", 20))
        assertEquals(listOf(null to "10.0.31.255"), far.drop(4).map { it.local to it.target.hostString }.distinct())

        val sent = mutableListOf<Pair<String?, InetSocketAddress>>()
        // The fake sender succeeds only on port 9: 4 plans × 2 rounds make 8 calls and 4
        // successes.
        val n = WakeOnLan.send(mac, near, repeats = 2, gapMs = 0) { l, t, p -> assertArrayEquals(packet, p); sent += l to t; t.port == 9 }
        assertEquals(4, n)
        assertEquals(8, sent.size)
    }
}
