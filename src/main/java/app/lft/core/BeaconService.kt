package app.lft.core

import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.util.Random
import java.util.UUID

/**
 * Siaran LAN: mengumumkan perangkat ini lewat multicast ke grup 239.255.42.99 dan
 * broadcast terarah per interface, serta mendengarkan beacon peer di beaconPort.
 */
class BeaconService(
    private val identity: Identity,
    private val registry: PeerRegistry,
    private val transferPort: () -> Int,
    private val osName: String,
    private val beaconPort: Int = 45454,
    private val announce: () -> Boolean = { true },
    private val log: (String) -> Unit = {},
) {
    private val group: InetAddress = InetAddress.getByName("239.255.42.99")
    @Volatile private var running = false
    private var recv: MulticastSocket? = null
    private var seq = 0L
    private val threads = mutableListOf<Thread>()

    // Cache interface usable, di-refresh berkala supaya perangkat yang baru
    // menyala/berpindah jaringan tetap terdeteksi tanpa restart.
    @Volatile private var locals: List<LocalAddress> = emptyList()

    // Rate limit per IP pengirim: maks 20 paket/detik/IP.
    private val rate = HashMap<String, IntArray>()

    fun start() {
        running = true
        locals = Net.usable()

        // reuseAddress di-set sebelum bind.
        val r = MulticastSocket(null as SocketAddress?)
        r.reuseAddress = true
        r.bind(InetSocketAddress(beaconPort))
        // Receive wakes each second so listenLoop can notice that running turned false.
        r.soTimeout = 1000
        recv = r
        joinAll(r)
        threads += Thread({ listenLoop(r) }, "lft-beacon-rx").apply { isDaemon = true; start() }
        threads += Thread({ sendLoop() }, "lft-beacon-tx").apply { isDaemon = true; start() }
    }

    fun stop() {
        if (!running) return
        running = false
        // Sent twice because UDP may drop one; failures must not block closing.
        runCatching { sendAll("bye"); sendAll("bye") }
        recv?.close()
        for (t in threads) t.interrupt()
    }

    /** Segarkan interface, re-join membership lalu langsung kirim "up". */
    fun refreshNow() {
        if (!running) return
        // Runs on its own thread so callers are not blocked by the three sends and sleeps.
        Thread({
            runCatching {
                locals = Net.usable()
                recv?.let { r -> joinAllQuiet(r) }
                repeat(3) { sendAll("up"); Thread.sleep(250) }
            }
        }, "lft-beacon-refresh").apply { isDaemon = true; start() }
    }

    /** Join grup multicast di SEMUA interface usable milik kita. */
    private fun joinAll(r: MulticastSocket) {
        for (l in locals) {
            try {
                r.joinGroup(InetSocketAddress(group, 0), l.nif)
            } catch (e: Exception) {
                // Failing interfaces are logged and skipped; the socket still serves the rest.
                log("join multicast ${l.nif.name}: ${e.message}")
            }
        }
    }

    private fun sendLoop() {
        try {
            // burst awal lebih rapat
            repeat(3) { sendAll("up"); Thread.sleep(300) }
            var iter = 0
            val rnd = Random()
            while (running) {
                // Each round waits 3000 to 3499 ms, so the interface refresh runs roughly every 9
                // to 10.5 seconds.
                Thread.sleep(3000 + rnd.nextInt(500).toLong())
                iter++
                // setiap 3 putaran: segarkan interface dan re-join membership
                if (iter % 3 == 0) {
                    locals = Net.usable()
                    recv?.let { joinAllQuiet(it) }
                }
                sendAll("up")
            }
        } catch (_: InterruptedException) {
        }
    }

    private fun joinAllQuiet(r: MulticastSocket) {
        // Errors are ignored per interface so one failure does not stop the others.
        for (l in locals) {
            try { r.joinGroup(InetSocketAddress(group, 0), l.nif) } catch (_: Exception) {}
        }
    }

    private fun sendAll(state: String) {
        // When announcing is off nothing is sent, not even bye.
        if (!announce()) return // jangan umumkan diri
        seq++
        val pkt = mapOf(
            "magic" to "LFT1", "proto" to 1,
            "id" to identity.deviceId.toString(),
            "name" to identity.name, "os" to osName,
            "port" to transferPort(),
            "fp" to identity.fingerprint, "caps" to 3, "seq" to seq, "state" to state,
        )
        val data = Json.stringify(pkt).toByteArray()
        for (l in locals) {
            try {
                // Socket sendiri per interface, ikat ke IP-nya supaya keluar lewat nic ini.
                MulticastSocket(InetSocketAddress(l.address, 0)).use { s ->
                    s.networkInterface = l.nif
                    // TTL 1 keeps beacons on the local link.
                    s.timeToLive = 1
                    s.broadcast = true
                    // Multicast ke grup…
                    s.send(DatagramPacket(data, data.size, group, beaconPort))
                    // …dan broadcast terarah bila interface punya alamat broadcast.
                    l.broadcast?.let { s.send(DatagramPacket(data, data.size, it, beaconPort)) }
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun listenLoop(r: MulticastSocket) {
        val buf = ByteArray(2048)
        while (running) {
            val p = DatagramPacket(buf, buf.size)
            try {
                r.receive(p)
            } catch (_: SocketTimeoutException) {
                continue
            } catch (e: Exception) {
                // Closing recv in stop makes receive throw; other errors keep the loop alive.
                if (!running) break
                continue
            }
            handle(p)
        }
    }

    private fun handle(p: DatagramPacket) {
        // A datagram longer than the 2048-byte buffer is cut to 2048, so the 1024 limit also drops
        // those.
        if (p.length == 0 || p.length > 1024) return
        val src = p.address as? Inet4Address ?: return
        val ip = src.hostAddress ?: return
        if (!allow(ip)) return // abaikan, tanpa respons
        val o = try {
            Json.parseObject(String(p.data, 0, p.length).toByteArray())
        } catch (_: Exception) {
            return // JSON rusak -> abaikan
        }
        if (str(o, "magic") != "LFT1" || int(o, "proto") != 1) return
        val devId = str(o, "id")?.let { runCatching { UUID.fromString(it) }.getOrNull() } ?: return
        // Our own multicast and broadcast beacons arrive back here and are skipped.
        if (devId == identity.deviceId) return
        val name = str(o, "name") ?: return
        val os = str(o, "os") ?: return
        val port = int(o, "port") ?: return
        val fp = str(o, "fp") ?: return
        // Sanity bound isi paket.
        if (!isValidName(name)) return
        if (os.length !in 1..16) return
        if (port !in 1..65535) return
        if (fp.length !in 1..64 || !fp.all { it.isLetterOrDigit() }) return
        // Terima hanya dari sumber yang tercakup salah satu interface lokal.
        val locs = locals
        // With no usable interface every beacon is dropped.
        if (locs.isEmpty() || locs.none { it.contains(src) }) return
        // Bye removes the peer only after the packet passes every check above.
        if (str(o, "state") == "bye") {
            registry.remove(devId)
            return
        }
        registry.observe(devId, name, os, port, fp, ip, remote = false)
    }

    /** Maks 20 paket/detik per IP — melebihi -> abaikan, tanpa respons. */
    private fun allow(ip: String): Boolean = synchronized(rate) {
        val now = System.currentTimeMillis() / 1000
        val s = rate.getOrPut(ip) { intArrayOf(0, 0) }
        // Windows are whole epoch seconds: the 21st packet from one IP within a second is dropped.
        if (s[0].toLong() != now) {
            s[0] = now.toInt()
            s[1] = 0
        }
        // Beyond 2048 tracked IPs all counters reset to bound memory, and every sender then gets a
        // fresh budget.
        if (rate.size > 2048) rate.clear()
        s[1]++
        s[1] <= 20
    }
}
