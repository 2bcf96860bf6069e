/*
 * Supplies TLS with this device's single key and certificate chain, and accepts whatever chain the
 * peer presents. FixedKeyManager answers every alias query with the same alias and ignores key
 * types and issuers. That holds for client and server roles, over sockets or SSLEngines.
 * AcceptAllTrustManager's checks all return normally, so no handshake fails because of the peer's
 * certificate.
 */
package app.lft.core

import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509ExtendedTrustManager

/** Selalu menyajikan kunci dan sertifikat perangkat ini, sebagai klien maupun server. */
class FixedKeyManager(private val privateKey: PrivateKey, private val chain: Array<X509Certificate>) : X509ExtendedKeyManager() {
    /**
     * Every choose and get method returns this one alias, so the key type asked for never changes
     * the answer.
     */
    private val alias = "lft"
    override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf(alias)
    override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?) = alias
    override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf(alias)
    override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?) = alias
    override fun chooseEngineClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, engine: SSLEngine?) = alias
    override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out Principal>?, engine: SSLEngine?) = alias
    /**
     * The alias argument is ignored: any alias, even null, yields the same chain and key.
     */
    override fun getCertificateChain(alias: String?): Array<X509Certificate> = chain
    override fun getPrivateKey(alias: String?): PrivateKey = privateKey
}

/** Menerima sertifikat peer apa pun; peer diperiksa kemudian lewat HELLO (CN, fingerprint) dan TrustStore. */
class AcceptAllTrustManager : X509ExtendedTrustManager() {
    /**
     * A trust manager accepts a chain by returning without throwing, and every overload here does
     * that.
     */
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) {}
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) {}
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) {}
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) {}
    /**
     * No issuers are advertised.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}
