/*
 * STAND-IN for the PC power agent, the desktop program that answers LFT's power frame 113 with
 * frame 114. It speaks the same mTLS + HELLO as a node (so a node reaches it through addSeed),
 * reports the machine's real NICs, and records one pending power op. It never powers anything off.
 */
package app.lft.stubs

import app.lft.core.FrameIO
import app.lft.core.FrameType
import app.lft.core.Hello
import app.lft.core.Identity
import app.lft.core.WakeOnLan
import app.lft.core.Wire
import app.lft.core.int
import app.lft.core.str
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

class PowerAgentStub(dataDir: File, name: String = "PC-Agent", port: Int = 0) : AutoCloseable {
    val identity = Identity.loadOrCreate(dataDir, name)
    private val server = (identity.ssl().serverSocketFactory.createServerSocket(port, 16) as SSLServerSocket).apply {
        needClientAuth = true
        enabledProtocols = arrayOf("TLSv1.3")
    }
    val port: Int get() = server.localPort

    /** The op waiting to run, with its time: {op, executeAt}; null when none. */
    @Volatile var pending: Map<String, Any?>? = null

    fun start(): PowerAgentStub {
        thread(isDaemon = true, name = "power-agent") {
            while (true) {
                val s = runCatching { server.accept() as SSLSocket }.getOrNull() ?: break
                // An accept that was waiting when close() ran may still return a connection.
                if (server.isClosed) { s.close(); break }
                thread(isDaemon = true) { runCatching { serve(s) }; runCatching { s.close() } }
            }
        }
        return this
    }

    override fun close() { server.close() }

    private fun serve(s: SSLSocket) {
        s.soTimeout = 30_000
        s.startHandshake()
        val wire = Wire(DataInputStream(BufferedInputStream(s.inputStream)), s.outputStream)
        val first = FrameIO.read(wire.input, 4096)
        if (first.type != FrameType.HELLO) return
        Hello.parse(first.json())
        wire.send(FrameType.HELLO, FrameType.FLAG_REPLY, Hello(1, identity.deviceId, identity.name, "windows", port,
            identity.fingerprintFull, 3, UUID.randomUUID().toString().take(16)).toMap())
        while (true) {
            val f = FrameIO.read(wire.input)
            when (f.type) {
                FrameType.POWER_REQUEST -> wire.send(FrameType.POWER_REPLY, FrameType.FLAG_REPLY, answer(f.json()))
                FrameType.PING -> wire.sendRaw(FrameType.PING, FrameType.FLAG_REPLY, byteArrayOf())
                else -> return
            }
        }
    }

    @Synchronized
    fun answer(m: Map<String, Any?>): Map<String, Any?> {
        val op = m.str("op")
        return when (op) {
            "info" -> mapOf("status" to "ok", "info" to mapOf("os" to "windows", "nics" to nics(), "supported" to OPS,
                "allowed" to OPS, "agentMode" to "stub", "pending" to pending))
            in OPS -> if (pending != null) mapOf("status" to "busy") else {
                val at = OffsetDateTime.now(ZoneOffset.UTC).plusSeconds((m.int("delaySec") ?: 0).toLong()).toString()
                pending = mapOf("op" to op, "executeAt" to at)
                mapOf("status" to "ok", "executeAt" to at)
            }
            "cancel" -> { pending = null; mapOf("status" to "ok") }
            else -> mapOf("status" to "unsupported")
        }
    }

    companion object {
        val OPS = listOf("shutdown", "restart", "sleep", "hibernate")

        /** This machine's up, non-loopback NICs that have a MAC and an IPv4 address. */
        fun nics(): List<Map<String, Any?>> = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback && it.hardwareAddress?.size == 6 }
            .mapNotNull { ni ->
                val ia = ni.interfaceAddresses.firstOrNull { it.address is Inet4Address } ?: return@mapNotNull null
                mapOf("mac" to WakeOnLan.formatMac(ni.hardwareAddress), "name" to ni.name,
                    "kind" to if (ni.name.startsWith("wl")) "wifi" else "ethernet",
                    "ip" to ia.address.hostAddress, "prefix" to ia.networkPrefixLength.toInt())
            }
    }
}

/** Starts the stand-in: --data-dir DIR [--port N] (default 45455). */
fun main(args: Array<String>) {
    fun opt(s: String) = args.indexOf(s).let { if (it >= 0 && it + 1 < args.size) args[it + 1] else null }
    val agent = PowerAgentStub(File(opt("--data-dir") ?: error("--data-dir")), port = opt("--port")?.toInt() ?: 45455).start()
    println("power agent stand-in ${agent.identity.deviceId} on TCP ${agent.port}")
    Thread.currentThread().join()
}
