package app.lft.core

import java.io.Closeable
import javax.net.ssl.SSLSocket

/** Sambungan TLS ke peer beserta HELLO yang diterima darinya. */
class Conn(
    val socket: SSLSocket,
    val wire: Wire,
    val remote: Hello,
    /** Nonce lokal sambungan ini. */
    val localNonce: String,
) : Closeable {
    fun setTimeout(ms: Int) {
        socket.soTimeout = ms
    }

    /**
     * Close errors are swallowed so close() can be called from any cleanup path.
     */
    override fun close() {
        runCatching { socket.close() }
    }
}
