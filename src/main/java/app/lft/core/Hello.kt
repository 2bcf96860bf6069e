/*
 * Represents the HELLO message. toMap turns it into an ordered JSON map, and parse rebuilds it
 * from one, rejecting with ProtocolException any message that fails validation.
 */
package app.lft.core

import java.util.UUID

/** Pesan HELLO. */
data class Hello(
    val proto: Int,
    val id: UUID,
    val name: String,
    val os: String,
    val port: Int,
    val fp: String,
    val caps: Int,
    val nonce: String,
) {
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "proto" to proto,
        "id" to id.toString(),
        "name" to name,
        "os" to os,
        "port" to port,
        "fp" to fp,
        "caps" to caps,
        "nonce" to nonce,
    )

    companion object {
        fun parse(m: Map<String, Any?>): Hello {
            val idStr = str(m, "id")
            // A missing or malformed id becomes null inside runCatching, which then raises the
            // error.
            val id = runCatching { if (idStr != null) UUID.fromString(idStr) else null }.getOrNull()
                ?: throw ProtocolException("HELLO: id tidak valid")
            val h = Hello(
                proto = int(m, "proto") ?: 0,
                id = id,
                name = str(m, "name").orEmpty(),
                os = str(m, "os").orEmpty(),
                port = int(m, "port") ?: 0,
                fp = str(m, "fp").orEmpty(),
                caps = int(m, "caps") ?: 0,
                nonce = str(m, "nonce").orEmpty(),
            )
            // Missing numeric keys default to 0, which fails the proto and port checks. os must be
            // 1 to 16 characters, fp exactly 64 hex characters, and nonce at most 64, with an
            // empty nonce allowed.
            if (h.proto != 1 || h.id == UUID(0, 0) || !isValidName(h.name) ||
                h.os.isEmpty() || h.os.length >= 17 || h.port !in 1..65535 ||
                h.fp.length != 64 || !isHex(h.fp) || h.nonce.length > 64
            ) throw ProtocolException("HELLO tidak valid")
            return h
        }
    }
}
